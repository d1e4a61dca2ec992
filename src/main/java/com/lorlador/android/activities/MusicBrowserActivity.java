/*
 * Presents music in three ViewPager pages of BaseMusicFragment under a tab strip, opening on page
 * 1. Each onResume registers two receivers and starts a network refresh made of two requests,
 * albums and the "music" list; MusicRefreshReceiver counts their finish broadcasts and stops the
 * pull-to-refresh spinner after both have arrived, reloading the visible page on every broadcast
 * it receives. FileModificationReceiver reloads the visible page after a delete succeeds or after
 * files are favorited. mCurrentPage, kept up to date by the page change listener, decides which
 * page those reloads target, and onPause unregisters both receivers and ends the current refresh
 * round.
 */
package com.lorlador.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.fragments.BaseMusicFragment;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class MusicBrowserActivity extends NDSherlockFragmentActivity {
    private final static String TAG = MusicBrowserActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private PagerTabStrip mTabStrip;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    private MusicBrowserPagerAdapter mPagerAdapter;
    private ActionBar mActionBar;
    private MusicRefreshReceiver mMusicRefreshReceiver;
    private IntentFilter mFilter;
    private FileModificationReceiver mFileModificationReceiver;
    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;

    /**
     * Index into the three pages (0 to 2); onCreate moves the pager to it at the end.
     */
    private int mCurrentPage = 1;
    /**
     * Set true when networkRefresh starts a round and false when the round finishes or is reset;
     * read from outside through stillRefreshing.
     */
    private AtomicBoolean mStillRefreshing = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_browser_screen);
        createNavigationDrawer(3);

        mActionBar = getSupportActionBar();

        mViewPager = (ViewPager) findViewById(R.id.music_browser_viewpager);
        mTabStrip = (PagerTabStrip) findViewById(R.id.music_browser_pager_tab_strip);
        mTabStrip.setTabIndicatorColor(getResources().getColor(R.color.lorlador_green));
        mTabStrip.setTextColor(getResources().getColor(R.color.lorlador_green));

        mPagerAdapter = new MusicBrowserPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // mPageChangeListener is a field initializer, which runs when the object is constructed
        // and so before onCreate, so it is already non-null here.
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.action_bar_title_music);
        mActionBar.setLogo(R.drawable.white_house);

        mPullToRefreshAttacher = new PullToRefreshAttacher(this);

        mMusicRefreshReceiver = new MusicRefreshReceiver();
        mFilter = new IntentFilter();
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_PROGRESS");
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH");
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_MUSIC_PROGRESS");
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH");

        // Two matches the two requests networkRefresh issues: ALBUMS_FINISH raises the count to 1
        // and the spinner keeps going, then MUSIC_FINISH raises it to 2, the round resets and the
        // spinner stops.
        mMusicRefreshReceiver.setRefreshFinishCount(2);

        mFileModificationReceiver = new FileModificationReceiver();
        mFileDeleteListener =
                new FileModificationReceiver.OnFileDeleteListener() {
                    @Override
                    public void onFileDeletedSuccess() {
                        // Reloads whichever page was last selected, not the page where the delete
                        // happened.
                        getFragmentByPosition(mCurrentPage).reload();
                    }

                    @Override
                    public void onFileDeletedFailed() {

                    }
                };

        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                getFragmentByPosition(mCurrentPage).reload();
            }
        };

        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);

        mViewPager.setCurrentItem(mCurrentPage);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Turning the spinner on here also makes the networkRefresh call below skip its requests,
        // because that method only runs when the attacher is not already refreshing.
        if (getSupportLoaderManager().hasRunningLoaders())
            mPullToRefreshAttacher.setRefreshing(true);
        // Each registration here is paired with an unregistration in onPause, so both receivers
        // only react while the activity is in the foreground.
        registerReceiver(mMusicRefreshReceiver, mFilter);
        registerReceiver(mFileModificationReceiver, mFileModificationReceiver.getIntentFilter());

        networkRefresh(false);
    }

    @Override
    public void onBackPressed() {
        // The tag is rebuilt with makeFragmentName, the name FragmentPagerAdapter gives the page
        // fragments it adds.
        int currentPosition = mViewPager.getCurrentItem();
        BaseMusicFragment fragment = (BaseMusicFragment) getSupportFragmentManager()
                .findFragmentByTag(makeFragmentName(R.id.music_browser_viewpager, currentPosition));

        // The visible fragment gets the first chance at the back press; only when it returns false
        // does the activity's default back handling run.
        if (fragment.onBackPressed()) {
            // it was handled by the fragment.
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mMusicRefreshReceiver);
        unregisterReceiver(mFileModificationReceiver);
        // Finish broadcasts sent while paused are missed, so the round ends here and onResume
        // starts a new one.
        mMusicRefreshReceiver.resetRefreshFinishCount();
        // With the spinner off, the networkRefresh call in the next onResume passes its
        // isRefreshing check and starts a fresh round.
        mPullToRefreshAttacher.setRefreshing(false);
    }

    private class MusicBrowserPagerAdapter extends FragmentPagerAdapter {
        /**
         * Indexed directly by page position, so the array needs at least as many entries as
         * getCount returns.
         */
        private String[] mTitles = getResources().getStringArray(R.array.music_browser_titles);

        public MusicBrowserPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public BaseMusicFragment getItem(int position) {
            // The adapter calls this only when no fragment with that page's generated tag exists
            // yet.
            return BaseMusicFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    public static String makeFragmentName(int viewId, int index) {
        // Matches FragmentPagerAdapter's default naming, where the item id equals the position,
        // e.g. "android:switcher:" + pager id + ":1" for page 1.
        return "android:switcher:" + viewId + ":" + index;
    }

    public BaseMusicFragment getFragmentByPosition(int position) {
        // Returns null when the pager has not created that page yet.
        return (BaseMusicFragment) getSupportFragmentManager().findFragmentByTag(
                makeFragmentName(R.id.music_browser_viewpager, position));
    }

    /**
     * Both requests receive the same ignoreCache flag, and each ends with its own finish broadcast
     * that MusicRefreshReceiver counts toward the two needed.
     */
    public void networkRefresh(boolean ignoreCache) {
        //if we are pull to refreshing, we should not call it again.
        if (!mPullToRefreshAttacher.isRefreshing()) {
            mStillRefreshing.set(true);
            mPullToRefreshAttacher.setRefreshing(true);
            ContentRequestUtil.getInstance(this,
                    ((LorladorApplication) getApplication()).getLorladorAPI()).getMusicAlbums(
                    ignoreCache);
            ContentRequestUtil.getInstance(this,
                    ((LorladorApplication) getApplication()).getLorladorAPI()).getList(
                    ignoreCache, "music", null, null);
        }
    }

    public boolean stillRefreshing() {
        return mStillRefreshing.get();
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }

    private class MusicRefreshReceiver extends BroadcastReceiver {
        private int mRefreshFinishCount = 0;
        private int mCurrentRefreshCount = 0;

        public MusicRefreshReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Progress actions are not counted but still fall through to the reload below, so the
            // visible page also reloads on every progress broadcast.
            if (action.equals("com.lorlador.android.services.ACTION_REFRESH_MUSIC_ALBUMS_FINISH")
                    || action.equals("com.lorlador.android.services.ACTION_REFRESH_MUSIC_FINISH")) {
                mCurrentRefreshCount++;
                // With the count reset in resetRefreshFinishCount and onPause, this fires once per
                // round, when the second finish arrives.
                if (mCurrentRefreshCount >= mRefreshFinishCount) {
                    // we finished refreshing we can turn off the ptr spinner
                    LogUtil.d("PullToRefresh", "ok we can reset the count now");
                    resetRefreshFinishCount();
                    mPullToRefreshAttacher.setRefreshing(false);
                }
            }

            BaseMusicFragment fragment = getFragmentByPosition(mCurrentPage);
            if (fragment != null) {
                fragment.reload();
            }
        }

        public void setRefreshFinishCount(int refreshFinishCount) {
            this.mRefreshFinishCount = refreshFinishCount;
        }

        /**
         * Clears the counter and the refreshing flag; the callers switch the spinner off
         * themselves.
         */
        public void resetRefreshFinishCount() {
            mCurrentRefreshCount = 0;
            mStillRefreshing.set(false);
        }
    }

    private ViewPager.SimpleOnPageChangeListener mPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // mCurrentPage is updated first, so broadcasts that arrive later reload the
                    // page now on screen.
                    mCurrentPage = position;

                    BaseMusicFragment fragment = getFragmentByPosition(position);
                    if (fragment != null) {
                        // Attaches the shared pull-to-refresh attacher to the newly visible
                        // fragment so the pull gesture works on that page, then reloads its
                        // content.
                        fragment.attachPullToRefreshAttacher();
                        fragment.reload();
                    }
                }
            };
}
