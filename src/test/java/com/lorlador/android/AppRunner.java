/*
 * Drives activities under Robolectric. launch resolves the launcher activity from the package
 * manager, start and setUp take an activity through its full start-up lifecycle, and next and
 * waitFor run the main looper until a background result arrives. Started intents come from the
 * shadow queue, and each is consumed when read, so helpers that wait for a started activity never
 * see one another's intents. The remaining helpers lay out lists, find and tap rows, dialog items
 * and quick actions, and make test data such as images.
 */
package com.lorlador.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.activities.HomeScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Test helper that drives the app as Android would: the launcher intent the manifest declares, and each
 * activity that a screen starts; also the small steps the job tests share.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /**
     * Launches the manifest's MAIN/LAUNCHER activity with the intent Android sends it. Activities that
     * earlier screens started and no test took are dropped first, as a new launch starts afresh.
     */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent it returns, so looping until it returns null
        // empties the queue.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Only activities in the app's own package are matched. The first match is taken, and an
        // app without one makes get(0) throw.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, launchers.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(main);
    }

    /** Creates, starts and resumes the activity an intent names. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        return setUp(intent).get();
    }

    private static ActivityController<? extends Activity> setUp(Intent intent) throws ClassNotFoundException {
        // The intent must name a component. A class that is not an Activity makes asSubclass throw
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are attached when it returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Runs the main looper until the activity starts another one (background tasks post their results to
     * it), and returns that activity, started as Android would start it.
     */
    public static Activity next(Activity from, long timeoutMillis) throws Exception {
        return nextController(from, timeoutMillis).get();
    }

    /** Like next, but hands back the started activity's controller, so a test can drive its lifecycle. */
    public static ActivityController<? extends Activity> nextController(Activity from, long timeoutMillis)
            throws Exception {
        // The timeout uses wall-clock time. Each pass runs the main-looper tasks that are due,
        // checks for a started intent, then sleeps 20 ms so background threads can post their
        // results. Only the first intent found is taken, and later ones stay queued.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) {
                return setUp(started);
            }
            Thread.sleep(20);
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
    }

    /** Launches the app, signed in, and follows the splash screen to the home screen. */
    public static Activity launchHome() throws Exception {
        // The splash screen gets 60 s to reach the next screen, which must be HomeScreenActivity.
        Activity home = next(launch(), 60000);
        assertEquals(HomeScreenActivity.class, home.getClass());
        return home;
    }

    /** Chooses an entry of the screen's navigation drawer and returns the screen it opens. */
    public static Activity drawerTo(Activity from, int entry) throws Exception {
        ListView drawer = (ListView) from.findViewById(R.id.left_drawer);
        // The row view comes fresh from the adapter, and the position doubles as the item id.
        drawer.performItemClick(drawer.getAdapter().getView(entry, null, drawer), entry, entry);
        return next(from, 30000);
    }

    /** Runs the tasks due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where background tasks post their results, until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, "the condition");
    }

    /** As waitFor(condition); a timeout names what was awaited. */
    public static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is tested after each idle, so even a wait that times out has tested it
        // once past the deadline.
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the activity starts another one and returns that intent, not started. */
    public static Intent waitForStarted(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        // A one-element array carries the intent out of the lambda, because reading the intent
        // consumes it from the queue and it cannot be read again.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, "a started activity");
        return started[0];
    }

    /** The text of the activity's text view. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays the view out on a screen 480 wide and this high, so a list shows its rows. */
    public static void layout(View view, int height) {
        // A ListView creates its row views only when it is laid out, so the rows exist after this
        // call.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /** The titles of the list's rows shown on a 480x800 screen, read from each row's titleId view. */
    public static List<String> names(ListView list, int titleId) {
        // Only rows that fit in 800 px are read. Later rows have no child view and are missed.
        layout(list, 800);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(titleId);
            names.add(String.valueOf(title.getText()));
        }
        return names;
    }

    /** The row shown on a 480x800 screen whose titleId view reads name, or null. */
    public static View row(ListView list, int titleId, String name) {
        layout(list, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(titleId);
            // Rows without a titleId view are skipped. contentEquals compares the text whatever
            // CharSequence type holds it.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the list's row and runs what the tap posts. */
    public static void click(ListView list, View row) {
        // getPositionForView finds the row only among the list's current children, so the row must
        // be one of them.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Drags a finger down the view from its top, as a pull to refresh. */
    public static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are local to the view. The finger goes down at (50, 10), moves in ten 30 px
        // steps to y 300 with event times of now + y ms, and lifts 400 ms after going down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 300; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    /** Taps the quick action with this title in the quick-action bar last shown. */
    public static void clickQuickAction(String title) {
        // The quick-action bar is the latest popup window. The icon of the matching item is
        // clicked, not the item itself.
        ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.quick_actions_tracks);
        for (int i = 0; i < track.getChildCount(); i++) {
            View item = track.getChildAt(i);
            if (title.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) {
                item.findViewById(R.id.iv_icon).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No quick action " + title);
    }

    /** Taps the item with this title in the list dialog last shown, such as a context menu. */
    public static void clickDialogItem(String title) {
        // Idling first lets a dialog posted by the last action show before it is looked up.
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items match on their string form, so the adapter's items must print as their titles.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** Installs an app on the device whose one activity answers the intent filter. */
    public static void installApp(String packageName, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is named packageName + ".Main", so intents that the filter matches resolve
        // to that app during the test.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** The bytes at the URL, fetched without the app's session. */
    public static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A black picture of this size in the format ("png", "jpg"). */
    public static byte[] image(String format, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all zeros, hence black. When ImageIO has no writer for the
        // format, it writes nothing and the result is empty.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}
