package com.lorlador.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.services.LorladorUpdateRecentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The drive's folder screen from the app's start: the home screen's drawer opens it, against the stub
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStructureJobsTest {

    private static final String DRIVE = "/Lorlador Infinite Drive/";

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void browseIntoFolderAndBack() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        StubServerRule.api().createFolder("Docs", DRIVE, "/Lorlador Infinite Drive");
        mServer.upload(DRIVE + "Docs/", "notes.txt", "hello".getBytes("UTF-8"));

        Activity files = openFiles();
        waitForRow(files, "Docs");
        click(files, "Docs");
        waitForRow(files, "notes.txt");
        assertEquals("/Docs", text(files, R.id.file_level_name));

        mServer.upload(DRIVE + "Docs/", "later.txt", "later".getBytes("UTF-8"));
        pull(list(files));
        waitForRow(files, "later.txt");

        files.onBackPressed();
        waitForRow(files, "Docs");
        assertFalse(names(files).contains("notes.txt"));
    }

    @Test
    public void createFolderThenSameNameShowsServerMessage() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        mServer.upload(DRIVE, "a.txt", "a".getBytes("UTF-8"));
        Activity files = openFiles();
        waitForRow(files, "a.txt");

        createFolder(files, "Work");
        waitForRow(files, "Work");
        assertEquals("Folder \"Work\" created.", ShadowToast.getTextOfLatestToast());

        createFolder(files, "Work");
        waitFor(() -> "A folder named Work already exists.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteFileFromQuickAction() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        mServer.upload(DRIVE, "old.txt", "old".getBytes("UTF-8"));
        mServer.upload(DRIVE, "keep.txt", "keep".getBytes("UTF-8"));
        Activity files = openFiles();
        waitForRow(files, "old.txt");

        deleteRow(files, "old.txt");

        waitFor(() -> !names(files).contains("old.txt"));
        assertTrue(names(files).contains("keep.txt"));
        String listing = get(mServer.server().getUrl() + "/files/list?path="
                + URLEncoder.encode(DRIVE, "UTF-8"));
        assertFalse(listing.contains("old.txt"));
        assertTrue(listing.contains("keep.txt"));
    }

    @Test
    public void deleteRefusedByServerKeepsRow() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        mServer.upload(DRIVE, "gone.txt", "gone".getBytes("UTF-8"));
        Activity files = openFiles();
        waitForRow(files, "gone.txt");
        FileMetaData elsewhere = new FileMetaData();
        elsewhere.mPath = DRIVE + "gone.txt";
        StubServerRule.api().delete(elsewhere);

        deleteRow(files, "gone.txt");
        waitFor(() -> "Unable to delete the file \"gone.txt\".".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertEquals("4 B", ((TextView) row(files, "gone.txt").findViewById(R.id.list_file_structure_item_info))
                .getText().toString());
    }

    @Test
    public void shareLinkFromLongPressIsOfferedToShare() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        mServer.upload(DRIVE, "song.txt", "la la".getBytes("UTF-8"));
        installApp("com.example.mail", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        Activity files = openFiles();
        waitForRow(files, "song.txt");

        ListView list = files.findViewById(R.id.file_list);
        list.showContextMenuForChild(row(files, "song.txt"));
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if ("Share".equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
            }
        }
        idle();

        Intent chooser = waitForStarted(files);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.mail", send.getPackage());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("la la", get(link));
    }

    @Test
    public void openDocumentDownloadsItAndHandsItToViewer() throws Exception {
        byte[] pdf = "%PDF-1.4 report".getBytes("UTF-8");
        mServer.signUp("ada@example.com", "secret1");
        mServer.upload(DRIVE, "report.pdf", pdf);
        installApp("com.example.reader", filter(Intent.ACTION_VIEW, "application/pdf"));
        Activity files = openFiles();
        waitForRow(files, "report.pdf");

        click(files, "report.pdf");
        Intent view = waitForStarted(files);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(pdf, Files.readAllBytes(Paths.get(view.getData().getPath())));

        // Android runs the service the task starts, which records the document as recently opened.
        Intent record = shadowOf(files).getNextStartedService();
        assertEquals(LorladorUpdateRecentService.class.getName(), record.getComponent().getClassName());
        Robolectric.buildService(LorladorUpdateRecentService.class, record).create().startCommand(0, 1);
        waitFor(() -> {
            Highlight recent = LorladorDatabase.getInstance(files).getMostRecentFile();
            return recent != null && "report.pdf".equals(recent.mName);
        });
    }

    @Test
    public void openDocumentWithoutViewerShowsError() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        mServer.upload(DRIVE, "report.pdf", "%PDF".getBytes("UTF-8"));
        Activity files = openFiles();
        waitForRow(files, "report.pdf");

        click(files, "report.pdf");
        idle();
        assertEquals("No application on this device can open this file.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(files).getNextStartedActivity());
    }

    @Test
    public void openPictureHandsItToPhotoViewer() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        mServer.upload(DRIVE, "cat.png", new byte[] {1, 2, 3});
        Activity files = openFiles();
        waitForRow(files, "cat.png");

        click(files, "cat.png");
        Intent view = waitForStarted(files);
        assertEquals(ViewPhotoActivity.class.getName(), view.getComponent().getClassName());
        FileMetaData photo = view.getParcelableExtra("file_metadata");
        assertEquals("cat.png", photo.mName);
        ViewPhotoActivity viewer = (ViewPhotoActivity) AppRunner.start(view);
        idle();
        assertEquals("cat.png", viewer.getSupportActionBar().getTitle());
    }

    // Helpers

    static Activity openFiles() throws Exception {
        Activity splash = AppRunner.launch();
        Activity home = AppRunner.next(splash, 20000);
        assertEquals(HomeScreenActivity.class, home.getClass());
        ListView drawer = home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        Activity files = AppRunner.next(home, 20000);
        assertEquals(FileStructureActivity.class, files.getClass());
        // The home screen's first-run tour, also asked for, is left unopened.
        while (shadowOf(files).getNextStartedActivity() != null) {
        }
        return files;
    }

    /** Pulls the list down from its top, as a finger would. */
    private static void pull(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    private static void createFolder(Activity files, String name) throws Exception {
        shadowOf(files).clickMenuItem(R.id.menu_create_folder);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.create_folder_name)).setText(name);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void deleteRow(Activity files, String name) {
        ((ToggleButton) row(files, name).findViewById(R.id.list_file_structure_item_quickaction))
                .setChecked(true);
        clickAction("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void clickAction(String title) {
        ViewGroup track = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.quick_actions_tracks);
        for (int i = 0; i < track.getChildCount(); i++) {
            View item = track.getChildAt(i);
            if (title.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) {
                item.findViewById(R.id.iv_icon).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private static void installApp(String packageName, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    private static IntentFilter filter(String action, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        String token = new ApplicationPreferences(StubServerRule.app()).getAccessToken();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity files) {
        ListView list = files.findViewById(R.id.file_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(Activity files, String name) {
        ListView list = list(files);
        return list.getChildAt(names(files).indexOf(name));
    }

    private static void click(Activity files, String name) {
        ListView list = list(files);
        int row = names(files).indexOf(name);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    private static List<String> names(Activity files) {
        ListView list = list(files);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.list_file_structure_item_title);
            names.add(String.valueOf(title.getText()));
        }
        return names;
    }

    private static void waitForRow(Activity files, String name) throws Exception {
        waitFor(() -> names(files).contains(name));
    }

    private static Intent waitForStarted(Activity from) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }
}
