/*
 * Tests the hidden menus that a sequence of volume key presses opens from the home screen. The
 * admin menu changes the server URL, and the test proves the new URL is used by checking that
 * Settings then shows usage from the stub server. The user menu generates database info: the test
 * follows the send intent to the zip it attaches and checks that an entry named after the account
 * starts with the SQLite file header. Each test signs up a fresh account and opens home with the
 * tour's start intent consumed first.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.launchHome;
import static com.lorlador.android.AppRunner.text;
import static com.lorlador.android.AppRunner.waitFor;
import static com.lorlador.android.AppRunner.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.LorladorRESTApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SecretMenuJobsTest {

    private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    private static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;

    @Rule
    public final StubServerRule mServer = new StubServerRule();

    @Before
    public void signUp() throws Exception {
        mServer.signUp("ada@example.com", "secret123");
    }

    /**
     * Consumes the tour's start intent so it is not taken for the screen the test opens next.
     */
    private static Activity home() throws Exception {
        Activity home = launchHome();
        // A new account's first home screen opens the tour over itself; the user skips it.
        shadowOf(home).getNextStartedActivity();
        return home;
    }

    /**
     * Sends each key as a down event then an up event, in the order given. It returns the activity
     * the screen starts in response, waiting up to 5000.
     */
    private static Activity pressVolumeKeys(Activity screen, int... keys) throws Exception {
        for (int key : keys) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        return AppRunner.next(screen, 5000);
    }

    @Test
    public void adminMenusServerUrlIsUsedByTheNextRequest() throws Exception {
        // 1024 * 1024 bytes, which the settings usage line shows as "1.0 MB".
        mServer.upload("/Lorlador Infinite Drive/", "one.bin", new byte[1024 * 1024]);
        // The app starts pointed at its default server, where nothing answers.
        new ApplicationPreferences(StubServerRule.app()).resetServerUrl();
        Activity home = home();

        // This exact fifteen-key sequence opens the admin menu; the user sequence below opens a
        // different one.
        Activity admin = pressVolumeKeys(home, UP, DOWN, DOWN, UP, UP, UP, DOWN, DOWN, DOWN, DOWN,
                UP, UP, UP, UP, UP);
        assertEquals(AdminSecretMenu.class, admin.getClass());
        EditText url = (EditText) admin.findViewById(R.id.secret_menu_server_url);
        // The field shows the default URL because setup reset it just before launch.
        assertEquals(LorladorRESTApi.DEFAULT_SERVER_URL, url.getText().toString());
        url.setText(mServer.server().getUrl());
        admin.findViewById(R.id.secret_menu_server_url_apply).performClick();
        // Finishing the menu returns to home, whose options menu then opens Settings.
        admin.finish();

        // Settings' profile refresh now reaches the stub server and shows the upload made there.
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Activity settings = AppRunner.next(home, 5000);
        waitFor(() -> text(settings, R.id.settings_user_usage).startsWith("1.0 MB"));
    }

    @Test
    public void userMenuWritesAZipHoldingTheDatabaseCopy() throws Exception {
        Activity home = home();

        Activity user = pressVolumeKeys(home, UP, UP, DOWN, DOWN, UP, DOWN, UP, DOWN);
        assertEquals(UserSecretMenu.class, user.getClass());
        user.findViewById(R.id.user_secret_menu_generate_database_info).performClick();

        // The send intent the user menu starts once the zip is written.
        Intent send = waitForStarted(user);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream URI's path is read as a local file path.
        File zip = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        byte[] header = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // All entries are scanned; the database copy is the one named with the account email
            // followed by a dash.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().startsWith("ada@example.com-")) {
                    // 15 bytes is the length of "SQLite format 3", the start of every SQLite
                    // database file's header.
                    header = new byte[15];
                    // readNBytes returns fewer than 15 if the entry is shorter, which fails here.
                    assertEquals(15, in.readNBytes(header, 0, 15));
                }
            }
        }
        assertNotNull("no database copy in the zip", header);
        assertEquals("SQLite format 3", new String(header, StandardCharsets.US_ASCII));
    }
}
