/*
 * Checks sign-up through the security questions screen and the promotional onboarding screen end
 * to end, against the stub server. The private signUp helper fills the form, picks two questions
 * and answers them, accepts the terms, and waits for the security screen to finish with its
 * result. The result then travels back up by hand through SignInJobsTest.returnResult: first to
 * sign-up, then to whichever screen opened sign-up. That screen then starts home. The success and
 * taken-email paths are told apart by the security screen's result code and the server's toast.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.idle;
import static com.lorlador.android.AppRunner.waitFor;
import static com.lorlador.android.activities.SignInJobsTest.accountWithoutSession;
import static com.lorlador.android.activities.SignInJobsTest.fillSignUp;
import static com.lorlador.android.activities.SignInJobsTest.returnResult;
import static com.lorlador.android.activities.SignInJobsTest.signInScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.datamodels.Preload;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Sign-up through the security questions, from the sign-in screen and from the promotional screen,
 * against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

    /**
     * The stub server behind every request; the taken-email test also creates an account on it
     * first.
     */
    @Rule
    public StubServerRule mStub = new StubServerRule();

    @Test
    public void signUpThroughSecurityQuestionsSignsInAndOpensHome() throws Exception {
        Activity signIn = signInScreen();
        signIn.findViewById(R.id.sign_in_need_account).performClick();
        Activity signUp = AppRunner.next(signIn, 1000);
        assertEquals(SignUpActivity.class, signUp.getClass());
        ((EditText) signUp.findViewById(R.id.sign_up_device_name)).setText("Juniper tablet");

        Activity security = signUp(signUp, "grace@example.com");
        // 2001 is the result code this flow expects on success; the taken-email test expects 2002.
        assertEquals(2001, shadowOf(security).getResultCode());
        // The ids sent are the chosen questions' ids, whatever the second list's positions.
        List<String> questions = Arrays.asList(security.getResources().getStringArray(
                R.array.security_questions));
        AuthenticationFields sent = security.getIntent().getParcelableExtra("auth_fields");
        // Compared with indexes in the full question array rather than the positions 1 and 2 that
        // the helper selects.
        assertEquals(questions.indexOf(selected(security, R.id.security_question_1)), sent.mSecurityQ1);
        assertEquals(questions.indexOf(selected(security, R.id.security_question_2)), sent.mSecurityQ2);
        assertNotEquals(sent.mSecurityQ1, sent.mSecurityQ2);
        // The order matters: sign-up only finishes with its own result once it has received the
        // security screen's result.
        returnResult(security, signUp);
        returnResult(signUp, signIn);

        assertEquals(HomeScreenActivity.class, AppRunner.next(signIn, 1000).getClass());
        ApplicationPreferences prefs = new ApplicationPreferences(signIn);
        assertNotNull(prefs.getAccessToken());
        assertEquals("grace@example.com", prefs.getEmail());
        // The stored password is the fixed "secret1" that the signUp helper types.
        assertEquals("secret1", prefs.getPassword());
        // "Ada Tester" is the first and last name that fillSignUp always types.
        assertEquals("Ada Tester", prefs.getName());
        // Reads the device name from the account the stub server stored.
        assertEquals("Juniper tablet", mStub.server().load("grace@example.com").getProperty("device_name"));
    }

    @Test
    public void signUpWithATakenEmailShowsTheServersErrorAndReturnsToTheEmail() throws Exception {
        // The account exists in advance, so the server refuses this email as taken.
        accountWithoutSession(mStub, "ada@example.com", "secret1");
        Activity signIn = signInScreen();
        signIn.findViewById(R.id.sign_in_need_account).performClick();
        Activity signUp = AppRunner.next(signIn, 1000);

        Activity security = signUp(signUp, "ada@example.com");
        // The failure code, paired with the server's own message as the toast.
        assertEquals(2002, shadowOf(security).getResultCode());
        assertEquals("An account already exists for ada@example.com.", ShadowToast.getTextOfLatestToast());
        returnResult(security, signUp);
        // After the failure result, sign-up stays open and puts focus back on the email field for
        // correction.
        assertFalse(signUp.isFinishing());
        assertTrue(signUp.findViewById(R.id.sign_up_email).isFocused());
    }

    @Test
    public void promotionalSignUpSignsUpAndOpensHome() throws Exception {
        Activity promo = promotionalScreen();
        // The text starts with the partner name and the quota taken from the Preload given in
        // promotionalScreen.
        assertTrue(((TextView) promo.findViewById(R.id.promotional_onboard_signup_text)).getText()
                .toString().startsWith("Partner gives you 20"));
        promo.findViewById(R.id.promotional_onboard_signup_button).performClick();
        Activity signUp = AppRunner.next(promo, 1000);
        assertEquals(SignUpActivity.class, signUp.getClass());

        // The same two-step hand-back as from sign-in, ending at the promotional screen.
        returnResult(signUp(signUp, "grace@example.com"), signUp);
        returnResult(signUp, promo);

        assertEquals(HomeScreenActivity.class, AppRunner.next(promo, 1000).getClass());
        // The promotional screen finishes once home has been opened from it.
        assertTrue(promo.isFinishing());
        assertNotNull(new ApplicationPreferences(promo).getAccessToken());
    }

    @Test
    public void promotionalScreenLeadsToSignIn() throws Exception {
        Activity promo = promotionalScreen();
        promo.findViewById(R.id.promotional_onboard_signin).performClick();
        // Sign-in replaces the promotional screen, which finishes.
        assertEquals(SignInActivity.class, AppRunner.next(promo, 1000).getClass());
        assertTrue(promo.isFinishing());
    }

    /**
     * Returns the item the spinner shows, not its position, so it can be looked up in the full
     * question array.
     */
    private static Object selected(Activity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem();
    }

    /** The promotional screen as the splash screen opens it for a preloaded device. */
    private static Activity promotionalScreen() throws Exception {
        Preload preload = new Preload();
        preload.mPartner = "Partner";
        preload.mAid = "partner-aid";
        preload.mQuota = "20 GB";
        // Started directly with the preload extra instead of going through the splash screen.
        return AppRunner.start(new Intent(StubServerRule.app(), PromotionalSignUpActivity.class)
                .putExtra("preload", preload));
    }

    /**
     * Fills the sign-up form, answers the security questions and accepts the terms, then waits
     * until the security questions screen finishes with the sign-up's result.
     */
    private static Activity signUp(Activity signUp, String email) throws Exception {
        // The password is always "secret1", the value the first test checks in the stored
        // preferences.
        fillSignUp(signUp, email, "secret1");
        Activity security = AppRunner.next(signUp, 1000);
        assertEquals(SecurityQuestionsActivity.class, security.getClass());
        ((Spinner) security.findViewById(R.id.security_question_1)).setSelection(1);
        // idle lets anything the first choice updates settle before the second question is chosen.
        idle();
        ((Spinner) security.findViewById(R.id.security_question_2)).setSelection(2);
        ((EditText) security.findViewById(R.id.security_question_answer_1)).setText("Rex");
        ((EditText) security.findViewById(R.id.security_question_answer_2)).setText("Smith");
        ((CheckBox) security.findViewById(R.id.security_question_legal_checkbox)).setChecked(true);
        security.findViewById(R.id.security_question_finished).performClick();
        // The sign-up request runs asynchronously; the screen only finishes once it has a result,
        // whether success or failure.
        waitFor(security::isFinishing);
        return security;
    }
}
