/*
 * Common type for the music pages, each of which loads its rows through a Cursor loader. A static
 * factory picks the page class from a position. The activity can ask a page to query the database
 * again, or to take over its pull-to-refresh spinner. A pull on any page asks MusicBrowserActivity
 * for a forced network refresh. The back-press hook defaults to not consuming, so only pages that
 * override it can intercept back.
 */
package com.lorlador.android.fragments;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.view.View;

import com.lorlador.android.activities.MusicBrowserActivity;

/**
 * Base of the three MusicBrowserActivity pages. The activity reloads the focused page when a music
 * refresh broadcast arrives, hands the pull-to-refresh spinner to the page it switches to, and
 * lets the page consume back first.
 */
public abstract class BaseMusicFragment extends BaseContextMenuFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = BaseMusicFragment.class.getSimpleName();

    /**
     * Page 0 lists artists, page 1 albums and page 2 tracks, the order of
     * R.array.music_browser_titles.
     */
    public static BaseMusicFragment newInstance(int position) {
        BaseMusicFragment fragment;
        // Any position other than 0 or 1, including negative or out-of-range values, yields the
        // tracks page. For example, 5 gives MusicTracksFragment.
        switch (position) {
        case 0:
            fragment = new MusicArtistsFragment();
            break;
        case 1:
            fragment = new MusicAlbumsFragment();
            break;
        default:
            fragment = new MusicTracksFragment();
            break;
        }
        return fragment;
    }

    /**
     * Queries the local database again.
     */
    public abstract void reload();

    /**
     * Makes this page's list the one the activity's PullToRefreshAttacher refreshes.
     */
    public abstract void attachPullToRefreshAttacher();

    /**
     * Returns true when the page consumed the back press. Pages without a pane to go back from
     * return false.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Pull-to-refresh on a page fetches the music list from the server again.
     */
    public void onRefreshStarted(View view) {
        ((MusicBrowserActivity) getSherlockActivity()).networkRefresh(true);
    }
}
