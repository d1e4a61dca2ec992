/*
 * Hosts a login page in a WebView and returns its outcome to the caller as an activity result.
 * onCreate enables the window progress bar, sets up the two client classes, turns JavaScript on,
 * turns off saved passwords, form data and caching, clears all cookies and loads the login URL.
 * The WebView client checks each page start; once a URL begins with the process URL, the
 * authorization_code parameter decides between a success result carrying auth_code and a failure
 * result, and the activity finishes. The chrome client shows load progress on the window progress
 * bar.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.utils.LogUtil;

public class TwitterLoginActivity extends SherlockActivity {

    private static final String TAG = FacebookLoginActivity.class.getSimpleName();

    private WebView mWebView;

    private LorladorChromClient mChromClient;
    private LorladorWebViewClient mWebViewClient;
    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; the progress bar it enables is the one the
        // chrome client updates.
        requestWindowFeature((long) Window.FEATURE_PROGRESS);
        setSupportProgressBarVisibility(true);
        setContentView(R.layout.activity_twitter_login);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setLogo(R.drawable.white_house);
        mWebView = (WebView)findViewById(R.id.twitter_webview);
        setupWebView();
        mWebView.loadUrl(LorladorRESTApi.getTwitterLogin());
    }

    private void setupWebView() {
        mWebViewClient = new LorladorWebViewClient();
        mChromClient = new LorladorChromClient();
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromClient);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieSyncManager.createInstance(this);
        // Removing every cookie means no earlier web session carries into this login.
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up button finishes without setting a result, so the caller receives the default
            // canceled result.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private class LorladorWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }

        // Called when the WebViewClient detects that the
        // page has started loading a page
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.d(TAG, "Page started for: " + url);
            // Checked when a page starts, so the redirect is caught before it loads; a process URL
            // with authorization_code=abc yields auth_code "abc", while the same URL without that
            // parameter yields the failure code.
            if (url.startsWith(LorladorRESTApi.getProcessUrl())) {
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("authorization_code");

                if (code != null) {
                    Intent intent = new Intent();
                    intent.putExtra("auth_code", code);
                    setResult(LorladorResultCode.RESULT_TWITTER_LOGIN_SUCCESS, intent);
                } else {
                    setResult(LorladorResultCode.RESULT_TWITTER_LOGIN_FAILED);
                }
                // kill activity
                finish();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.clearCache(true);
        }
    }

    private class LorladorChromClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports 0 to 100 while the window progress scale runs to 10000, so 50
            // percent becomes 5000.
            TwitterLoginActivity.this.setProgress(newProgress * 100);
        }

    }

}
