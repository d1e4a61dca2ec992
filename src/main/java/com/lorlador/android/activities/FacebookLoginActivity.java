/*
 * Runs a Facebook login inside an embedded WebView and hands the outcome back to the calling
 * activity. setupWebView builds the WebView once, clears cache and cookies, and loads the login
 * URL from LorladorRESTApi. The view sits in a FrameLayout placeholder, so a configuration change
 * can detach it and reattach it to the reloaded layout without reloading the page. The web view
 * client checks each page start: a URL beginning with the process URL ends the flow with a success
 * result carrying "auth_code", or a failure result. The chrome client feeds load progress into the
 * window progress bar.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.utils.LogUtil;

public class FacebookLoginActivity extends SherlockActivity {

	private static final String TAG = FacebookLoginActivity.class
			.getSimpleName();

	private WebView mWebView;

	private FrameLayout mWebViewPlaceholder;

	private LorladorWebViewClient mWebViewClient;

	private LorladorChromClient mChromClient;

	private ActionBar mActionBar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView; Android throws if a feature is
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setSupportProgressBarVisibility(true);
		setContentView(R.layout.activity_facebook_login);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setLogo(R.drawable.white_house);

		setupWebView();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history and page state travel in the same bundle as the activity state and
        // are read back in onRestoreInstanceState.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    /**
     * The WebView is detached from the old placeholder first because a view can have only one
     * parent. Without this, addView in setupWebView would throw IllegalStateException when
     * reattaching it to the new layout.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mWebView != null) {
            mWebViewPlaceholder.removeView(mWebView);
        }
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_facebook_login);
        setupWebView();
    }

    /**
     * The placeholder is looked up on each call because setContentView replaces the view tree. The
     * WebView is built only while mWebView is null, so after a configuration change the same
     * instance, with its loaded page, is reattached.
     */
    private void setupWebView() {
        mWebViewPlaceholder = (FrameLayout) findViewById(R.id.facebook_webview_placeholder);

        if (mWebView == null) {
            mWebView = new WebView(this);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mWebViewClient = new LorladorWebViewClient();
            mChromClient = new LorladorChromClient();

            // Setting up WebViewClient and WebChromClient
            mWebView.setWebViewClient(mWebViewClient);
            mWebView.setWebChromeClient(mChromClient);

            // Performing the necessary configuration of webview.
            mWebView.clearCache(true);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSavePassword(false);
            webSettings.setSaveFormData(false);
            // LOAD_NO_CACHE, together with the clearCache calls here and in onPageFinished, keeps
            // login pages from being served from or left in the cache.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Clearing any stored cookies
            CookieSyncManager.createInstance(this);
            // Removing all cookies means no earlier web session carries into this login.
            CookieManager.getInstance().removeAllCookie();

            // Actually loading the webpage.
            mWebView.loadUrl(LorladorRESTApi.getFacebookLogin());
        }
        mWebViewPlaceholder.addView(mWebView);
    }

    private class LorladorWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         * java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.d(TAG, "Page started for: " + url);
            // This is a prefix match, so the process URL with any query string ends the flow. For
            // example, processUrl + "?authorization_code=abc" yields code "abc", stored under
            // "auth_code" with RESULT_FACEBOOK_LOGIN_SUCCESS.
            if (url.startsWith(LorladorRESTApi.getProcessUrl())) {
                // getQueryParameter returns null when the parameter is absent, which selects the
                // failure result.
                String code = Uri.parse(url).getQueryParameter("authorization_code");
                if (code != null) {
                    Intent result = new Intent();
                    result.putExtra("auth_code",
                            code);
                    setResult(LorladorResultCode.RESULT_FACEBOOK_LOGIN_SUCCESS,
                            result);

                } else {
                    setResult(LorladorResultCode.RESULT_FACEBOOK_LOGIN_FAILED);
                }
                // finish runs for both outcomes, so the callback page never stays on screen.
                finish();
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.clearCache(true);
        }
    }

    private class LorladorChromClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
            // WebView progress runs from 0 to 100, while the window progress bar runs from 0 to
            // 10000. For example, 45 becomes 4500.
            setProgress(progress * 100);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            // Up finishes without setResult, so the caller receives the default RESULT_CANCELED.
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }
}
