/*
 * Exercises the files screen reached from the home screen's drawer. It covers browsing into
 * folders and back, creating folders, deleting files, sharing a link and opening documents and
 * pictures. All of it runs against the stub server, with one account signed up before each test.
 * Every list lookup goes through list, which lays the ListView out first so its rows exist as
 * children before AppRunner searches them by title. Server state is checked both on screen and by
 * raw HTTP requests in get, which send the access token the app stored at sign-up. Dialogs are
 * taken as the latest one shown, so each helper must act on a dialog before another opens.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.clickDialogItem;
import static com.lorlador.android.AppRunner.clickQuickAction;
import static com.lorlador.android.AppRunner.drawerTo;
import static com.lorlador.android.AppRunner.idle;
import static com.lorlador.android.AppRunner.installApp;
import static com.lorlador.android.AppRunner.launchHome;
import static com.lorlador.android.AppRunner.layout;
import static com.lorlador.android.AppRunner.pull;
import static com.lorlador.android.AppRunner.text;
import static com.lorlador.android.AppRunner.waitFor;
import static com.lorlador.android.AppRunner.waitForStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The drive's folder screen from the app's start: the home screen's drawer opens it, against the stub
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStructureJobsTest {

    /**
     * Drive root on the stub server; the trailing slash lets subfolder paths be built by
     * concatenation.
     */
    private static final String DRIVE = "/Lorlador Infinite Drive/";

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Before
    public void signUp() throws Exception {
        // A fresh account before each test, so get always finds an access token to send.
        mServer.signUp("ada@example.com", "secret1");
    }

    @Test
    public void browseIntoFolderAndBack() throws Exception {
        StubServerRule.api().createFolder("Docs", DRIVE, "/Lorlador Infinite Drive");
        // notes.txt exists only inside Docs, so seeing its row proves the screen moved into the
        // folder.
        mServer.upload(DRIVE + "Docs/", "notes.txt", "hello".getBytes("UTF-8"));

        Activity files = openFiles();
        waitForRow(files, "Docs");
        click(files, "Docs");
        waitForRow(files, "notes.txt");
        // The level label shows the path relative to the drive root, here /Docs.
        assertEquals("/Docs", text(files, R.id.file_level_name));

        // Uploaded after the folder was shown, so only the pull to refresh can bring later.txt
        // into the list.
        mServer.upload(DRIVE + "Docs/", "later.txt", "later".getBytes("UTF-8"));
        pull(list(files));
        waitForRow(files, "later.txt");

        // Back must return to the parent level, and notes.txt must be gone: the list is replaced,
        // not added to.
        files.onBackPressed();
        waitForRow(files, "Docs");
        assertFalse(names(files).contains("notes.txt"));
    }

    @Test
    public void createdFolderOpensAtOnceAndSameNameShowsServerMessage() throws Exception {
        // A file at the root gives the list a row to wait for before the menu is used.
        mServer.upload(DRIVE, "a.txt", "a".getBytes("UTF-8"));
        Activity files = openFiles();
        waitForRow(files, "a.txt");

        createFolder(files, "Work");
        waitForRow(files, "Work");
        // The first creation shows the app's confirmation; the folder must already be listed,
        // without a manual refresh.
        assertEquals("Folder \"Work\" created.", ShadowToast.getTextOfLatestToast());

        createFolder(files, "Work");
        // The same name again: the wait is for the refusal text, which the toast shows only once
        // the server replies.
        waitFor(() -> "A folder named Work already exists.".equals(ShadowToast.getTextOfLatestToast()));

        // The new folder opens on the empty view's text, and its level label reads /Work.
        click(files, "Work");
        waitFor(() -> "This folder is empty.".equals(text(files, R.id.file_list_empty_view)));
        assertEquals("/Work", text(files, R.id.file_level_name));
    }

    @Test
    public void deleteFileFromQuickAction() throws Exception {
        mServer.upload(DRIVE, "old.txt", "old".getBytes("UTF-8"));
        mServer.upload(DRIVE, "keep.txt", "keep".getBytes("UTF-8"));
        Activity files = openFiles();
        waitForRow(files, "old.txt");

        deleteRow(files, "old.txt");

        // Waits for the deleted row to go, then checks the other file was not removed with it.
        waitFor(() -> !names(files).contains("old.txt"));
        assertTrue(names(files).contains("keep.txt"));
        // Lists the folder on the stub server directly, so the check does not rest on the app's
        // own list.
        String listing = get(mServer.server().getUrl() + "/files/list?path="
                + URLEncoder.encode(DRIVE, "UTF-8"));
        assertFalse(listing.contains("old.txt"));
        assertTrue(listing.contains("keep.txt"));
    }

    @Test
    public void deleteConfirmedAfterRotationDeletesTheFile() throws Exception {
        mServer.upload(DRIVE, "old.txt", "old".getBytes("UTF-8"));
        Activity home = launchHome();
        // The screen is opened by hand rather than with drawerTo, to keep its ActivityController
        // for the recreate below; position and id 1 choose the files entry.
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        // nextController returns the controller of the activity the home screen started, bounded
        // by the 30000 passed.
        ActivityController<? extends Activity> controller = AppRunner.nextController(home, 30000);
        Activity files = controller.get();
        waitForRow(files, "old.txt");
        ((ToggleButton) row(files, "old.txt").findViewById(R.id.list_file_structure_item_quickaction))
                .setChecked(true);
        // Checking the toggle opened the quick actions; Delete then asks for confirmation, which
        // is left open across the turn.
        clickQuickAction("Delete");

        // The device turns while the question is shown; the user then confirms.
        Activity turned = controller.recreate().get();
        // recreate destroys and rebuilds the activity as a rotation does; after idle, the latest
        // dialog's confirm must still delete the file through the rebuilt screen.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The rebuilt activity's list is checked, not the destroyed one's.
        waitFor(() -> !names(turned).contains("old.txt"), "old.txt gone from the list");
        assertFalse(get(mServer.server().getUrl() + "/files/list?path=" + URLEncoder.encode(DRIVE, "UTF-8"))
                .contains("old.txt"));
    }

    @Test
    public void deleteRefusedByServerKeepsRow() throws Exception {
        mServer.upload(DRIVE, "gone.txt", "gone".getBytes("UTF-8"));
        Activity files = openFiles();
        waitForRow(files, "gone.txt");
        FileMetaData elsewhere = new FileMetaData();
        elsewhere.mPath = DRIVE + "gone.txt";
        // The file is deleted on the server after the list shows it, so the row is still there
        // when the app's own delete is asked for.
        StubServerRule.api().delete(elsewhere);

        deleteRow(files, "gone.txt");
        waitFor(() -> "Unable to delete the file \"gone.txt\".".equals(ShadowToast.getTextOfLatestToast()));
        // idle lets the list settle after the failure before the row is read.
        idle();
        // The row must remain with its size intact: 4 B is the byte length of the uploaded text
        // "gone".
        assertEquals("4 B", ((TextView) row(files, "gone.txt").findViewById(R.id.list_file_structure_item_info))
                .getText().toString());
    }

    @Test
    public void shareLinkFromLongPressIsOfferedToShare() throws Exception {
        mServer.upload(DRIVE, "song.txt", "la la".getBytes("UTF-8"));
        // An app accepting ACTION_SEND for text/plain, which the chooser's inner intent is
        // expected to target by package.
        installApp("com.example.mail", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        Activity files = openFiles();
        waitForRow(files, "song.txt");

        ListView list = files.findViewById(R.id.file_list);
        // showContextMenuForChild opens the long-press menu for that row; Share is then picked by
        // its text.
        list.showContextMenuForChild(row(files, "song.txt"));
        clickDialogItem("Share");

        Intent chooser = waitForStarted(files);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.mail", send.getPackage());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // Fetching the shared link with the stored token must return the uploaded text "la la", so
        // the link leads to this file's content.
        assertEquals("la la", get(link));
    }

    @Test
    public void openDocumentDownloadsItAndHandsItToViewer() throws Exception {
        byte[] pdf = "%PDF-1.4 report".getBytes("UTF-8");
        mServer.upload(DRIVE, "report.pdf", pdf);
        installApp("com.example.reader", filter(Intent.ACTION_VIEW, "application/pdf"));
        Activity files = openFiles();
        waitForRow(files, "report.pdf");

        click(files, "report.pdf");
        // The first started activity must be the viewer, with the downloaded file as its data and
        // the PDF type.
        Intent view = waitForStarted(files);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(pdf, Files.readAllBytes(Paths.get(view.getData().getPath())));

        // Android runs the service the task starts, which records the document as recently opened.
        Intent record = shadowOf(files).getNextStartedService();
        // The open also queued the recent-files service; Robolectric does not run it, so the test
        // builds and starts it itself.
        assertEquals(LorladorUpdateRecentService.class.getName(), record.getComponent().getClassName());
        Robolectric.buildService(LorladorUpdateRecentService.class, record).create().startCommand(0, 1);
        // The database is polled because the record may only land after startCommand has returned.
        waitFor(() -> {
            Highlight recent = LorladorDatabase.getInstance(files).getMostRecentFile();
            return recent != null && "report.pdf".equals(recent.mName);
        });

        // Eleven photos viewed after it: only the photos are trimmed to their ten newest.
        for (int i = 0; i < 11; i++) {
            // Worked numbers: report.pdf plus 11 photos are recorded, and afterwards
            // getMostRecentPreviews(0) holds 10 rows while getMostRecentPreviews(3) still holds 1.
            FileMetaData photo = new FileMetaData();
            photo.mName = i + ".png";
            photo.mPath = DRIVE + photo.mName;
            photo.mServerId = "photo" + i;
            photo.mMime = "image/png";
            photo.mSize = "1";
            // addFile queues a service start, which the next line takes off the shadow's queue and
            // runs.
            LorladorUpdateRecentService.addFile(files, photo, -1L);
            LorladorUpdateRecentService service = Robolectric.buildService(LorladorUpdateRecentService.class,
                    shadowOf(files).getNextStartedService()).create().startCommand(0, 1).get();
            // getStopSelfId reaching start id 1 means the service stopped itself for this command,
            // so each photo is recorded before the next one is added.
            waitFor(() -> shadowOf(service).getStopSelfId() == 1);
        }
        assertEquals(10, LorladorDatabase.getInstance(files).getMostRecentPreviews(0).getCount());
        assertEquals(1, LorladorDatabase.getInstance(files).getMostRecentPreviews(3).getCount());
    }

    @Test
    public void openDocumentWithoutViewerShowsError() throws Exception {
        mServer.upload(DRIVE, "report.pdf", "%PDF".getBytes("UTF-8"));
        Activity files = openFiles();
        waitForRow(files, "report.pdf");

        click(files, "report.pdf");
        idle();
        // Unlike openDocumentDownloadsItAndHandsItToViewer, no PDF viewer is installed here, so an
        // alert carries the message and no activity starts.
        assertEquals("No application on this device can open this file.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(files).getNextStartedActivity());
    }

    @Test
    public void openPictureHandsItToPhotoViewer() throws Exception {
        mServer.upload(DRIVE, "cat.png", new byte[] {1, 2, 3});
        Activity files = openFiles();
        waitForRow(files, "cat.png");

        click(files, "cat.png");
        Intent view = waitForStarted(files);
        // Pictures go to the app's own ViewPhotoActivity by explicit component, with the file's
        // metadata as the file_metadata parcelable extra.
        assertEquals(ViewPhotoActivity.class.getName(), view.getComponent().getClassName());
        FileMetaData photo = view.getParcelableExtra("file_metadata");
        assertEquals("cat.png", photo.mName);
        // The viewer is started from that same intent, so its title comes from the metadata the
        // files screen passed.
        ViewPhotoActivity viewer = (ViewPhotoActivity) AppRunner.start(view);
        idle();
        assertEquals("cat.png", viewer.getSupportActionBar().getTitle());
    }

    // Helpers

    static Activity openFiles() throws Exception {
        Activity files = drawerTo(launchHome(), 1);
        // drawerTo goes through drawer position 1, the files entry.
        assertEquals(FileStructureActivity.class, files.getClass());
        // The home screen's first-run tour, also asked for, is left unopened.
        while (shadowOf(files).getNextStartedActivity() != null) {
        }
        // The loop body is empty on purpose: getNextStartedActivity removes each queued intent, so
        // the tour's intent cannot later be taken as the one a test waits for.
        return files;
    }

    private static void createFolder(Activity files, String name) throws Exception {
        // Chooses the create-folder menu item; idle lets its dialog show so getLatestDialog
        // returns it.
        shadowOf(files).clickMenuItem(R.id.menu_create_folder);
        idle();
        // The name is typed into the dialog's field and confirmed with its positive button; the
        // result is left to the caller to wait for.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.create_folder_name)).setText(name);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens the row's quick actions, picks Delete and confirms it through the latest dialog,
     * without waiting for the outcome.
     */
    private static void deleteRow(Activity files, String name) {
        ((ToggleButton) row(files, name).findViewById(R.id.list_file_structure_item_quickaction))
                .setChecked(true);
        clickQuickAction("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static IntentFilter filter(String action, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action, type);
        // CATEGORY_DEFAULT is added because implicit activity starts only match filters carrying
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        String token = new ApplicationPreferences(StubServerRule.app()).getAccessToken();
        // The stub server is queried with the bearer token the app saved at sign-up; with none
        // saved the header reads "Bearer null".
        conn.setRequestProperty("Authorization", "Bearer " + token);
        // try-with-resources closes the stream; a reply status of 400 or more makes getInputStream
        // throw, failing the test.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static ListView list(Activity files) {
        ListView list = files.findViewById(R.id.file_list);
        // Lays the list out at a height of 800 before every lookup, so its rows exist as children
        // even when no frame was drawn.
        layout(list, 800);
        return list;
    }

    private static View row(Activity files, String name) {
        return AppRunner.row(list(files), R.id.list_file_structure_item_title, name);
    }

    private static void click(Activity files, String name) {
        AppRunner.click(list(files), row(files, name));
    }

    private static List<String> names(Activity files) {
        return AppRunner.names(list(files), R.id.list_file_structure_item_title);
    }

    private static void waitForRow(Activity files, String name) throws Exception {
        // Each poll goes through names and so lays the list out again, picking up rows that
        // arrived since the last poll.
        waitFor(() -> names(files).contains(name));
    }
}
