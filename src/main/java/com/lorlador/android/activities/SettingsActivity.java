/*
 * Hosts SettingsFragment in the general fragment container and sets the action bar's up button,
 * title and logo. The fragment is added only when savedInstanceState is null, because after
 * re-creation the fragment manager restores the fragment it already holds, and adding another
 * would stack a second copy.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.lorlador.android.R;
import com.lorlador.android.fragments.SettingsFragment;

/**
 * Container for the settings fragment.
 */
public class SettingsActivity extends BaseLorladorUpFinishActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_layout);

        // Add the settings fragment on first creation
        if (savedInstanceState == null) {
            SettingsFragment settings = new SettingsFragment();

            // Add the fragment to the container
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, settings);
            fragmentTransaction.commit();
        }
        // The action bar setup runs on every creation, re-created or not.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.action_bar_title_settings);
        getSupportActionBar().setLogo(R.drawable.white_house);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
