package com.lorlador.android.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
 * row, and where it is let go is where it stays, on this and every later launch.
 */
@RunWith(RobolectricTestRunner.class)
public class DragNDropListViewJobsTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void aCategoryRowDraggedByItsGripMovesThereAndStaysThere() throws Exception {
        server.signUp("ada@example.com", "secret12");
        ListView list = rows(AppRunner.launchHome());
        assertEquals(Arrays.asList("Photos", "Music", "Videos", "Documents", "Favorites"), titles(list));

        // Photos, held on its grip, is let go over the third row: the rows between shift up one.
        View grip = list.getChildAt(1).findViewById(R.id.category_drag_icon);
        float[] at = centre(grip, list);
        float x = at[0];
        float y = at[1];
        float to = list.getChildAt(3).getTop() + list.getChildAt(3).getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Only a long press arms the drag; a plain drag would scroll the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y + (to - y) * step / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        AppRunner.idle();

        List<String> moved = Arrays.asList("Music", "Videos", "Photos", "Documents", "Favorites");
        assertEquals(moved, titles(list));
        assertEquals(moved, titles(rows(AppRunner.launchHome())));
    }

    private static ListView rows(Activity home) {
        ListView list = (ListView) home.findViewById(R.id.list_previews);
        AppRunner.idle();
        return list;
    }

    /** The category titles of the rows below the list's header, in the order shown. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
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
        return new float[] { at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f };
    }
}
