/*
 * Sets the layout, marks the favorites entry in the drawer, adds the favorites list fragment once,
 * and gives the action bar its title, logo and up arrow.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.lorlador.android.R;
import com.lorlador.android.fragments.FavoritesFragment;

/**
 * The favorites screen: hosts a {@link FavoritesFragment} under the navigation drawer.
 */
public class FavoritesActivity extends NDSherlockFragmentActivity {

    private static final String TAG = FavoritesActivity.class.getSimpleName();

    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout);

        // 6 is the favorites entry's index, the seventh class of SECTIONS in
        // NDSherlockFragmentActivity, so choosing that entry from here only closes the drawer.
        createNavigationDrawer(6);

        mActionBar = getSupportActionBar();

        // Only added on a fresh start; after recreation the FragmentManager restores it.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, FavoritesFragment.newInstance(), TAG);
            fragmentTransaction.commit();
        }

        // The up arrow is drawn, but the base class turns home presses into opening or closing the
        // drawer.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.category_title_favorites);
        mActionBar.setLogo(R.drawable.white_house);
    }
}
