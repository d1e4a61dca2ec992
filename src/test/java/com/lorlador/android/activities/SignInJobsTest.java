/*
 * Drives email sign-in and forgot-password end to end under Robolectric, against the stub server
 * that StubServerRule starts for each test. Each test launches the app and follows the splash
 * screen to sign-in. It types into the real EditTexts and clicks the real buttons, then checks the
 * next started activity, the latest toast and the stored preferences. The static helpers are
 * imported by the other account job tests. accountWithoutSession must run before the launch so
 * that the splash screen finds no session. After a screen that returns a result has finished, the
 * test calls returnResult itself to hand that result back.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.idle;
import static com.lorlador.android.AppRunner.text;
import static com.lorlador.android.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * Email sign-in and forgot password, from the app's start against the stub server. Also holds the
 * steps the other account job tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Every request the app makes in these tests goes to this rule's server; the shared static
     * helpers take the rule as a parameter instead of reading this field.
     */
    @Rule
    public StubServerRule mStub = new StubServerRule();

    @Test
    public void signInWithEmailAndPasswordOpensHome() throws Exception {
        // The account has to exist on the server before the launch, or the sign-in below would be
        // refused.
        accountWithoutSession(mStub, "ada@example.com", "secret1");
        Activity signIn = signInScreen();
        signIn(signIn, "ada@example.com", "secret1");

        // The bound of 10000 here, against 1000 for plain screen changes, leaves room for the
        // sign-in request to the stub server.
        assertEquals(HomeScreenActivity.class, AppRunner.next(signIn, 10000).getClass());
        assertTrue(signIn.isFinishing());
        // The preferences are read through the application context, so they must be the same store
        // the sign-in screen wrote.
        ApplicationPreferences prefs = new ApplicationPreferences(StubServerRule.app());
        assertNotNull(prefs.getAccessToken());
        assertEquals("ada@example.com", prefs.getEmail());
        // The name was never typed on this path; accountWithoutSession cleared the stored one, so
        // it must have come from the server.
        assertEquals("Ada Tester", prefs.getName());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        accountWithoutSession(mStub, "ada@example.com", "secret1");
        Activity signIn = signInScreen();
        signIn(signIn, "ada@example.com", "wrong-password");

        // The toast text is the server's error message, not a string resource; waitFor polls
        // because the response arrives asynchronously.
        waitFor(() -> "The email or password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in keeps the screen open, starts nothing and stores no token.
        assertFalse(signIn.isFinishing());
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(new ApplicationPreferences(signIn).getAccessToken());
    }

    @Test
    public void emptyOrMalformedEmailIsCaughtBeforeAnyRequest() throws Exception {
        // No account is created, so any request that got through would fail at the server instead
        // of being caught by the form checks.
        Activity signIn = signInScreen();
        signIn(signIn, "", "secret1");
        assertEquals(signIn.getString(R.string.sign_in_email_password_blank),
                ShadowToast.getTextOfLatestToast());
        // A dialog fragment on the screen would mean the click went on to a request.
        assertNoDialog(signIn);

        // The sign-in screen stays open under sign-up, so the same activity is clicked again below
        // to reach forgot password.
        signIn.findViewById(R.id.sign_in_need_account).performClick();
        Activity signUp = AppRunner.next(signIn, 1000);
        // "ada@example" has no dot after the @; sign-up shows its inline error view and starts no
        // next screen.
        fillSignUp(signUp, "ada@example", "secret1");
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.sign_up_email_error_message).getVisibility());
        assertNull(shadowOf(signUp).getNextStartedActivity());

        signIn.findViewById(R.id.sign_in_forgot_password).performClick();
        Activity forgot = AppRunner.next(signIn, 1000);
        ((EditText) forgot.findViewById(R.id.forgot_password_email)).setText("ada.example.com");
        // "ada.example.com" has no @, so the shared invalid-email toast appears and no dialog is
        // opened.
        forgot.findViewById(R.id.forgot_password_submit).performClick();
        assertEquals(forgot.getString(R.string.sign_up_invalid_email_message),
                ShadowToast.getTextOfLatestToast());
        assertNoDialog(forgot);
    }

    @Test
    public void forgotPasswordForAKnownEmailShowsTheServersAnswer() throws Exception {
        accountWithoutSession(mStub, "ada@example.com", "secret1");
        Activity forgot = forgotPassword("ada@example.com");

        // The result screen only appears after the server has answered, hence the longer bound.
        Activity result = AppRunner.next(forgot, 10000);
        assertEquals(ForgotPasswordResultActivity.class, result.getClass());
        assertEquals("Instructions for resetting your password have been sent to ada@example.com.",
                text(result, R.id.forgot_password_result_message));
        // The form screen finishes once it has handed over to the result screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordForAnUnknownEmailShowsTheServersError() throws Exception {
        // No account is set up, so the stub server does not know this email.
        Activity forgot = forgotPassword("nobody@example.com");

        waitFor(() -> "There is no account for nobody@example.com.".equals(
                ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }

    /**
     * Clicks submit and returns without waiting, so each caller can wait for its own outcome: a
     * result screen or an error toast.
     */
    private Activity forgotPassword(String email) throws Exception {
        Activity signIn = signInScreen();
        signIn.findViewById(R.id.sign_in_forgot_password).performClick();
        Activity forgot = AppRunner.next(signIn, 1000);
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        ((EditText) forgot.findViewById(R.id.forgot_password_email)).setText(email);
        forgot.findViewById(R.id.forgot_password_submit).performClick();
        return forgot;
    }

    // Steps shared with the other account job tests

    /** Creates the account on the server and leaves the app signed out, as after a fresh install. */
    static void accountWithoutSession(StubServerRule stub, String email, String password)
            throws Exception {
        // Removing the session keys afterwards means that the stub's sign-up leaves this app's
        // session behind.
        stub.signUp(email, password);
        ApplicationPreferences prefs = new ApplicationPreferences(StubServerRule.app());
        // The name is removed along with the session keys, so a later name check proves that the
        // name was fetched again.
        for (String key : new String[] {ApplicationPreferences.PREFS_ACCESS_TOKEN,
                ApplicationPreferences.PREFS_EMAIL, ApplicationPreferences.PREFS_PASSWORD,
                ApplicationPreferences.PREFS_NAME}) {
            prefs.removeKey(key);
        }
    }

    /** Launches the app and follows the splash screen to the sign-in screen. */
    static Activity signInScreen() throws Exception {
        // Fails on the class check if the splash screen goes anywhere else, for example when a
        // stored session takes it straight to home.
        Activity signIn = AppRunner.next(AppRunner.launch(), 10000);
        assertEquals(SignInActivity.class, signIn.getClass());
        return signIn;
    }

    /**
     * Only fills and clicks; the outcome (home, a toast or nothing) is left for the caller to wait
     * on.
     */
    static void signIn(Activity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(password);
        signIn.findViewById(R.id.sign_in_login).performClick();
    }

    /** Fills the sign-up form and taps next. */
    static void fillSignUp(Activity signUp, String email, String password) {
        ((EditText) signUp.findViewById(R.id.sign_up_first_name)).setText("Ada");
        ((EditText) signUp.findViewById(R.id.sign_up_last_name)).setText("Tester");
        ((EditText) signUp.findViewById(R.id.sign_up_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.sign_up_create_password)).setText(password);
        ((EditText) signUp.findViewById(R.id.sign_up_verify_password)).setText(password);
        signUp.findViewById(R.id.sign_up_next).performClick();
    }

    /**
     * Hands the result a finished activity set to the activity that started it for a result, as
     * Android does: the caller is paused, gets onActivityResult, then is resumed.
     */
    static void returnResult(Activity from, Activity to) {
        // The result code and intent are only final once the activity has finished, so a result
        // from an unfinished one is rejected.
        assertTrue(from.getClass().getSimpleName() + " has not finished", from.isFinishing());
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // The caller is paused before the result and resumed after it, the order in which Android
        // delivers a result; idle then runs whatever the resume posted.
        instrumentation.callActivityOnPause(to);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
        instrumentation.callActivityOnResume(to);
        idle();
    }

    private static void assertNoDialog(Activity activity) {
        // idle commits any fragment transaction the click posted. Without it, a dialog that was
        // just requested would not yet be counted.
        idle();
        // A null fragment list and an empty one both count as no dialog.
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().getFragments() == null
                || ((FragmentActivity) activity).getSupportFragmentManager().getFragments().isEmpty());
    }
}
