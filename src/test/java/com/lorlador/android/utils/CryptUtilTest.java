/*
 * Signs up through the stub server and sets a passcode, then checks two things about the email,
 * password and passcode. The raw shared-preference values must hold none of the plain text, and
 * the ApplicationPreferences getters must still return it. It then writes an email through
 * setEmailWithDES. One getEmail call must both return that email and rewrite the stored value so
 * that CryptUtil.decryptAES reads it.
 */
package com.lorlador.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilTest {

    @Rule
    public final StubServerRule mServer = new StubServerRule();

    @Test
    public void storedEmailPasswordAndPasscodeAreEncryptedAndReadBack() throws Exception {
        mServer.signUp("ada@example.com", "secret123");
        ApplicationPreferences prefs = new ApplicationPreferences(StubServerRule.app());
        prefs.setPasscodeLock("1234");

        SharedPreferences stored = StubServerRule.app().getSharedPreferences(ApplicationPreferences.PREF_NAME, 0);
        for (String key : new String[] {"email", "password", "passcode_lock"}) {
            String raw = stored.getString(key, "");
            // The isEmpty check matters because a missing key reads as "" through the default
            // above, so a value that was never stored fails just as a plain one does.
            assertFalse(raw, raw.isEmpty() || raw.contains("ada@") || raw.contains("secret")
                    || raw.contains("1234"));
        }
        assertEquals("ada@example.com", prefs.getEmail());
        assertEquals("secret123", prefs.getPassword());
        assertEquals("1234", prefs.getPasscodeLock());

        // An email kept in the older format is still read, and stored again in the current one.
        prefs.setEmailWithDES("old@example.com");
        // This is read before getEmail so the comparison below can show that the read itself
        // changed the stored string.
        String older = stored.getString("email", null);
        assertEquals("old@example.com", prefs.getEmail());
        assertNotEquals(older, stored.getString("email", null));
        assertEquals("old@example.com", CryptUtil.decryptAES(stored.getString("email", null)));
    }
}
