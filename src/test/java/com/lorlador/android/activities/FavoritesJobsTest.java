/*
 * Exercises favouriting files and photo albums, opening and removing their offline copies, and
 * resuming or dropping downloads that could not finish. Every test starts from the home screen
 * against the stub server. Each test fills the server through homeWith, reaches a screen through
 * the drawer and acts through quick actions, long-press menus and dialog fragments. Robolectric
 * does not run the services the app starts on its own, so runStartedServices takes them off the
 * application shadow's queue and runs them. Waits then poll until the stored file exists or the
 * download notification appears, and until the downloader reports no running threads. External
 * storage is mounted before every test; some tests remove it to make a download give up.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.click;
import static com.lorlador.android.AppRunner.clickDialogItem;
import static com.lorlador.android.AppRunner.clickQuickAction;
import static com.lorlador.android.AppRunner.drawerTo;
import static com.lorlador.android.AppRunner.idle;
import static com.lorlador.android.AppRunner.image;
import static com.lorlador.android.AppRunner.installApp;
import static com.lorlador.android.AppRunner.launchHome;
import static com.lorlador.android.AppRunner.waitFor;
import static com.lorlador.android.AppRunner.waitForStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.services.LorladorDownloader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Favourites and offline copies, from the app's start against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest {

    private static final String DRIVE = "/Lorlador Infinite Drive/";
    /**
     * Bytes uploaded as clip.mp4; stored offline copies are compared against them byte for byte.
     */
    private static final byte[] CLIP = "not really a movie, but the server's bytes".getBytes();

    @Rule
    public StubServerRule rule = new StubServerRule();

    @Before
    public void mountStorage() {
        // Offline copies are written under the public external directories, so storage reads as
        // mounted unless a test removes it on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void favouriteFileFromQuickActionKeepsItOffline() throws Exception {
        // filesScreenWith signs up, uploads clip.mp4 to the drive root and opens the files screen
        // through drawer entry 1.
        Activity files = filesScreenWith("clip.mp4", CLIP);

        // The returned file is the copy in the public Movies directory, so this checks the whole
        // clip arrived.
        File local = favouriteFromQuickAction(files, "clip.mp4");
        assertArrayEquals(CLIP, Files.readAllBytes(local.toPath()));

        // Drawer position 6 is the favourites entry, reached here from the files screen's own
        // drawer.
        Activity favorites = drawerTo(files, 6);
        assertEquals(FavoritesActivity.class, favorites.getClass());
        // row is used only for its wait: the test fails unless the favourites list comes to show
        // clip.mp4.
        row(favorites, R.id.favorites_list, "clip.mp4");
    }

    @Test
    public void updateFavoritesGoesThroughMoreThanOneBatchOfTwentyFive() throws Exception {
        LorladorDatabase db = LorladorDatabase.getInstance(StubServerRule.app());
        // 26 favourites are one more than a batch of 25, so the second batch holds a single file;
        // the count of 26 after updateFavorites covers that last one too.
        for (int i = 0; i < 26; i++) {
            FileMetaData file = new FileMetaData();
            file.mName = i + ".txt";
            file.mPath = DRIVE + file.mName;
            file.mServerId = "file" + i;
            file.mMime = "text/plain";
            file.mSize = "1";
            db.favoriteFile(file, "ada@example.com");
        }
        db.updateFavorites();
        assertEquals(26, db.getFavorites().getCount());
    }

    @Test
    public void openOfflineCopyFromFavourites() throws Exception {
        // The installed player accepts ACTION_VIEW for file-scheme video, so the video screen has
        // a viewer for the local copy.
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        videos.addDataScheme("file");
        videos.addDataType("video/*");
        installApp("org.example.player", videos);
        Activity files = filesScreenWith("clip.mp4", CLIP);
        File local = favouriteFromQuickAction(files, "clip.mp4");

        Activity favorites = drawerTo(files, 6);
        ListView list = (ListView) favorites.findViewById(R.id.favorites_list);
        click(list, row(favorites, R.id.favorites_list, "clip.mp4"));
        // Clicking a video favourite opens the app's own LorladorVideoPlayerActivity first; next
        // returns the activity the favourites screen started.
        Activity video = AppRunner.next(favorites, 10000);
        assertEquals(LorladorVideoPlayerActivity.class, video.getClass());

        // The viewer's data path must equal the stored copy's absolute path, so it is the offline
        // file that gets opened.
        Intent viewer = waitForStarted(video);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(local.getAbsolutePath(), viewer.getData().getPath());
    }

    @Test
    public void unfavouriteWithConfirmationDeletesOfflineCopy() throws Exception {
        Activity files = filesScreenWith("clip.mp4", CLIP);
        File local = favouriteFromQuickAction(files, "clip.mp4");

        Activity favorites = drawerTo(files, 6);
        // performClick works on a view whatever its visibility, hence the isShown assertion on the
        // row's cancel control first.
        View remove = row(favorites, R.id.favorites_list, "clip.mp4").findViewById(R.id.list_favorite_cancel);
        assertTrue(remove.isShown());
        remove.performClick();
        // idle lets the click add the confirmation dialog fragment before it is looked up by its
        // confirmUnfavorite tag.
        idle();
        dialog(favorites, "confirmUnfavorite").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Services are run inside every poll, since nothing else runs them and they may be queued
        // at any point after the confirmation.
        waitFor(() -> {
            runStartedServices();
            return !local.exists();
        }, "the offline copy is deleted");
        // The list must empty as well as the file vanishing; each check has its own wait and
        // message.
        waitFor(() -> ((ListView) favorites.findViewById(R.id.favorites_list)).getCount() == 0,
                "the favourite is no longer listed");
    }

    @Test
    public void resumeDialogOnHomeScreenResumesPendingDownload() throws Exception {
        // Leaves clip.mp4 as a download that gave up for lack of storage, with its notification
        // posted.
        clipDownloadGivenUpWithoutStorage();
        assertEquals(StubServerRule.app().getString(R.string.notification_download_retry_title),
                downloadNotice());

        // Storage comes back before the next launch, so the home screen can offer to resume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = launchHome();
        idle();
        // The resume question is the dialog of a fragment tagged resumedialog on the new home
        // screen.
        AlertDialog resume = dialog(home, "resumedialog");
        assertTrue(resume.isShowing());
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "clip.mp4");
        // The copy must be absent before the positive button, so its appearance below comes from
        // the resume.
        assertFalse(local.exists());
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitStored(local);
        assertArrayEquals(CLIP, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void expiredSessionAtStartDropsPendingDownloadWithANotice() throws Exception {
        // The given-up download is left pending while the server's tokens expire, so the next
        // launch meets an expired session.
        clipDownloadGivenUpWithoutStorage();

        rule.server().expireTokens();
        launchHome();
        // getNotification looks up by id; the session notice uses 4001, apart from the download
        // notice's 1001.
        Notification notice = shadowOf((NotificationManager) StubServerRule.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4001);
        assertEquals(StubServerRule.app().getString(R.string.session_expired_pending_download_title),
                notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notice.contentIntent != null);
    }

    @Test
    public void downloadOnExpiredSessionIsRetriedNotShownAsDone() throws Exception {
        Activity files = filesScreenWith("clip.mp4", CLIP);
        // Waits until clip.mp4 is listed before the session is broken, so the listing was fetched
        // while the session still worked.
        row(files, R.id.file_list, "clip.mp4");
        // The password was changed on another device and the session has expired.
        new ApplicationPreferences(StubServerRule.app()).setPassword("changed12");
        // Both the stored password and the server's tokens now differ from the account's sign-up,
        // so the app holds no working credentials.
        rule.server().expireTokens();
        favourite(files, "clip.mp4");

        // Both conditions are needed: a notice may already be posted while a download thread is
        // still running.
        waitFor(() -> downloadNotice() != null
                && LorladorDownloader.getInstance().getDownloadThreadsCount() == 0, "the download ends");
        // The notice must carry the retry title rather than a finished one, and no copy may be in
        // Movies.
        assertEquals(files.getString(R.string.notification_download_retry_title), downloadNotice());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "clip.mp4").exists());
    }

    @Test
    public void favouritePhotoAlbumFromItsMenuKeepsItsPhotosOffline() throws Exception {
        // An 8 by 8 jpg built by AppRunner.image, uploaded into a new Trip folder that the albums
        // screen lists.
        byte[] photo = image("jpg", 8, 8);
        Activity home = homeWith("Trip", "beach.jpg", photo);
        // Drawer position 2 is the photo albums entry.
        Activity albums = drawerTo(home, 2);
        assertEquals(PhotoAlbumsBrowserActivity.class, albums.getClass());

        View cell = row(albums, R.id.photo_albums_browser_grid, "Trip");
        // The long press opens the album's menu as a dialog, whose favourite item is chosen by its
        // localised text.
        cell.performLongClick();
        clickDialogItem(albums.getString(R.string.context_menu_add_to_favorite));
        // Runs the favouriting service at once, because waitStored below only polls and never runs
        // services.
        runStartedServices();

        // Photos are stored in the public Pictures directory under their own name.
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "beach.jpg");
        waitStored(local);
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
        // The favourites screen must list the album's photo by its file name.
        row(drawerTo(albums, 6), R.id.favorites_list, "beach.jpg");
    }

    // Helpers

    /** Favourites clip.mp4 while storage is gone and waits until its download gives up. */
    private void clipDownloadGivenUpWithoutStorage() throws Exception {
        // MEDIA_REMOVED makes storage unavailable for the download the favourite starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        favourite(filesScreenWith("clip.mp4", CLIP), "clip.mp4");
        // A posted notice with no download threads left is what marks the end of the download that
        // gave up.
        waitFor(() -> downloadNotice() != null
                && LorladorDownloader.getInstance().getDownloadThreadsCount() == 0, "the download gives up");
    }

    /** The title of the download notification shown, or null. */
    private static String downloadNotice() {
        // 1001 is the id the download notice is looked up by; the lookup yields null until such a
        // notice is posted.
        Notification shown = shadowOf((NotificationManager) StubServerRule.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        // The null check comes first because String.valueOf turns a missing title into the text
        // "null" rather than null.
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Signs up, puts the file in the drive or in a new folder of it, and starts the app. */
    private Activity homeWith(String folder, String name, byte[] content) throws Exception {
        // Every test using this helper signs up the same account, with password secret12.
        rule.signUp("ada@example.com", "secret12");
        // A null folder means the drive root; otherwise the folder is created first so the upload
        // path exists on the server.
        if (folder != null) {
            StubServerRule.api().createFolder(folder, DRIVE, "/Lorlador Infinite Drive");
        }
        rule.upload(folder == null ? DRIVE : DRIVE + folder + "/", name, content);
        return launchHome();
    }

    private static AlertDialog dialog(Activity activity, String tag) {
        // Looks the dialog fragment up by its tag; a tag with no fragment fails with a
        // NullPointerException at getDialog.
        return (AlertDialog) ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    /** Favourites the listed file with its quick action. */
    private static void favourite(Activity files, String name) throws Exception {
        // Clicks the row's quick action control, then picks the favourite entry by its localised
        // text.
        row(files, R.id.file_list, name).findViewById(R.id.list_file_structure_item_quickaction).performClick();
        clickQuickAction(files.getString(R.string.context_menu_favorite));
        // Favouriting queues a service, which must run for the download to start; callers then
        // wait for its result.
        runStartedServices();
    }

    /** Favourites the listed video with its quick action and waits until its copy is stored. */
    private static File favouriteFromQuickAction(Activity files, String name) throws Exception {
        favourite(files, name);
        // The copy is always expected in the Movies directory, so this helper fits video names
        // only.
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        waitStored(local);
        return local;
    }

    /** Waits until the downloader has stored the file and is done. */
    private static void waitStored(File local) throws Exception {
        // Existence alone is not enough: the file may already exist while it is still being
        // written, so the thread count must also reach zero.
        waitFor(() -> local.exists() && LorladorDownloader.getInstance().getDownloadThreadsCount() == 0,
                local.getName() + " is stored locally");
    }

    private Activity filesScreenWith(String name, byte[] content) throws Exception {
        // Drawer position 1 is the files screen.
        return drawerTo(homeWith(null, name, content), 1);
    }

    /** The shown row of a list whose title is the name, once the list shows it. */
    private static View row(Activity activity, int listId, String name) throws Exception {
        // found carries the matching child out of the lambda; only children currently laid out are
        // searched, so a row scrolled off screen is never found.
        View[] found = new View[1];
        waitFor(() -> {
            AbsListView list = (AbsListView) activity.findViewById(listId);
            if (list == null) {
                return false;
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), name)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, name + " is listed");
        return found[0];
    }

    private static boolean hasText(View view, String text) {
        // Compares the whole text, so a title that only contains the name does not match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches nested layouts depth first, so the title may sit at any depth inside the row.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the services the app started, as Android would. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() {
        Intent intent;
        // Each started service is taken off the queue once; services that a running service starts
        // are picked up by the same loop.
        while ((intent = shadowOf(StubServerRule.app()).getNextStartedService()) != null) {
            try {
                // The class comes from the intent's explicit component; an unknown class name
                // becomes an AssertionError so the test fails plainly.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName());
                // startCommand(0, 1) passes flags 0 and start id 1, as for a first start of the
                // service.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
