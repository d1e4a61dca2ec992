/*
 * Drives the home screen's list_previews ListView with synthetic MotionEvents under Robolectric.
 * It idles the main looper past the long-press timeout wherever a press must count as long. Row 0
 * is a header, so titles reads categories from adapter position 1, and child 1 is Photos. The
 * tests check that a grip drag after a long press reorders rows and survives a relaunch, and that
 * a long press below the last row arms nothing. They also check that a SecretSwitch track, after a
 * cancelled touch, follows a drag upward and settles at its top.
 */
package com.lorlador.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen's category rows, a DragNDropListView: a long press on a row's drag grip lifts the
 * row, and where it is let go is where it stays, on this and every later launch. Each row's switch
 * under it picks recently added (bottom) or recently viewed (top) files.
 */
@RunWith(RobolectricTestRunner.class)
public class DragNDropListViewJobsTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void aCategoryRowDraggedByItsGripMovesThereAndStaysThere() throws Exception {
        server.signUp("ada@example.com", "secret12");
        ListView list = rows(AppRunner.launchHome());
        // This is the default order a new account sees on first launch.
        assertEquals(Arrays.asList("Photos", "Music", "Videos", "Documents", "Favorites"), titles(list));

        // Photos, held on its grip, is let go over the third row: the rows between shift up one.
        dragPhotosToThirdRow(list, true);

        List<String> moved = Arrays.asList("Music", "Videos", "Photos", "Documents", "Favorites");
        assertEquals(moved, titles(list));
        // A fresh launch shows the same order, so the move was kept beyond this adapter instance.
        assertEquals(moved, titles(rows(AppRunner.launchHome())));
    }

    @Test
    public void aLongPressBelowTheRowsLeavesTheNextDragAScroll() throws Exception {
        server.signUp("ada@example.com", "secret12");
        ListView list = rows(AppRunner.launchHome());
        // On a tall screen the rows end above the list's bottom; a long press there lifts nothing.
        AppRunner.layout(list, 4000);
        // The point is 100 pixels below the last child's bottom, so the press hits no row.
        float below = list.getChildAt(list.getChildCount() - 1).getBottom() + 100;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 240, below, 0));
        // Idles 50 ms past the long-press timeout so the press counts as long even though it lands
        // on no row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 240, below, 0));

        // Photos' grip, then dragged at once with no long press, stays where it was.
        dragPhotosToThirdRow(list, false);
        // If the press below the rows had left a drag armed, this plain drag would have moved
        // Photos to third.
        assertEquals(Arrays.asList("Photos", "Music", "Videos", "Documents", "Favorites"), titles(list));
    }

    @Test
    public void theRecentlyAddedSwitchGoesUpWhenDraggedToTheTopAfterACancelledTouch() throws Exception {
        server.signUp("ada@example.com", "secret12");
        ListView list = rows(AppRunner.launchHome());
        AppRunner.layout(list, 4000);
        // Child 1 is the Photos row, because child 0 is the header.
        SecretSwitch photos = (SecretSwitch) list.getChildAt(1).findViewById(R.id.secret_switch);
        // The track's children are used as follows: 0 and 1 are the two labels, and 2 is the
        // button whose top is checked at the end.
        ViewGroup track = (ViewGroup) photos.getChildAt(0);
        // Half the span of the two labels is how far the button rises from the bottom to the top.
        int half = (track.getChildAt(1).getBottom() - track.getChildAt(0).getTop()) / 2;

        // A touch that the system cancels, as when the list takes it over.
        long down = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 5, 0));
        // The cancel reuses the same down time and point, and the following DOWN must start
        // tracking afresh despite it.
        track.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_CANCEL, 60, 5, 0));

        // Then the button is dragged up to the top, a little further, and let go.
        down = SystemClock.uptimeMillis();
        // Twice half is the lower end of the labels' span when they begin at 0, where the button
        // rests at the bottom.
        int y = 2 * half;
        track.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, y, 0));
        // The first move rises exactly half, and the second goes 5 pixels past the top. The list
        // is laid out after each move so the button's new position is applied before the next
        // event.
        for (int to : new int[] { y - half, y - half - 5 }) {
            track.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 60, to, 0));
            AppRunner.layout(list, 4000);
        }
        track.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, y - half - 5, 0));
        AppRunner.layout(list, 4000);

        // After the drag, the switch reads false.
        assertFalse(photos.getCurrentSwitchSelection());
        // The button stops at the track's top edge, even though the finger went 5 pixels further.
        assertEquals(0, track.getChildAt(2).getTop());
    }

    /** Holds Photos' grip, long or not, and lets it go over the third row. */
    private static void dragPhotosToThirdRow(ListView list, boolean longPress) {
        View grip = list.getChildAt(1).findViewById(R.id.category_drag_icon);
        // Dispatching to the list takes list-relative coordinates, so the grip's centre is
        // converted into the list's space.
        float[] at = centre(grip, list);
        float x = at[0];
        float y = at[1];
        // This is the midpoint of child 3, which is the third category row because child 0 is the
        // header.
        float to = list.getChildAt(3).getTop() + list.getChildAt(3).getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Only a long press arms the drag; a plain drag would scroll the list.
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        }
        // The drag moves in five even steps and reaches `to` exactly at step 5: going from 150 to
        // 450, the moves land at 210, 270, 330, 390 and 450.
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y + (to - y) * step / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        // Lets work posted by the drop run before the caller reads titles.
        AppRunner.idle();
    }

    private static ListView rows(Activity home) {
        ListView list = (ListView) home.findViewById(R.id.list_previews);
        // Runs pending main-looper work so the list has its rows before callers read or touch
        // them.
        AppRunner.idle();
        return list;
    }

    /** The category titles of the rows below the list's header, in the order shown. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Starts at 1 to skip the header. getView with a null convertView builds a fresh row, so
        // titles follow the adapter's order whichever children are laid out.
        for (int row = 1; row < list.getAdapter().getCount(); row++) {
            titles.add(((TextView) list.getAdapter().getView(row, null, list)
                    .findViewById(R.id.category_title)).getText().toString());
        }
        return titles;
    }

    /** The centre of a view in the list's coordinates. */
    private static float[] centre(View view, View list) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The difference of the window positions is the view's offset in the list. For example, a
        // view at window (40, 300) in a list at (0, 200) with size 48 by 48 gives (64, 124).
        return new float[] { at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f };
    }
}
