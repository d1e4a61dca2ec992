/*
 * Exercises the photo and video sections end to end under Robolectric against the stub server.
 * Each test signs up first and reaches its screen from the home screen through the drawer.
 * uploadPhotos and openTripAlbum set up and open two photo albums whose images differ in width, so
 * the thumbnail shown can be told apart by its bitmap width. The viewer tests then page with touch
 * or the D-pad and read the started services and the menu state. The video tests go through
 * openVideo, which empties the media store cursor first; the local-copy and recreation tests check
 * that the no-player dialog falls back to the server stream.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.download;
import static com.lorlador.android.AppRunner.drawerTo;
import static com.lorlador.android.AppRunner.idle;
import static com.lorlador.android.AppRunner.image;
import static com.lorlador.android.AppRunner.launchHome;
import static com.lorlador.android.AppRunner.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.NoLocalVideoPlayerErrorFragment;
import com.lorlador.android.services.LorladorUpdateRecentService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo and video sections, reached from the app's start through the navigation drawer,
 * against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoVideoJobsTest {

    /**
     * Root of the drive; folder and file paths are built by concatenating onto it, so each folder
     * path ends in a slash.
     */
    private static final String DRIVE = "/Lorlador Infinite Drive/";

    /**
     * Fixed bytes uploaded as clip.mp4. The stream test compares a download against them to prove
     * that the player's URL serves this file.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    @Rule
    public StubServerRule mServer = new StubServerRule();

    /**
     * Each test starts signed in on a fresh stub server with nothing uploaded, so every test
     * uploads its own files.
     */
    @Before
    public void signUp() throws Exception {
        mServer.signUp("ada@example.com", "secret12");
    }

    /**
     * Drawer row 2 opens the photo albums. The wait requires both thumbnails at their expected
     * widths, because the grid's children exist before their bitmaps arrive.
     */
    @Test
    public void photoAlbumsListShowsTheAlbumsOfTheImages() throws Exception {
        uploadPhotos();

        Activity albums = drawerTo(launchHome(), 2);
        assertEquals(PhotoAlbumsBrowserActivity.class, albums.getClass());
        GridView grid = (GridView) albums.findViewById(R.id.photo_albums_browser_grid);
        waitFor(() -> grid.getChildCount() == 2 && thumbnailWidth(grid, 0) == 50
                && thumbnailWidth(grid, 1) == 30);
        // Latest changed first; each shows its cover's thumbnail, Trip's newest photo c.png.
        assertEquals("Trip", title(grid, 0));
        assertEquals("Home", title(grid, 1));
        assertEquals(50, thumbnailWidth(grid, 0));
        assertEquals(30, thumbnailWidth(grid, 1));
    }

    /**
     * The widths identify the images: a.png is 40, b.png 30 and c.png 50. c.png was uploaded last,
     * so it leads the Trip grid.
     */
    @Test
    public void albumShowsItsPhotosAndAPhotoOpensAndSwipesToTheNext() throws Exception {
        Activity album = openTripAlbum();
        assertEquals(PhotoAlbumActivity.class, album.getClass());
        assertEquals("Trip", ((PhotoAlbumActivity) album).getSupportActionBar().getTitle());
        GridView photos = (GridView) album.findViewById(R.id.photo_grid);
        waitFor(() -> photos.getChildCount() == 2 && thumbnailWidth(photos, 0) == 50
                && thumbnailWidth(photos, 1) == 40);
        // Newest first: c.png (50 wide), then a.png (40 wide).
        assertEquals(50, thumbnailWidth(photos, 0));
        assertEquals(40, thumbnailWidth(photos, 1));

        // Tapping position 0 opens the viewer on c.png. swipeLeft and then drawFrames turn the
        // page and let the pager settle, so the title changes to a.png.
        shadowOf(photos).performItemClick(0);
        ViewPhotoActivity viewer = (ViewPhotoActivity) AppRunner.next(album, 10000);
        View pager = viewer.findViewById(R.id.view_photo_viewpager);
        waitFor(() -> "c.png".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));

        swipeLeft(pager);
        drawFrames(pager.getRootView());
        waitFor(() -> "a.png".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
        assertEquals("a.png", String.valueOf(viewer.getSupportActionBar().getTitle()));
        // The photo on screen is recorded as recently viewed, as a photo.
        FileMetaData recent = null;
        // The loop keeps the last LorladorUpdateRecentService start, which is the one for the
        // photo swiped to. The checks then require it to be a.png with mFileType 1001.
        for (Intent started : shadowOf(StubServerRule.app()).getAllStartedServices()) {
            if (LorladorUpdateRecentService.class.getName().equals(started.getComponent().getClassName())) {
                recent = started.getParcelableExtra("file_metadata");
            }
        }
        assertNotNull(recent);
        assertEquals("a.png", recent.mName);
        assertEquals(1001, recent.mFileType);
    }

    /**
     * After paging forward to a.png, every recent-view start must carry last_known_position 0 for
     * c.png and 1 for a.png. The star is then turned on and off on a.png, and paging back to c.png
     * and forward again must leave it off on both photos.
     */
    @Test
    public void photoTurnedToWithTheKeysKeepsItsPlaceAndItsUnfavouriting() throws Exception {
        Activity album = openTripAlbum();
        GridView photos = (GridView) album.findViewById(R.id.photo_grid);
        waitFor(() -> photos.getChildCount() == 2);
        shadowOf(photos).performItemClick(0);
        ViewPhotoActivity viewer = (ViewPhotoActivity) AppRunner.next(album, 10000);
        View pager = viewer.findViewById(R.id.view_photo_viewpager);
        waitFor(() -> "c.png".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
        turnTo(viewer, pager, true, "a.png");
        // Each photo on screen is recorded as recently viewed under its own place: c.png first.
        for (Intent started : shadowOf(StubServerRule.app()).getAllStartedServices()) {
            FileMetaData photo = started.getParcelableExtra("file_metadata");
            if (LorladorUpdateRecentService.class.getName().equals(started.getComponent().getClassName())) {
                // -1 is the default returned when the extra is missing, so a start with no
                // position fails here.
                assertEquals(photo.mName, "c.png".equals(photo.mName) ? 0 : 1,
                        started.getLongExtra("last_known_position", -1));
            }
        }

        // Two clicks on the same menu item toggle the star. Each waitFor carries a message that
        // tells which of the two states never came.
        shadowOf(viewer).clickMenuItem(R.id.menu_favorite);
        waitFor(() -> starOn(viewer), "the star on");
        shadowOf(viewer).clickMenuItem(R.id.menu_favorite);
        waitFor(() -> !starOn(viewer), "the star off");

        turnTo(viewer, pager, false, "c.png");
        assertFalse(starOn(viewer));
        turnTo(viewer, pager, true, "a.png");
        assertFalse(starOn(viewer));
    }

    /**
     * beach.mp4 must be listed before clip.mp4 even though it was uploaded after it. Its different
     * bytes keep the two files distinct on the server.
     */
    @Test
    public void videosListShowsTheVideosAndOneStreamsFromTheServer() throws Exception {
        mServer.upload(DRIVE, "clip.mp4", CLIP);
        mServer.upload(DRIVE, "beach.mp4", new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        Activity player = openVideo(List.of("beach.mp4", "clip.mp4"), "clip.mp4", null);

        VideoView video = (VideoView) player.findViewById(R.id.video_playback_video_view);
        ShadowVideoView shadow = shadowOf(video);
        waitFor(() -> shadow.getVideoPath() != null);
        String url = shadow.getVideoPath();
        assertNotNull(url);
        // The path must point at the stub server's download endpoint and serve exactly CLIP, so
        // the player streams from the server rather than from a local file.
        assertTrue(url, url.startsWith(mServer.server().getUrl() + "/files/download/"));
        assertArrayEquals(CLIP, download(url));
        // Playback starts once the player has prepared the stream.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    /**
     * The file also exists in the device's movies folder, but with no local player the activity
     * shows NoLocalVideoPlayerErrorFragment and sets no video path. The path is set only after the
     * positive button, and then it points at the server stream.
     */
    @Test
    public void localCopyWithoutPlayerOffersTheStream() throws Exception {
        Activity player = openLocalCopy();

        AlertDialog dialog = dialog(player, NoLocalVideoPlayerErrorFragment.class);
        VideoView video = (VideoView) player.findViewById(R.id.video_playback_video_view);
        assertNull(shadowOf(video).getVideoPath());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(video).getVideoPath().startsWith(mServer.server().getUrl() + "/files/download/"));
    }

    /**
     * Saves the player's state while the offer is showing and builds a new activity from the same
     * intent and that bundle, as after the process has ended. The loop answers every showing
     * NoLocalVideoPlayerErrorFragment, so the check does not depend on how many instances the
     * restore leaves on screen.
     */
    @Test
    public void playerRecreatedAfterTheProcessEndedStillOffersTheStream() throws Exception {
        Activity player = openLocalCopy();
        dialog(player, NoLocalVideoPlayerErrorFragment.class);

        // The system ends the process in the background and later re-creates the player from its
        // saved state.
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(player, saved);
        Activity restored = Robolectric.buildActivity(LorladorVideoPlayerActivity.class, player.getIntent())
                .setup(saved).get();

        // Stream is chosen on each offer shown.
        dialog(restored, NoLocalVideoPlayerErrorFragment.class);
        for (Fragment offer : ((FragmentActivity) restored).getSupportFragmentManager().getFragments()) {
            if (offer instanceof NoLocalVideoPlayerErrorFragment && ((DialogFragment) offer).getDialog() != null
                    && ((DialogFragment) offer).getDialog().isShowing()) {
                ((AlertDialog) ((DialogFragment) offer).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                        .performClick();
            }
        }
        idle();
        VideoView video = (VideoView) restored.findViewById(R.id.video_playback_video_view);
        assertTrue(shadowOf(video).getVideoPath().startsWith(mServer.server().getUrl() + "/files/download/"));
    }

    /**
     * clip.mp4 is deleted from the server after the list has loaded but before the tap. The error
     * dialog names the file through video_transcode_error, and its neutral button finishes the
     * player.
     */
    @Test
    public void videoGoneFromTheServerShowsTheStreamError() throws Exception {
        mServer.upload(DRIVE, "clip.mp4", CLIP);
        mServer.upload(DRIVE, "beach.mp4", CLIP);
        Activity player = openVideo(List.of("beach.mp4", "clip.mp4"), "clip.mp4",
                DRIVE + "clip.mp4");

        AlertDialog dialog = dialog(player, ErrorAlertDialogFragment.class);
        assertEquals("Video", shadowOf(dialog).getTitle().toString());
        assertEquals(player.getString(R.string.video_transcode_error, "clip.mp4"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(player.isFinishing());
    }

    /** Uploads the photos, opens the photo albums from the drawer and taps the first, the Trip album. */
    private Activity openTripAlbum() throws Exception {
        uploadPhotos();
        Activity albums = drawerTo(launchHome(), 2);
        GridView albumGrid = (GridView) albums.findViewById(R.id.photo_albums_browser_grid);
        // Waits for both album tiles before tapping, because row 0, Trip, exists only once the
        // albums have loaded.
        waitFor(() -> albumGrid.getChildCount() == 2);
        shadowOf(albumGrid).performItemClick(0);
        return AppRunner.next(albums, 10000);
    }

    /**
     * Trip gets a.png (40 wide) and c.png (50 wide); Home gets b.png (30 wide).
     */
    private void uploadPhotos() throws Exception {
        StubServerRule.api().createFolder("Trip", DRIVE, DRIVE);
        StubServerRule.api().createFolder("Home", DRIVE, DRIVE);
        mServer.upload(DRIVE + "Trip/", "a.png", image("png", 40, 30));
        mServer.upload(DRIVE + "Home/", "b.png", image("png", 30, 40));
        // This gap gives c.png a later change time than a.png and b.png, so Trip sorts first among
        // the albums and c.png sorts first in Trip. Without it the newest-first orders the tests
        // check could tie.
        Thread.sleep(20);
        mServer.upload(DRIVE + "Trip/", "c.png", image("png", 50, 30));
    }

    /**
     * Opens the videos section from the app's start, checks that it lists the given names, and taps
     * the named video, after deleting the file at deletePath on the server if one is given.
     */
    private Activity openVideo(List<String> listed, String name, String deletePath)
            throws Exception {
        // The device's media store, which the player asks for a local copy; it holds nothing.
        shadowOf(StubServerRule.app().getContentResolver()).setCursor(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
                    @Override
                    public int getCount() {
                        return 0;
                    }
                });
        // Drawer row 4 opens the videos browser.
        Activity videos = drawerTo(launchHome(), 4);
        assertEquals(VideosBrowserActivity.class, videos.getClass());
        GridView grid = (GridView) videos.findViewById(R.id.video_grid);
        // titles reads the grid's laid-out children, so this waits until exactly the listed names
        // are on screen in that order.
        waitFor(() -> titles(grid).equals(listed));
        assertEquals(listed, titles(grid));
        // Deleting only after the grid has loaded keeps the name listed while its file is gone;
        // this is how videoGoneFromTheServerShowsTheStreamError reaches the error.
        if (deletePath != null) {
            FileMetaData gone = new FileMetaData();
            gone.mPath = deletePath;
            StubServerRule.api().delete(gone);
        }
        // The tap goes to the name's position in listed, which matches the grid because the wait
        // above proved the two lists equal.
        shadowOf(grid).performItemClick(listed.indexOf(name));
        Activity player = AppRunner.next(videos, 10000);
        assertEquals(LorladorVideoPlayerActivity.class, player.getClass());
        return player;
    }

    /** Opens a video that also lies in the device's movies folder, with no local player for it. */
    private Activity openLocalCopy() throws Exception {
        // The same bytes go to the server and to the public movies folder, so the video has a
        // local copy. mkdirs creates the folder in case it does not exist yet.
        mServer.upload(DRIVE, "clip.mp4", CLIP);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        Files.write(new File(movies, "clip.mp4").toPath(), CLIP);
        return openVideo(List.of("clip.mp4"), "clip.mp4", null);
    }

    /** Waits for the player to show a dialog fragment of the given class, and returns its dialog. */
    private static AlertDialog dialog(Activity player, Class<? extends DialogFragment> type)
            throws Exception {
        // A one-slot array lets the lambda store the fragment it finds, since a lambda can capture
        // only effectively final locals. If several fragments match, the last one in the manager's
        // list wins.
        DialogFragment[] shown = new DialogFragment[1];
        waitFor(() -> {
            // This support library's list is null until the activity's first fragment is added.
            List<Fragment> fragments = ((FragmentActivity) player).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments == null ? List.<Fragment>of() : fragments) {
                if (type.isInstance(fragment)) {
                    shown[0] = (DialogFragment) fragment;
                }
            }
            return shown[0] != null;
        });
        assertNotNull(type.getSimpleName() + " not shown", shown[0]);
        // The cast to AlertDialog gives callers access to the dialog's buttons. A fragment that is
        // still added but whose dialog has been dismissed fails the isShowing check.
        AlertDialog dialog = (AlertDialog) shown[0].getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Reads a laid-out child, so position counts only the rows currently attached to the grid.
     */
    private static String title(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.grid_photo_item_title))
                .getText().toString();
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<String>();
        for (int position = 0; position < grid.getChildCount(); position++) {
            titles.add(title(grid, position));
        }
        return titles;
    }

    /**
     * Returns -1 while the image has no bitmap drawable, so waits that compare against a real
     * width keep going until the thumbnail has loaded.
     */
    private static int thumbnailWidth(GridView grid, int position) {
        ImageView image = (ImageView) grid.getChildAt(position).findViewById(R.id.grid_photo_item_image);
        return image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    /**
     * Turns the viewer's page with the D-pad to the next (or previous) photo, named name, and lets
     * the page settle and the menu redraw.
     */
    private static void turnTo(ViewPhotoActivity viewer, View pager, boolean next, String name) throws Exception {
        // Right turns forward and left turns back. The key goes straight to the pager, and
        // drawFrames advances the clock so the page animation finishes before the title is
        // checked.
        pager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                next ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT));
        drawFrames(pager.getRootView());
        waitFor(() -> name.equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
        idle();
    }

    /** Whether the viewer's favourite star is lit. */
    private static boolean starOn(Activity viewer) {
        // The star is a menu action view, found through the decor view. Its state is read from the
        // resource that its left compound drawable was created from.
        TextView star = viewer.getWindow().getDecorView().findViewById(R.id.menu_favorite);
        return shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.rate_star_med_on;
    }

    /** A finger dragged from right to left across the view, as a user turns a page. */
    private static void swipeLeft(View view) {
        // All the events share one down time; the moves are 10 ms apart, and the up comes 110 ms
        // after the down.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // The drag starts at 90% of the width and moves 8% per step for ten steps, ending at 10%.
        // For a 1000 px view, x goes 900, 820, and so on down to 100, a drag of 800 px.
        float x = view.getWidth() * 0.9f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            x -= view.getWidth() * 0.08f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the view for a second of frames, as the screen does while a page settles. */
    private static void drawFrames(View view) {
        // The canvas matches the view's size, so each draw covers the whole view. Sixty 16 ms
        // steps make about 960 ms; each step advances the main looper before drawing, so scheduled
        // animation work runs and each drawn frame reflects it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.draw(canvas);
        }
    }
}
