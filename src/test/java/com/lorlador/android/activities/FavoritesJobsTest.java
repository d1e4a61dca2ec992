package com.lorlador.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.services.LorladorDownloader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Favourites and offline copies, from the app's start against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest {

    private static final String DRIVE = "/Lorlador Infinite Drive/";
    private static final byte[] CLIP = "not really a movie, but the server's bytes".getBytes();

    @Rule
    public StubServerRule rule = new StubServerRule();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void favouriteFileFromQuickActionKeepsItOffline() throws Exception {
        Activity files = filesScreenWith("clip.mp4", CLIP);

        File local = favouriteFromQuickAction(files, "clip.mp4");
        assertArrayEquals(CLIP, Files.readAllBytes(local.toPath()));

        Activity favorites = drawerTo(files, 6);
        assertEquals(FavoritesActivity.class, favorites.getClass());
        row(favorites, R.id.favorites_list, "clip.mp4");
    }

    @Test
    public void openOfflineCopyFromFavourites() throws Exception {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        videos.addDataScheme("file");
        videos.addDataType("video/*");
        ShadowPackageManager packages = shadowOf(StubServerRule.app().getPackageManager());
        packages.addActivityIfNotPresent(player);
        packages.addIntentFilterForActivity(player, videos);
        Activity files = filesScreenWith("clip.mp4", CLIP);
        File local = favouriteFromQuickAction(files, "clip.mp4");

        Activity favorites = drawerTo(files, 6);
        View row = row(favorites, R.id.favorites_list, "clip.mp4");
        ListView list = (ListView) favorites.findViewById(R.id.favorites_list);
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity video = AppRunner.next(favorites, 10000);
        assertEquals(LorladorVideoPlayerActivity.class, video.getClass());

        Intent[] viewer = new Intent[1];
        waitFor(() -> (viewer[0] = shadowOf(video).getNextStartedActivity()) != null, "a viewer is opened");
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals(local.getAbsolutePath(), viewer[0].getData().getPath());
    }

    @Test
    public void unfavouriteWithConfirmationDeletesOfflineCopy() throws Exception {
        Activity files = filesScreenWith("clip.mp4", CLIP);
        File local = favouriteFromQuickAction(files, "clip.mp4");

        Activity favorites = drawerTo(files, 6);
        View remove = row(favorites, R.id.favorites_list, "clip.mp4").findViewById(R.id.list_favorite_cancel);
        assertTrue(remove.isShown());
        remove.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog(favorites, "confirmUnfavorite").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> {
            runStartedServices();
            return !local.exists();
        }, "the offline copy is deleted");
        waitFor(() -> ((ListView) favorites.findViewById(R.id.favorites_list)).getCount() == 0,
                "the favourite is no longer listed");
    }

    @Test
    public void resumeDialogOnHomeScreenResumesPendingDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        favourite(filesScreenWith("clip.mp4", CLIP), "clip.mp4");
        NotificationManager notifications = (NotificationManager) StubServerRule.app()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(1001) != null
                && LorladorDownloader.getInstance().getDownloadThreadsCount() == 0, "the download gives up");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = AppRunner.next(AppRunner.launch(), 10000);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog resume = dialog(home, "resumedialog");
        assertTrue(resume.isShowing());
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "clip.mp4");
        assertFalse(local.exists());
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitStored(local);
        assertArrayEquals(CLIP, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void favouritePhotoAlbumFromItsMenuKeepsItsPhotosOffline() throws Exception {
        byte[] photo = jpeg();
        Activity home = homeWith("Trip", "beach.jpg", photo);
        Activity albums = drawerTo(home, 2);
        assertEquals(PhotoAlbumsBrowserActivity.class, albums.getClass());

        View cell = row(albums, R.id.photo_albums_browser_grid, "Trip");
        cell.performLongClick();
        clickDialogItem(albums.getString(R.string.context_menu_add_to_favorite));
        runStartedServices();

        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "beach.jpg");
        waitStored(local);
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
        row(drawerTo(albums, 6), R.id.favorites_list, "beach.jpg");
    }

    // Helpers

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Signs up, puts the file in the drive or in a new folder of it, and starts the app. */
    private Activity homeWith(String folder, String name, byte[] content) throws Exception {
        rule.signUp("ada@example.com", "secret12");
        if (folder != null) {
            StubServerRule.api().createFolder(folder, DRIVE, "/Lorlador Infinite Drive");
        }
        rule.upload(folder == null ? DRIVE : DRIVE + folder + "/", name, content);
        Activity home = AppRunner.next(AppRunner.launch(), 10000);
        assertEquals(HomeScreenActivity.class, home.getClass());
        return home;
    }

    private static AlertDialog dialog(Activity activity, String tag) {
        return (AlertDialog) ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    private static void clickDialogItem(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** Favourites the listed file with its quick action. */
    private static void favourite(Activity files, String name) {
        row(files, R.id.file_list, name).findViewById(R.id.list_file_structure_item_quickaction).performClick();
        clickQuickAction(files.getString(R.string.context_menu_favorite));
        runStartedServices();
    }

    /** Favourites the listed video with its quick action and waits until its copy is stored. */
    private static File favouriteFromQuickAction(Activity files, String name) {
        favourite(files, name);
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        waitStored(local);
        return local;
    }

    /** Waits until the downloader has stored the file and is done. */
    private static void waitStored(File local) {
        waitFor(() -> local.exists() && LorladorDownloader.getInstance().getDownloadThreadsCount() == 0,
                local.getName() + " is stored locally");
    }

    private Activity filesScreenWith(String name, byte[] content) throws Exception {
        return drawerTo(homeWith(null, name, content), 1);
    }

    private static Activity drawerTo(Activity from, int entry) throws Exception {
        ListView drawer = (ListView) from.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(entry, null, drawer), entry, entry);
        return AppRunner.next(from, 10000);
    }

    /** The shown row of a list whose title is the name, once the list shows it. */
    private static View row(Activity activity, int listId, String name) {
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
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clickQuickAction(String title) {
        ViewGroup track = (ViewGroup) shadowOf(StubServerRule.app()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.quick_actions_tracks);
        for (int i = 0; i < track.getChildCount(); i++) {
            View item = track.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.tv_title)).getText().toString())) {
                item.findViewById(R.id.iv_icon).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No quick action " + title);
    }

    /** Runs the services the app started, as Android would. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(StubServerRule.app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out: " + what);
    }
}
