/*
 * On first creation, passes the launching intent's action and extras to a new ViewPhotoFragment;
 * later it finds that fragment by TAG. The fragment drives the action bar: when the photo on
 * screen or its favorite flag changes, it calls updateCurrentItemInfo, which sets the title and
 * redraws the menu. onCreateOptionsMenu then asks the fragment for the current photo and its
 * favorite state.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.fragments.ViewPhotoFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;

/**
 * Shows photos in a {@link ViewPhotoFragment}: either the single photo of the "file_metadata"
 * extra (ACTION_VIEW_PHOTO), or every photo of the album in "extra_album_name" starting at
 * "extra_photo_position" (ACTION_VIEW_ALBUM). The action bar names the photo on screen and offers
 * share and favorite for it.
 */
public class ViewPhotoActivity extends BaseLorladorUpFinishActivity {

    private static final String TAG = ViewPhotoActivity.class.getSimpleName();

    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout);

        mActionBar = getSupportActionBar();

        // Only added on a fresh start; the fragment retains itself across recreation.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Missing extras arrive as null and a missing position as -1; the fragment chooses
            // which to use from the action.
            ViewPhotoFragment photos = ViewPhotoFragment.newInstance(intent.getAction(),
                    intent.getParcelableExtra("extra_album_name"),
                    intent.getIntExtra("extra_photo_position", -1),
                    intent.getParcelableExtra("file_metadata"));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, photos, TAG);
            fragmentTransaction.commit();
        }

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setLogo(R.drawable.white_house);
    }

    /**
     * The share and favorite items appear once the pager has a current photo.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until the fragment's transaction has run, or while the pager has no current photo, the
        // menu has no share or favorite item.
        ViewPhotoFragment fragment = getPhotoFragment();
        if (fragment != null && fragment.getPrimaryItem() != null) {
            getSupportMenuInflater().inflate(R.menu.share_favorite_menu, menu);
            // The star shows the state at drawing time; supportInvalidateOptionsMenu reruns this
            // method to refresh it.
            menu.findItem(R.id.menu_favorite).setIcon(fragment.isCurrentFavorite()
                    ? R.drawable.rate_star_med_on : R.drawable.rate_star_med_off);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        ViewPhotoFragment fragment = getPhotoFragment();
        switch (item.getItemId()) {
        case R.id.menu_share:
            // The dialog is built for the photo on screen, not for the album.
            GenerateShareLinkFragment.newInstance(fragment.getPrimaryItem()).show(
                    getSupportFragmentManager(), null);
            break;
        case R.id.menu_favorite:
            // Toggles the current photo; the fragment calls updateCurrentItemInfo afterwards.
            fragment.updateFavoriteState();
            break;
        default:
            // Home and every other item go to the base class.
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    /**
     * Called by the fragment when the photo on screen or its favorite state changes: titles the
     * action bar with the photo's name and redraws the favorite star.
     */
    public void updateCurrentItemInfo() {
        // Looked up by TAG each time rather than kept in a field, so after recreation the restored
        // instance is the one asked.
        FileMetaData photo = getPhotoFragment().getPrimaryItem();
        if (photo != null) {
            // With no current photo the title keeps its last value, but the menu is still redrawn.
            mActionBar.setTitle(photo.mName);
        }
        supportInvalidateOptionsMenu();
    }

    private ViewPhotoFragment getPhotoFragment() {
        return (ViewPhotoFragment) getSupportFragmentManager().findFragmentByTag(TAG);
    }
}
