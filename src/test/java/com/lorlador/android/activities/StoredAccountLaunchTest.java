package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Launching the app with a stored account: the splash screen checks the session against the stub
 * server, signs in again when the token has expired, or resets to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredAccountLaunchTest {

    @Rule
    public StubServerRule mStub = new StubServerRule();

    private final ApplicationPreferences mPrefs = new ApplicationPreferences(StubServerRule.app());

    @Before
    public void signUp() throws Exception {
        mStub.signUp("ada@example.com", "secret1");
    }

    @Test
    public void launchFetchesTheProfileAndOpensTheSavedScreen() throws Exception {
        mPrefs.removeKey(ApplicationPreferences.PREFS_NAME);
        mPrefs.setApplicationLaunchActivity(FileStructureActivity.class.getName());

        assertEquals(FileStructureActivity.class, AppRunner.next(AppRunner.launch(), 10000).getClass());
        assertEquals("Ada Tester", mPrefs.getName());
    }

    @Test
    public void expiredTokenSignsInAgainWithTheStoredPassword() throws Exception {
        String expired = mPrefs.getAccessToken();
        mStub.server().expireTokens();

        assertEquals(HomeScreenActivity.class, AppRunner.next(AppRunner.launch(), 10000).getClass());
        assertNotEquals(expired, mPrefs.getAccessToken());
        assertEquals(Arrays.asList("Welcome to Lorlador, Ada!"), StubServerRule.api().getMessages());
    }

    @Test
    public void expiredTokenWithoutStoredPasswordResetsToSignInWithTheMessage() throws Exception {
        mPrefs.removeKey(ApplicationPreferences.PREFS_PASSWORD);
        mStub.server().expireTokens();

        Activity signIn = AppRunner.next(AppRunner.launch(), 10000);
        assertEquals(SignInActivity.class, signIn.getClass());
        assertNull(mPrefs.getAccessToken());
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(signIn.getString(R.string.sign_in_because_session_expired),
                shadowOf(dialog).getMessage().toString());
    }
}
