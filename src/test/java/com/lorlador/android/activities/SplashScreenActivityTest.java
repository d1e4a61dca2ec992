/*
 * Checks that a first launch with no stored account goes from the splash screen to sign-in, with
 * the email, password and login controls visible.
 */
package com.lorlador.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launchWithoutAccountOpensSignIn() throws Exception {
        // The launch must land on the splash screen before anything else.
        Activity splash = AppRunner.launch();
        assertEquals(SplashScreenActivity.class, splash.getClass());

        // The splash screen may take time before it moves on, hence the bound of 10000.
        Activity signIn = AppRunner.next(splash, 10000);
        assertEquals(SignInActivity.class, signIn.getClass());
        // The splash screen finishes, so Back does not return to it.
        assertTrue(splash.isFinishing());
        // isShown also needs every parent to be visible, so this checks the form as it is shown.
        assertTrue(signIn.findViewById(R.id.sign_in_email).isShown());
        assertTrue(signIn.findViewById(R.id.sign_in_password).isShown());
        assertTrue(signIn.findViewById(R.id.sign_in_login).isShown());
    }
}
