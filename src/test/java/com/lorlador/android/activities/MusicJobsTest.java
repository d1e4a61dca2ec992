/*
 * Drives the music section end to end under Robolectric against the stub server. putMusicOnServer
 * signs up and lays out two artist folders holding three tracks, and each test reaches the music
 * browser from the home screen through the drawer via openMusic before checking the lists, a
 * refresh, the album view or playback. Playback tests must call streamUrl for every track they
 * expect to hear before the player starts, so the media player shadow knows each URL as a 60 s
 * track. They must also call playerService before the player activity binds, so the bind reaches
 * the service instance the test observes. mTrackCount is state shared with openMusic's wait, so a
 * test that uploads more tracks must raise it before opening the browser.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.download;
import static com.lorlador.android.AppRunner.drawerTo;
import static com.lorlador.android.AppRunner.pull;
import static com.lorlador.android.AppRunner.text;
import static com.lorlador.android.AppRunner.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.MusicPlayList;
import com.lorlador.android.media.MediaPlayerActivity;
import com.lorlador.android.media.MediaPlayerService;
import com.lorlador.android.media.StatefulMediaPlayer;
import com.lorlador.android.utils.RequestCacheUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The music jobs from the app's start: a signed-in account with music in Artist/Album folders on
 * the stub server opens the music section through the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    /**
     * Root of the account's drive on the stub server; folder and file paths are built by plain
     * concatenation onto it, so each folder path here ends in a slash.
     */
    private static final String DRIVE = "/Lorlador Infinite Drive/";

    /**
     * Album folder First under artist Ada, holding one.mp3 and two.mp3; it is row 0 of the albums
     * list, so openFirstAlbum and playFirstAlbum always land here.
     */
    private static final String FIRST = DRIVE + "Ada/First/";

    /**
     * A fresh stub server for each test; the sign-up and uploads in putMusicOnServer go to it.
     */
    @Rule
    public StubServerRule mServer = new StubServerRule();

    /** The tracks the music browser lists once loaded. */
    private int mTrackCount = 3;

    /**
     * Runs before every test, so each starts from the same three tracks: one.mp3 and two.mp3 in
     * Ada/First, three.mp3 in Bo/Second. Each parent folder is created before its child because
     * createFolder names the parent path, and the distinct byte contents let
     * tappingATrackStreamsIt compare a download with what was uploaded.
     */
    @Before
    public void putMusicOnServer() throws Exception {
        mServer.signUp("ada@example.com", "secret1");
        LorladorRESTApi api = StubServerRule.api();
        api.createFolder("Ada", DRIVE, DRIVE);
        api.createFolder("First", DRIVE + "Ada/", DRIVE + "Ada/");
        api.createFolder("Bo", DRIVE, DRIVE);
        api.createFolder("Second", DRIVE + "Bo/", DRIVE + "Bo/");
        mServer.upload(FIRST, "one.mp3", new byte[] {1, 1, 1});
        mServer.upload(FIRST, "two.mp3", new byte[] {2, 2, 2});
        mServer.upload(DRIVE + "Bo/Second/", "three.mp3", new byte[] {3, 3, 3});
    }

    /**
     * Artists and albums come out in name order, and the tracks list mixes both albums sorted by
     * file name, which is why three.mp3 sits between one.mp3 and two.mp3.
     */
    @Test
    public void musicBrowserListsArtistsAlbumsAndTracks() throws Exception {
        MusicBrowserActivity music = openMusic();

        assertEquals(Arrays.asList("Ada", "Bo"), texts(list(music, R.id.music_browser_artists_list)));
        assertEquals(Arrays.asList("First", "Second"), texts(list(music, R.id.music_albums_list)));
        assertEquals(Arrays.asList("one.mp3", "three.mp3", "two.mp3"),
                texts(list(music, R.id.music_tracks_list)));
    }

    /**
     * three.mp3 is deleted only after the browser has loaded, so the list still shows it until the
     * pull; the wait passes only once the refresh has fetched the server's new listing.
     */
    @Test
    public void pullToRefreshDropsATrackDeletedOnTheServer() throws Exception {
        MusicBrowserActivity music = openMusic();
        FileMetaData gone = new FileMetaData();
        gone.mPath = DRIVE + "Bo/Second/three.mp3";
        StubServerRule.api().delete(gone);

        ((ViewPager) music.findViewById(R.id.music_browser_viewpager)).setCurrentItem(2);
        // The list is taken after the pager has moved to page 2, and the pull is made there, so
        // the gesture acts on the tracks list the test then reads.
        final ListView tracks = list(music, R.id.music_tracks_list);
        pull(tracks);
        waitFor(() -> texts(tracks).equals(Arrays.asList("one.mp3", "two.mp3")));
    }

    /**
     * The album screen takes its name and artist from the tapped row, Ada/First, and lists only
     * that folder's tracks, so three.mp3 from Bo/Second must not appear.
     */
    @Test
    public void albumOpensWithItsTracks() throws Exception {
        MusicAlbumViewActivity album = openFirstAlbum(openMusic());

        assertEquals("First", text(album, R.id.music_album_name));
        assertEquals("Ada", text(album, R.id.music_album_artist));
        final ListView tracks = list(album, R.id.music_album_list);
        waitFor(() -> texts(tracks).equals(Arrays.asList("one.mp3", "two.mp3")));
    }

    /**
     * Row 1 of the sorted track list is three.mp3 (one, three, two). The download first proves
     * that the URL serves the uploaded bytes; that same URL is then the data source the player
     * must reach. playerService runs before the tap so the player's bind lands on the service this
     * test watches.
     */
    @Test
    public void tappingATrackStreamsIt() throws Exception {
        String three = streamUrl(DRIVE + "Bo/Second/", "three.mp3");
        assertArrayEquals(new byte[] {3, 3, 3}, download(three));
        MediaPlayerService service = playerService();

        MusicBrowserActivity music = openMusic();
        ListView tracks = list(music, R.id.music_tracks_list);
        tracks.performItemClick(tracks.getAdapter().getView(1, null, tracks), 1, 1);
        // The cast fails if the tap opened anything other than the player.
        final MediaPlayerActivity player = (MediaPlayerActivity) AppRunner.next(music, 30000);

        waitForPlaying(service, three);
        waitFor(() -> "three.mp3".equals(text(player, R.id.music_player_title)));
    }

    /**
     * Play on the album starts from its first track, one.mp3. Next must switch the shadow's data
     * source to two.mp3, and the title must follow.
     */
    @Test
    public void playingAnAlbumStreamsItsTracksAndNextMovesOn() throws Exception {
        String one = streamUrl(FIRST, "one.mp3");
        String two = streamUrl(FIRST, "two.mp3");
        MediaPlayerService service = playerService();

        final MediaPlayerActivity player = playFirstAlbum();
        waitForPlaying(service, one);
        waitFor(() -> "one.mp3".equals(text(player, R.id.music_player_title)));

        player.findViewById(R.id.music_player_next).performClick();
        waitForPlaying(service, two);
        waitFor(() -> "two.mp3".equals(text(player, R.id.music_player_title)));
    }

    /**
     * Each playToTheEnd runs the main looper past the 60 s length that streamUrl registered, so
     * the playing track completes. one.mp3 gives way to two.mp3, and with repeat-all on, the end
     * of two.mp3 wraps back to one.mp3 instead of stopping.
     */
    @Test
    public void repeatAllPlaysTheAlbumAgainAfterItsLastTrack() throws Exception {
        String one = streamUrl(FIRST, "one.mp3");
        String two = streamUrl(FIRST, "two.mp3");
        MediaPlayerService service = playerService();
        MediaPlayerActivity player = playFirstAlbum();
        waitForPlaying(service, one);

        View repeat = player.findViewById(R.id.music_player_repeat);
        repeat.performClick();
        // One click from the default state lands on repeat-all. This is checked through the
        // drawable resource the button background was created from.
        assertEquals(R.drawable.ic_mp_repeat_all_btn, shadowOf(repeat.getBackground()).getCreatedFromResId());
        playToTheEnd();
        waitForPlaying(service, two);
        playToTheEnd();
        waitForPlaying(service, one);
    }

    /**
     * addException makes the shadow throw IOException when three.mp3 is set as the data source.
     * The wait passes only when the player is back to EMPTY and the loading dialog is no longer
     * showing.
     */
    @Test
    public void aTrackThatCannotBeStreamedEndsTheLoadingDialog() throws Exception {
        String three = streamUrl(DRIVE + "Bo/Second/", "three.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(three), new IOException("Unsupported stream"));
        final MediaPlayerService service = playerService();

        MusicBrowserActivity music = openMusic();
        ListView tracks = list(music, R.id.music_tracks_list);
        tracks.performItemClick(tracks.getAdapter().getView(1, null, tracks), 1, 1);
        MediaPlayerActivity player = (MediaPlayerActivity) AppRunner.next(music, 30000);
        // Looks up the private field by name, so renaming mProgressDialog in MediaPlayerActivity
        // breaks this test with NoSuchFieldException.
        Field field = MediaPlayerActivity.class.getDeclaredField("mProgressDialog");
        field.setAccessible(true);
        final Dialog loading = (Dialog) field.get(player);

        // Once the track has failed to load, the player is reset and the dialog is gone.
        waitFor(() -> service.getMediaPlayer().getState() == StatefulMediaPlayer.MPStates.EMPTY
                && !loading.isShowing());
    }

    /**
     * Drawer row 3 is the music entry, as in openMusic. The pause happens inside the lock, so both
     * finish broadcasts arrive while the browser is paused, and resume must then clear its refresh
     * state.
     */
    @Test
    public void leavingTheMusicBrowserDuringItsRefreshRefreshesOnReturn() throws Exception {
        Activity home = AppRunner.launchHome();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        ActivityController<? extends Activity> controller;
        // While this holds RequestCacheUtil's lock, the two requests cannot finish: they end only
        // after the user has left the screen.
        synchronized (RequestCacheUtil.class) {
            controller = AppRunner.nextController(home, 30000);
            controller.pause();
        }
        final MusicBrowserActivity music = (MusicBrowserActivity) controller.get();
        // sent scans every broadcast the application has sent so far, so this confirms that both
        // refreshes finished but not when they finished.
        waitFor(() -> sent("com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH")
                && sent("com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH"));

        controller.resume();
        // Both the activity's own flag and the pull-to-refresh attacher must be idle; either one
        // left on would keep the spinner showing after the return.
        waitFor(() -> !music.stillRefreshing() && !music.getPullToRefreshAttacher().isRefreshing());
    }

    /**
     * Adds three more tracks to Ada/First so shuffling has room to reorder, and raises mTrackCount
     * to 6 before openMusic, whose count wait would otherwise never pass. three.mp3 gets no URL
     * because it sits in the other album and never plays here.
     */
    @Test
    public void shuffleOnPlaysTheRestOfTheAlbumInTheShuffledOrder() throws Exception {
        for (String name : new String[] {"four.mp3", "five.mp3", "six.mp3"}) {
            mServer.upload(FIRST, name, new byte[] {4});
        }
        mTrackCount = 6;
        Map<String, String> urls = new HashMap<String, String>();
        for (String name : new String[] {"one.mp3", "two.mp3", "four.mp3", "five.mp3", "six.mp3"}) {
            urls.put(name, streamUrl(FIRST, name));
        }
        MediaPlayerService service = playerService();
        MediaPlayerActivity player = playFirstAlbum();
        // The playlist's private lists are read by reflection. queue is the play order before
        // shuffle, so the first two tracks are checked against it.
        MusicPlayList playList = service.getMediaPlayer().getPlayList();
        List<String> queue = names(playList, "mMusics");
        waitForPlaying(service, urls.get(queue.get(0)));
        player.findViewById(R.id.music_player_next).performClick();
        waitForPlaying(service, urls.get(queue.get(1)));

        View shuffle = player.findViewById(R.id.music_player_shuffle);
        shuffle.performClick();
        assertEquals(R.drawable.ic_mp_shuffle_on_btn, shadowOf(shuffle.getBackground()).getCreatedFromResId());
        // The playing track stays first; Next then follows the shuffled order, not the queue's.
        List<String> order = names(playList, "mShuffledMusics");
        // After one Next, queue.get(1) is playing. Shuffle must keep it at index 0, and each later
        // Next must play order.get(1), order.get(2) and so on until the shuffled list ends.
        assertEquals(queue.get(1), order.get(0));
        for (String name : order.subList(1, order.size())) {
            player.findViewById(R.id.music_player_next).performClick();
            waitForPlaying(service, urls.get(name));
        }
    }

    /**
     * The shadow keeps every broadcast the application sends, so once an action has been sent this
     * stays true for the rest of the test.
     */
    private static boolean sent(String action) {
        for (Intent broadcast : shadowOf(StubServerRule.app()).getBroadcastIntents()) {
            if (action.equals(broadcast.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** From the app's start to the music browser through the drawer, once its lists are loaded. */
    private MusicBrowserActivity openMusic() throws Exception {
        Activity home = AppRunner.launchHome();
        // Drawer row 3 opens the music browser.
        final MusicBrowserActivity music = (MusicBrowserActivity) drawerTo(home, 3);
        // The refresh reloads only the page in view, so each page is shown once it has finished, as
        // a user swipes to it; page 1 keeps all three pages alive.
        waitFor(() -> !music.stillRefreshing());
        ViewPager pager = (ViewPager) music.findViewById(R.id.music_browser_viewpager);
        for (int page : new int[] {0, 1, 2, 1}) {
            pager.setCurrentItem(page);
            // Each page change is followed by idle, so the work it posts runs before the next page
            // is chosen.
            AppRunner.idle();
        }
        // The counts come from putMusicOnServer: two artists, two albums, and mTrackCount tracks
        // across both albums.
        waitFor(() -> list(music, R.id.music_browser_artists_list).getCount() == 2
                && list(music, R.id.music_albums_list).getCount() == 2
                && list(music, R.id.music_tracks_list).getCount() == mTrackCount);
        return music;
    }

    /** Opens the first album from the app's start, taps its Play button and returns the player. */
    private MediaPlayerActivity playFirstAlbum() throws Exception {
        MusicAlbumViewActivity album = openFirstAlbum(openMusic());
        album.findViewById(R.id.music_album_play).performClick();
        return (MediaPlayerActivity) AppRunner.next(album, 30000);
    }

    /** Lets the playing track run to its end. */
    private static void playToTheEnd() {
        // 61 s is just past the 60000 ms duration that streamUrl gives each track, so the shadow
        // reaches the end and completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    /** The track names of one of the playlist's lists, in their order. */
    @SuppressWarnings("unchecked")
    private static List<String> names(MusicPlayList playList, String field) throws Exception {
        // Reads a private field by name, so renaming mMusics or mShuffledMusics in MusicPlayList
        // fails here with NoSuchFieldException. The cast below requires the list to hold
        // FileMetaData elements.
        Field list = MusicPlayList.class.getDeclaredField(field);
        list.setAccessible(true);
        List<String> names = new ArrayList<String>();
        for (FileMetaData music : (List<FileMetaData>) list.get(playList)) {
            names.add(music.mName);
        }
        return names;
    }

    /**
     * Row 0 of the albums list is First under Ada, because albums sort by name.
     */
    private static MusicAlbumViewActivity openFirstAlbum(MusicBrowserActivity music) throws Exception {
        ListView albums = list(music, R.id.music_albums_list);
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        return (MusicAlbumViewActivity) AppRunner.next(music, 30000);
    }

    /**
     * The service the player binds to. Android creates it on the bind; under Robolectric it is
     * built here and handed to the bind.
     */
    private static MediaPlayerService playerService() {
        Application app = StubServerRule.app();
        // The service goes through create so that onBind returns a usable binder. That binder is
        // registered for the component, so a later bindService from the player connects to this
        // same instance.
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        return service;
    }

    /** The track's stream URL, made known to the media player shadow as a 60 s track. */
    private static String streamUrl(String albumPath, String name) throws Exception {
        // The URL is built from the signed-in access token and from the server's own metadata for
        // the track, so it matches what the app requests. Registering it with addMediaInfo before
        // playback gives the shadow a known 60000 ms length for it.
        String token = new ApplicationPreferences(StubServerRule.app()).getAccessToken();
        String url = LorladorRESTApi.fileUrlBuilderUtil(serverTrack(albumPath, name), token);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return url;
    }

    private static void waitForPlaying(MediaPlayerService service, final String url) throws Exception {
        // Passes only when the shadow is STARTED and its data source is this URL, so a player
        // still on the previous track, or only prepared, keeps the wait going.
        final ShadowMediaPlayer player = shadowOf(service.getMediaPlayer());
        waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED
                && DataSource.toDataSource(url).equals(player.getDataSource()));
    }

    /** The track as the server lists it. */
    private static FileMetaData serverTrack(String albumPath, String name) throws Exception {
        final List<FileMetaData> tracks = new ArrayList<FileMetaData>();
        // The loop below reads tracks as soon as getList returns, so the entries must have been
        // delivered to insertOrUpdate by then; the completion callback needs no work.
        StubServerRule.api().getList("/music", albumPath, new LorladorDatabase.LorladorDatabaseDataHelper() {
            public void insertOrUpdate(FileMetaData data) {
                tracks.add(data);
            }

            public void insertOrUpdateComplete() {
            }
        });
        for (FileMetaData track : tracks) {
            if (track.mName.equals(name)) {
                return track;
            }
        }
        // Throws instead of returning null when the name is missing, so a wrong album path fails
        // the test at once.
        throw new AssertionError(name + " is not on the server");
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The title of each row, as its adapter binds it. */
    private static List<String> texts(ListView list) {
        // Track rows, in both the browser and the album view, bind their title to
        // list_track_item_title; artist and album rows use list_artist_item_title.
        int titleId = list.getId() == R.id.music_tracks_list || list.getId() == R.id.music_album_list
                ? R.id.list_track_item_title : R.id.list_artist_item_title;
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built fresh from the adapter rather than read from attached children, so
            // every row counts even if the list has not laid it out.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(titleId)).getText().toString());
        }
        return texts;
    }
}
