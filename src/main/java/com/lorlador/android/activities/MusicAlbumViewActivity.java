/*
 * Shows a single album passed in as the parcelable "file_metadata" extra, hosting an album
 * fragment below an action bar with share and favorite items. Favorite state lives only in
 * mAlbum.mIsFavorite; setupFavoriteIcon derives the star from it, the favorite menu item calls the
 * service and then flips the flag, and updateFavorite lets other code push a new state once the
 * menu exists. A broadcast receiver registered in onCreate and unregistered in onDestroy refreshes
 * the album fragment whenever favorites are refreshed. Without the extra the activity finishes.
 */
package com.lorlador.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.fragments.MusicAlbumFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.services.LorladorFavoriteService;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class MusicAlbumViewActivity extends NDSherlockFragmentActivity {
    private final static String TAG = MusicAlbumViewActivity.class.getSimpleName();
    private Album mAlbum;
    private FragmentManager mFragmentManager;
    private ActionBar mActionBar;
    private Menu mMenu;
    /**
     * Created only when the album extra is present, so onDestroy unregisters only when it is
     * non-null.
     */
    private AlbumRefreshReceiver mRefreshReceiver;
    private IntentFilter mFilter;
    private PullToRefreshAttacher mPullToRefreshAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout);
        // Uses drawer position 3, the same entry MusicBrowserActivity passes.
        createNavigationDrawer(3);

        mActionBar = getSupportActionBar();
        mFragmentManager = getSupportFragmentManager();

        Intent intent = getIntent();
        if (intent.hasExtra("file_metadata")) {
            // Every menu handler and setupFavoriteIcon dereferences mAlbum, so the album is read
            // before anything else.
            mAlbum = intent.getParcelableExtra("file_metadata");

            if (savedInstanceState == null) {
                MusicAlbumFragment albumFragment = new MusicAlbumFragment();
                Bundle args = new Bundle();
                args.putParcelable("file_metadata", mAlbum);
                // Passing the album as fragment arguments lets the fragment recover it after
                // recreation, which is why the fragment is created only when savedInstanceState is
                // null.
                albumFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                // The fragment is tagged with TAG so AlbumRefreshReceiver can find it again.
                fragmentTransaction.add(R.id.general_fragment_container, albumFragment, TAG);
                fragmentTransaction.commit();
            }

            mRefreshReceiver = new AlbumRefreshReceiver();
            mFilter = new IntentFilter();
            mFilter.addAction("com.lorlador.android.ACTION_REFRESH_FAVORITES");
            // Registered for the whole lifetime up to onDestroy, not only while resumed, so
            // favorite broadcasts refresh the album even when this screen is in the background.
            registerReceiver(mRefreshReceiver, mFilter);

            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(mAlbum.mName);
            mActionBar.setLogo(R.drawable.white_house);
        } else {
            finish();
        }

        mPullToRefreshAttacher = new PullToRefreshAttacher(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so updateFavorite can reach the favorite item later; it stays null
        // until the menu has been created.
        mMenu = menu;
        getSupportMenuInflater().inflate(R.menu.share_favorite_menu, menu);

        // Set the state of the star
        MenuItem menuItem = menu.findItem(R.id.menu_favorite);
        setupFavoriteIcon(menuItem);

        return super.onCreateOptionsMenu(menu);
    }

    private void setupFavoriteIcon(MenuItem menuItem) {
        if (mAlbum.mIsFavorite) {
            menuItem.setIcon(R.drawable.rate_star_med_on);
        } else {
            menuItem.setIcon(R.drawable.rate_star_med_off);
        }
    }

    /**
     * Called from outside with a new favorite state; if the menu does not exist yet the call
     * returns without storing the state, so a later onCreateOptionsMenu draws the star from the
     * old flag.
     */
    public void updateFavorite(boolean isFavorited) {
        if (mMenu == null ) {
            return;
        }
        if (mAlbum == null) {
            return;
        }

        mAlbum.mIsFavorite = isFavorited;

        // set the favorite icon
        MenuItem item = mMenu.findItem(R.id.menu_favorite);
        setupFavoriteIcon(item);

        if (mAlbum.mIsFavorite) {
            item.setIcon(R.drawable.rate_star_med_on);
        } else {
            item.setIcon(R.drawable.rate_star_med_off);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_share:
                GenerateShareLinkFragment fragment = GenerateShareLinkFragment.newInstance(mAlbum);
                fragment.show(mFragmentManager, null);
                break;
            case R.id.menu_favorite:
                // The service is chosen from the state before the flip: a favorited album calls
                // unfavoriteService, the flag then becomes false, and the star switches to the off
                // icon right away from the local flag.
                if (mAlbum.mIsFavorite) {
                    LorladorFavoriteService.unfavoriteService(getApplicationContext(), mAlbum);
                } else {
                    LorladorFavoriteService.favoriteService(getApplicationContext(), mAlbum);
                }
                mAlbum.mIsFavorite = !mAlbum.mIsFavorite;

                setupFavoriteIcon(item);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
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
    public void onDestroy() {
        super.onDestroy();

        if (mRefreshReceiver != null) {
            unregisterReceiver(mRefreshReceiver);
        }
    }

    private class AlbumRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The lookup uses the TAG set in onCreate and returns null if the fragment is not
            // attached, which the check below handles.
            MusicAlbumFragment fragment =
                    (MusicAlbumFragment) mFragmentManager.findFragmentByTag(TAG);
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }
}
