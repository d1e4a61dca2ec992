/*
 * Checks Facebook and Twitter sign-in through their WebView screens. Each test opens the service's
 * screen from sign-in and reads the URL its WebView loaded. It then calls the screen's
 * WebViewClient with that URL and afterwards with the redirect URL found in the page. The second
 * call must make the screen finish with a result, which is then handed back to sign-in, and
 * sign-in goes on to home. webView and redirectOf are static so that the upload tests can sign in
 * through Facebook the same way.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.download;
import static com.lorlador.android.activities.SignInJobsTest.returnResult;
import static com.lorlador.android.activities.SignInJobsTest.signInScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facebook and Twitter sign-in through their WebView screens and the stub server's stand-in page.
 * A WebView loads nothing under Robolectric, so the test fetches the page the screen loaded and
 * hands the screen's own WebViewClient the URL the page sends the browser to.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInJobsTest {

    /**
     * The stub server serves both the /auth pages and the sign-in that follows them.
     */
    @Rule
    public StubServerRule mStub = new StubServerRule();

    @Test
    public void facebookSignInSignsInAndOpensHome() throws Exception {
        signInWith(R.id.sign_in_facebook, FacebookLoginActivity.class, "facebook");
    }

    @Test
    public void twitterSignInSignsInAndOpensHome() throws Exception {
        signInWith(R.id.sign_in_twitter, TwitterLoginActivity.class, "twitter");
    }

    /**
     * One flow for both services; only the button, the expected screen class and the service's
     * path segment change.
     */
    private void signInWith(int button, Class<?> screen, String service) throws Exception {
        Activity signIn = signInScreen();
        signIn.findViewById(button).performClick();
        Activity login = AppRunner.next(signIn, 1000);
        assertEquals(screen, login.getClass());

        WebView web = webView(login.getWindow().getDecorView());
        String page = shadowOf(web).getLastLoadedUrl();
        // The screen loads the stub server's URL ending in "/auth/" plus the service name, such as
        // ".../auth/twitter".
        assertEquals(mStub.server().getUrl() + "/auth/" + service, page);
        // Starting the sign-in page itself must not finish the screen; only the redirect does.
        shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
        assertFalse(login.isFinishing());
        // The redirect URL comes from the page the screen actually loaded, so it carries whatever
        // the stub server put in it.
        shadowOf(web).getWebViewClient().onPageStarted(web, redirectOf(page), null);
        returnResult(login, signIn);

        assertEquals(HomeScreenActivity.class, AppRunner.next(signIn, 10000).getClass());
        ApplicationPreferences prefs = new ApplicationPreferences(signIn);
        assertNotNull(prefs.getAccessToken());
        assertEquals(service + ".user@example.com", prefs.getEmail());
        // Social sign-in stores no password.
        assertNull(prefs.getPassword());
    }

    /** Fetches the sign-in page and returns the URL its refresh sends the browser to. */
    static String redirectOf(String page) throws Exception {
        // The page is decoded as UTF-8 before the regex search.
        String html = new String(download(page), StandardCharsets.UTF_8);
        // Matches a meta refresh with zero delay; group 1 captures the URL up to the closing
        // quote.
        Matcher refresh = Pattern.compile("http-equiv=\"refresh\" content=\"0; url=([^\"]+)\"")
                .matcher(html);
        // On a failure the message is the whole page, so it shows what came back instead.
        assertTrue(html, refresh.find());
        return refresh.group(1);
    }

    static WebView webView(View view) {
        // Depth first in child order: the first WebView found is returned, and null if the tree
        // has none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
