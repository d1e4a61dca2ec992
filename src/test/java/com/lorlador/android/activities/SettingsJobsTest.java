/*
 * Tests the Settings screen opened from the home screen's menu. Each test starts by resetting the
 * application's static visible-activity count, signing up, launching to home and consuming the
 * tour's start intent. The tests cover profile details fetched from the stub server, the error
 * line when the server is down, switches kept across re-creation, and the camera question answered
 * after the screen is rebuilt from saved state. They also cover log out and the passcode lock.
 * Lifecycle steps are driven by hand through ActivityController, so the order of pause, stop,
 * restart and resume calls decides which screen the app treats as visible.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.idle;
import static com.lorlador.android.AppRunner.nextController;
import static com.lorlador.android.AppRunner.text;
import static com.lorlador.android.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Rule
    public final StubServerRule mServer = new StubServerRule();

    /**
     * Controller for home, so tests can pause and stop it when Settings covers it.
     */
    private ActivityController<? extends Activity> mHome;

    @Before
    public void signUpAndLaunch() throws Exception {
        // Activities of earlier tests in this JVM were never stopped; start counting afresh.
        Field visible = LorladorApplication.class.getDeclaredField("sVisibleActivities");
        visible.setAccessible(true);
        visible.setInt(null, 0);

        mServer.signUp("ada@example.com", "secret123");
        // Follows the launch to the activity it starts, waiting up to 15000, and keeps its
        // controller.
        mHome = nextController(AppRunner.launch(), 15000);
        assertEquals(HomeScreenActivity.class, mHome.get().getClass());
        // A new account's first home screen opens the tour over itself; the user skips it.
        assertEquals(NewVersionTourActivity.class.getName(),
                shadowOf(mHome.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens Settings from the home screen's menu; the home screen is then covered and stopped. */
    private ActivityController<? extends Activity> openSettings() throws Exception {
        shadowOf(mHome.get()).clickMenuItem(R.id.menu_settings);
        ActivityController<? extends Activity> settings = nextController(mHome.get(), 15000);
        assertEquals(SettingsActivity.class, settings.get().getClass());
        // Only done after Settings is obtained, so home's stop happens while another screen is in
        // front.
        mHome.pause().stop();
        return settings;
    }

    private static CompoundButton button(Activity activity, int id) {
        return (CompoundButton) activity.findViewById(id);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle() runs after every click so work the click queued is done before the caller checks
        // state.
        idle();
    }

    private static void typePasscode(Activity lock, String digits) {
        int[] pad = {R.id.number_pad_0, R.id.number_pad_1, R.id.number_pad_2, R.id.number_pad_3,
                R.id.number_pad_4, R.id.number_pad_5, R.id.number_pad_6, R.id.number_pad_7,
                R.id.number_pad_8, R.id.number_pad_9};
        for (char digit : digits.toCharArray()) {
            // Subtracting '0' turns the digit character into its pad index, e.g. '3' gives 3 and
            // number_pad_3. Digits is expected to hold only 0 to 9; any other character indexes
            // outside the array.
            click(lock, pad[digit - '0']);
        }
    }

    @Test
    public void settingsShowTheServersProfile() throws Exception {
        // Stored usage comes from the launch; the upload after it is seen only through the refresh.
        mServer.upload("/Lorlador Infinite Drive/", "one.bin", new byte[1024 * 1024]);
        // The sessions have expired: the screen signs in again by itself, with no error line.
        mServer.server().expireTokens();
        final Activity settings = openSettings().get();

        // The first text may be the stored value, so the test waits until the refreshed usage
        // appears.
        waitFor(() -> text(settings, R.id.settings_user_usage).startsWith("1.0 MB"));
        assertEquals("1.0 MB of 5 GB used", text(settings, R.id.settings_user_usage));
        assertEquals("Ada Tester", text(settings, R.id.settings_user_name));
        assertEquals("ada@example.com", text(settings, R.id.settings_user_email));
        assertEquals("Free account", text(settings, R.id.settings_user_account_type));
        assertFalse(text(settings, R.id.settings_user_member_since).isEmpty());
        // GONE confirms that signing in again after the expired tokens raised no error.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_account_error_message).getVisibility());
    }

    @Test
    public void settingsShowTheErrorLineWhenTheProfileCannotBeHad() throws Exception {
        // With the server stopped the profile refresh fails.
        mServer.server().stop();
        final Activity settings = openSettings().get();

        waitFor(() -> settings.findViewById(R.id.settings_account_error_message).getVisibility() == View.VISIBLE);
        // The name still shows even though the refresh failed.
        assertEquals("Ada Tester", text(settings, R.id.settings_user_name));
    }

    @Test
    public void switchesAreKeptAndMyDriveOpensAtTheNextLaunch() throws Exception {
        // Reports a camera to the package manager before Settings opens.
        shadowOf(StubServerRule.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<? extends Activity> settings = openSettings();
        Activity screen = settings.get();
        assertTrue(button(screen, R.id.settings_upload_on_wifi).isChecked());
        assertTrue(button(screen, R.id.settings_download_on_wifi).isChecked());
        assertFalse(button(screen, R.id.settings_open_my_drive_on_start).isChecked());
        assertTrue(button(screen, R.id.settings_file_transfer_notifications).isChecked());
        // Defaults for a new account: both Wi-Fi switches and notifications on, My Drive on start
        // and camera off.
        assertFalse(button(screen, R.id.settings_connect_camera).isChecked());

        click(screen, R.id.settings_upload_on_wifi);
        click(screen, R.id.settings_download_on_wifi);
        click(screen, R.id.settings_open_my_drive_on_start);
        click(screen, R.id.settings_file_transfer_notifications);
        click(screen, R.id.settings_connect_camera);
        // Connecting the camera asks a question first; the switch is checked only after the
        // positive answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(button(screen, R.id.settings_connect_camera).isChecked());

        // Re-creation builds the screen afresh, so the checked states below come from what was
        // stored, not from the old views.
        screen = settings.recreate().get();
        assertFalse(button(screen, R.id.settings_upload_on_wifi).isChecked());
        assertFalse(button(screen, R.id.settings_download_on_wifi).isChecked());
        assertTrue(button(screen, R.id.settings_open_my_drive_on_start).isChecked());
        assertFalse(button(screen, R.id.settings_file_transfer_notifications).isChecked());
        assertTrue(button(screen, R.id.settings_connect_camera).isChecked());

        // With the My Drive switch now on, a fresh launch goes to FileStructureActivity instead of
        // home.
        Activity next = AppRunner.next(AppRunner.launch(), 15000);
        assertEquals(FileStructureActivity.class, next.getClass());
    }

    @Test
    public void connectQuestionRecreatedAfterTheProcessEndedConnectsTheCamera() throws Exception {
        shadowOf(StubServerRule.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<? extends Activity> settings = openSettings();
        click(settings.get(), R.id.settings_connect_camera);

        // The system ends the process in the background and later re-creates the screen from its
        // saved state; the user then answers the question.
        Bundle saved = new Bundle();
        // Pause, save, then stop, the order in which the platform saves state before the process
        // can be ended.
        settings.pause().saveInstanceState(saved).stop();
        // A new SettingsActivity gets the old intent and the saved bundle. setup runs its
        // lifecycle up to resumed, which shows the question again.
        Robolectric.buildActivity(SettingsActivity.class, settings.get().getIntent()).setup(saved);
        // The latest dialog is the one the rebuilt screen showed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Checked in preferences, not on the switch, because the rebuilt activity is not kept.
        assertTrue(new ApplicationPreferences(StubServerRule.app()).isCameraConnected());
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToSignIn() throws Exception {
        Activity settings = openSettings().get();
        click(settings, R.id.settings_log_out);

        Activity signIn = AppRunner.next(settings, 10000);
        assertEquals(SignInActivity.class, signIn.getClass());
        ApplicationPreferences prefs = new ApplicationPreferences(settings);
        assertNull(prefs.getAccessToken());
        assertNull(prefs.getEmail());
    }

    @Test
    public void passcodeLockShowsWhenTheAppReturns() throws Exception {
        ActivityController<? extends Activity> settings = openSettings();
        ApplicationPreferences prefs = new ApplicationPreferences(settings.get());

        // Set 1234, entered twice.
        click(settings.get(), R.id.settings_passcode_lock);
        // The lock screen is the activity Settings starts; Settings is then stopped as covered.
        ActivityController<? extends Activity> lock = nextController(settings.get(), 15000);
        assertEquals(PasscodeLockActivity.class, lock.get().getClass());
        settings.pause().stop();
        typePasscode(lock.get(), "1234");
        // The first entry only asks for the code again; the screen finishes once the second entry
        // matches.
        assertFalse(lock.get().isFinishing());
        typePasscode(lock.get(), "1234");
        assertTrue(lock.get().isFinishing());
        // Lock pauses, Settings restarts and resumes, then lock stops and is destroyed, the order
        // in which a finishing screen hands back to the one below it.
        lock.pause();
        settings.restart().resume();
        lock.stop().destroy();
        assertTrue(prefs.isUsingPasscodeLock());
        assertTrue(button(settings.get(), R.id.settings_passcode_lock).isChecked());

        // Leave the app and come back: the lock shows.
        settings.pause().stop();
        // A stop followed by restart counts as the app leaving and coming back, which starts the
        // lock.
        settings.restart().resume();
        lock = nextController(settings.get(), 15000);
        assertEquals(PasscodeLockActivity.class, lock.get().getClass());

        // A wrong code keeps the lock open and shows the error line.
        typePasscode(lock.get(), "1111");
        assertFalse(lock.get().isFinishing());
        assertEquals(View.VISIBLE, lock.get().findViewById(R.id.passcode_error_message).getVisibility());
        typePasscode(lock.get(), "1234");
        assertTrue(lock.get().isFinishing());
        lock.pause().stop().destroy();

        // Disable it with the switch, which asks for the code once more.
        click(settings.get(), R.id.settings_passcode_lock);
        lock = nextController(settings.get(), 15000);
        typePasscode(lock.get(), "1234");
        assertTrue(lock.get().isFinishing());
        assertFalse(prefs.isUsingPasscodeLock());
    }
}
