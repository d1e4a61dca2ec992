/*
 * Exercises the signed-in home screen as a user reaches it after launch. It covers the recently
 * added file tiles and pull to refresh, each navigation drawer entry, the tour's swipeable pages
 * and the rating prompt. A fresh account is signed up before every test. Tiles are found by
 * walking the window's view tree for HorizontalListView children, each tagged with its Highlight.
 * Gestures are replayed as raw MotionEvents, with the main looper advanced frame by frame so
 * scrolling settles. Screens one activity starts are taken from the shadow's started-activity
 * queue and launched with AppRunner.start.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.idle;
import static com.lorlador.android.AppRunner.image;
import static com.lorlador.android.AppRunner.launchHome;
import static com.lorlador.android.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.fragments.dialogs.AppRaterDialog;
import com.lorlador.android.views.HorizontalListView;
import com.lorlador.android.views.SecretSwitch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in start: home screen with its recently added files, the navigation drawer, the tour and
 * the rating prompt, each reached from the launcher as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobsTest {

    private static final String DRIVE = "/Lorlador Infinite Drive/";

    @Rule
    public StubServerRule server = new StubServerRule();

    @Before
    public void signUp() throws Exception {
        server.signUp("ada@example.com", "secret12");
    }

    @Test
    public void homeShowsRecentlyAddedFilesAndPullRefreshesThem() throws Exception {
        // A 200 by 100 png; fitted to the 85 px tile width its height is 85 × 100 / 200 = 42.5,
        // shown as 43 below.
        server.upload(DRIVE, "beach.png", image("png", 200, 100));
        Activity home = launchHome();

        // The photo's tile shows the server's thumbnail, scaled to fit the 85 px tile.
        waitFor(() -> shownNames(home).contains("beach.png")
                && tileImage(home, "beach.png").getDrawable() != null
                && tileImage(home, "beach.png").getDrawable().getIntrinsicHeight() == 43);
        // sunset.jpg is uploaded after launch, so only the pull can bring its tile in.
        server.upload(DRIVE, "sunset.jpg", "jpeg".getBytes());
        // The returned progress bar must show as soon as the pull starts and hide once the refresh
        // has ended.
        ProgressBar progress = pull(home.findViewById(R.id.list_previews));
        assertTrue(progress.isShown());
        waitFor(() -> shownNames(home).contains("sunset.jpg") && !progress.isShown());
        // The refresh must keep the earlier file's tile as well as adding the new one.
        assertTrue(shownNames(home).contains("beach.png"));

        // With every row but the favourites turned to recently viewed, a pull asks the server nothing
        // and still ends.
        ListView previews = (ListView) home.findViewById(R.id.list_previews);
        // A tall layout makes every row, and so every row's switch, exist as a child.
        AppRunner.layout(previews, 2000);
        // Four rows carry a switch other than the one tagged 4, and each is turned.
        assertEquals(4, toRecentlyViewed(previews));
        // Even with nothing to fetch, the pull must show its progress bar and then hide it; a pull
        // that never ends fails this wait.
        pull(previews);
        assertTrue(progress.isShown());
        waitFor(() -> !progress.isShown(), "the pull's end");
    }

    @Test
    public void eachDrawerEntryOpensItsSection() throws Exception {
        Activity home = launchHome();
        shadowOf(home).getNextStartedActivity(); // the tour, opened for a new account
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        String[] titles = home.getResources().getStringArray(R.array.navigation_drawer_titles);
        // One drawer row per entry of navigation_drawer_titles.
        assertEquals(titles.length, drawer.getCount());

        Activity section = home;
        // Row 0 is the home screen itself, so the loop starts at 1, and every entry is chosen from
        // the home screen's drawer.
        for (int row = 1; row < titles.length; row++) {
            section = click(home, row);
            // The opened screen marks the same entry in its own drawer as its section.
            assertEquals(titles[row], row,
                    ((ListView) section.findViewById(R.id.left_drawer)).getCheckedItemPosition());
        }
        // Entry 0, chosen from the last section opened, must lead back to the home screen.
        assertEquals(HomeScreenActivity.class, click(section, 0).getClass());
    }

    @Test
    public void tourPagesSwipeWithTheIndicatorFollowing() throws Exception {
        // next returns the first screen the home screen started, which for a new account is the
        // tour.
        Activity tour = AppRunner.next(launchHome(), 10000);
        assertEquals(NewVersionTourActivity.class, tour.getClass());
        tour.findViewById(R.id.tour_right_button).performClick(); // from camera setup to the tour
        // idle lets the tour move on after the button's click before the pager is read.
        idle();

        ViewPager pager = (ViewPager) tour.findViewById(R.id.tour_viewpager);
        View indicator = tour.findViewById(R.id.tour_page_indicator);
        // Each left swipe moves one page, and the indicator must mark the same page as the pager.
        swipe(pager, -1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicatorPage(indicator));
        swipe(pager, -1);
        assertEquals(2, indicatorPage(indicator));
        // Page index 2 is the last, where the right button reads Finish.
        assertEquals("Finish", ((TextView) tour.findViewById(R.id.tour_right_button)).getText());
        // A right swipe goes back one page, to index 1.
        swipe(pager, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, indicatorPage(indicator));
    }

    @Test
    public void ratingPromptShowsOnTheFifthLaunchUntilNoThanks() throws Exception {
        // Launches 1 to 4 must show no prompt, the fifth must show it, and after No, thanks the
        // sixth must not.
        for (int launch = 1; launch < 5; launch++) {
            assertNull(rater(launchHome()));
        }
        AppRaterDialog rater = rater(launchHome());
        assertNotNull(rater);
        button(rater.getDialog().getWindow().getDecorView(), "No, thanks").performClick();
        idle();
        // Either a null dialog or one no longer showing counts as dismissed.
        assertFalse(rater.getDialog() != null && rater.getDialog().isShowing());
        assertNull(rater(launchHome()));
    }

    /** Chooses a drawer entry and starts the screen it opens. */
    private static Activity click(Activity from, int row) throws Exception {
        ListView drawer = (ListView) from.findViewById(R.id.left_drawer);
        // getChildAt needs the drawer row at that position to be laid out.
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        // The intent is taken off the queue, so later lookups on this activity do not see it
        // again.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("entry " + row + " opened nothing", started);
        return AppRunner.start(started);
    }

    private static AppRaterDialog rater(Activity home) {
        for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            // An AppRaterDialog in the fragment manager whose dialog is not showing is skipped.
            if (f instanceof AppRaterDialog && ((DialogFragment) f).getDialog().isShowing()) {
                return (AppRaterDialog) f;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a Button whose whole text matches; null when none does.
     */
    private static View button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Names of the files the home screen's category rows show. */
    private static List<String> shownNames(Activity home) {
        List<View> tiles = new ArrayList<View>();
        collect(home.getWindow().getDecorView(), tiles);
        List<String> names = new ArrayList<String>();
        for (View tile : tiles) {
            // Each tile's tag is expected to be its Highlight, whose name is what the tests
            // compare.
            names.add(((Highlight) tile.getTag()).mName);
        }
        return names;
    }

    private static ImageView tileImage(Activity home, String name) {
        List<View> tiles = new ArrayList<View>();
        collect(home.getWindow().getDecorView(), tiles);
        for (View tile : tiles) {
            if (name.equals(((Highlight) tile.getTag()).mName)) {
                return (ImageView) tile.findViewById(R.id.item_img_main);
            }
        }
        return null;
    }

    /** Collects the file tiles of the category rows. */
    private static void collect(View view, List<View> tiles) {
        // Tiles are the direct children of each HorizontalListView; the walk does not go inside
        // them.
        if (view instanceof HorizontalListView) {
            HorizontalListView row = (HorizontalListView) view;
            for (int i = 0; i < row.getChildCount(); i++) {
                tiles.add(row.getChildAt(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    /** Drags each row's switch, the favourites' aside, up to recently viewed; returns how many. */
    private static int toRecentlyViewed(View view) {
        int count = 0;
        if (view instanceof SecretSwitch) {
            // The switch's tag is unboxed as an Integer; the switch tagged 4 is neither dragged
            // nor counted.
            if ((Integer) view.getTag() != 4) {
                View knob = ((ViewGroup) view).getChildAt(0);
                long now = SystemClock.uptimeMillis();
                // A down at y 60, then an up at y 0 100 ms later on the knob, drags it 60 upward.
                knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
                knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 0, 0));
                count++;
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += toRecentlyViewed(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    /** Pulls the view to refresh; returns the progress bar. */
    private static ProgressBar pull(View view) {
        AppRunner.pull(view);
        // The progress bar is taken as the last child of the content view, so it must be the view
        // most recently added there.
        ViewGroup content = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
        return (ProgressBar) content.getChildAt(content.getChildCount() - 1);
    }

    /** Swipes across the pager: direction -1 drags to the left (next page), 1 to the right. */
    private static void swipe(View pager, int direction) {
        int width = pager.getWidth();
        // The finger starts at 90% of the width to go left, or at 10% to go right.
        float from = direction < 0 ? width * 0.9f : width * 0.1f;
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
        float x = from;
        for (int i = 1; i <= 8; i++) {
            // Eight moves of 10% each: going left the finger runs from 0.9 to 0.1 of the width, an
            // 80% drag, and going right from 0.1 to 0.9.
            x = from + direction * width * 0.1f * i;
            pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        // The up lands where the last move ended, 10 ms after the eighth move.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, x, 100, 0));
        // The pager settles while the screen draws: a second of frames.
        View root = pager.getRootView();
        // Drawing needs a bitmap the size of the root view, so the root must already be laid out
        // with a non-zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms, 960 ms in all, each advancing the main looper's clock and drawing,
        // so the pager's scroll settles.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** The page the underline indicator marks (it has no getter). */
    private static int indicatorPage(View indicator) throws Exception {
        // Reads the private field mCurrentPage by reflection; if the field is renamed, this throws
        // NoSuchFieldException.
        Field page = indicator.getClass().getDeclaredField("mCurrentPage");
        page.setAccessible(true);
        return page.getInt(indicator);
    }
}
