/*
 * Hosts the document browser screen: it sets up the navigation drawer and action bar and places a
 * DocumentBrowserFragment in the general fragment container. The fragment is added only on a fresh
 * start, because on recreation the fragment manager restores it. A PullToRefreshAttacher is
 * created for the activity and exposed through getPullToRefreshAttacher.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.R;
import com.lorlador.android.fragments.DocumentBrowserFragment;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Activity hosting the document browser fragment.
 */
public class DocumentBrowserActivity extends NDSherlockFragmentActivity {

    private static final String TAG = DocumentBrowserActivity.class
            .getSimpleName();

    // fragment used throughout the code
    private FragmentManager mFragmentManager;

    // To enable a action bar on this activity
    private ActionBar mActionBar;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout);

        // intializing the navigation drawer view
        createNavigationDrawer(5);

        mActionBar = getSupportActionBar();

        mFragmentManager = getSupportFragmentManager();

        // A null bundle means a fresh start. After recreation the framework restores the earlier
        // fragment, so adding it again would put a second browser in the container.
        if (savedInstanceState == null) {
            DocumentBrowserFragment documents = new DocumentBrowserFragment();
            FragmentTransaction fragmentTransaction = mFragmentManager
                    .beginTransaction();
            // TAG doubles as the fragment tag, so the fragment can later be found with
            // findFragmentByTag.
            fragmentTransaction.add(
                    R.id.general_fragment_container, documents, TAG);
            fragmentTransaction.commit();
        }

        // Show the Up button in the action bar.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.action_bar_title_documents);
        mActionBar.setLogo(R.drawable.white_house);
        // The attacher is built on every onCreate, including recreation, so the getter returns
        // non-null once onCreate has run.
        mPullToRefreshAttacher = new PullToRefreshAttacher(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        boolean returnValue = true;

        // The switch has only a default branch, so every item, including home/Up, goes to the
        // superclass, and its result is returned.
        switch (item.getItemId()) {
        default:
            returnValue = super.onOptionsItemSelected(item);
            break;
        }
        return returnValue;
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }
}
