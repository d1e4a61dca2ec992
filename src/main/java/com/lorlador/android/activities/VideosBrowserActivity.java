/*
 * Screen that hosts VideosBrowserFragment in the general fragment container, together with the
 * navigation drawer, an action bar with up navigation and the videos title, and a pull-to-refresh
 * attacher that other code reaches through getPullToRefreshAttacher.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.R;
import com.lorlador.android.fragments.VideosBrowserFragment;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class VideosBrowserActivity extends NDSherlockFragmentActivity {

    private static final String TAG = VideosBrowserActivity.class.getSimpleName();

    private FragmentManager mFragmentManager;
    private ActionBar mActionBar;
    private PullToRefreshAttacher mPullToRefreshAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_general_layout);

        createNavigationDrawer(4);
        mActionBar = getSupportActionBar();

        mFragmentManager = getSupportFragmentManager();
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the one tagged TAG, and adding again would stack a second copy.
        if (savedInstanceState == null) {

            VideosBrowserFragment videoBrowser = new VideosBrowserFragment();
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, videoBrowser, TAG);
            fragmentTransaction.commit();
        }

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.action_bar_title_videos);
        mActionBar.setLogo(R.drawable.white_house);

        // One attacher per activity instance, created on each onCreate and returned as is by the
        // getter.
        mPullToRefreshAttacher = new PullToRefreshAttacher(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here, so the menu is whatever the parent class builds.
        getSupportMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @return the mPullToRefreshAttacher
     */
    public PullToRefreshAttacher getPullToRefreshAttacher() {
        // Null until onCreate has run.
        return mPullToRefreshAttacher;
    }

}
