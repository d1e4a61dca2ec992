/*
 * Shows a tour whose first fragment depends on the launch intent's action: the camera setup step
 * or the tour fragment, and an intent without an action finishes at once. Fragments drive the flow
 * through the public methods: startTour and showCameraSetting swap the container's fragment, and
 * goHome finishes the activity. onDestroy marks onboarding and the v2 tour as shown for the stored
 * email, whatever path led to the destroy.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.fragments.TourCameraSetupFragment;
import com.lorlador.android.fragments.TourFragment;

public class NewVersionTourActivity extends SherlockFragmentActivity {
    public static final String EXTRA_CAN_GO_TO_CAMERA_SETTING = "can_go_to_camera_setting";
    public static final String ACTION_SHOW_CAMERA_SETUP = "show_camera_setup";
    public static final String ACTION_SHOW_SKIP_CAMERA = "skip_camera_setup";

    private FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_screen);

        mFragmentManager = getSupportFragmentManager();

        // On recreation the FragmentManager restores the fragment already in the container, so a
        // fragment is chosen only on first creation.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();

            if (action != null) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();

                Fragment f = null;
                String tag = null;
                if (action.equals(ACTION_SHOW_CAMERA_SETUP)) {
                   f = TourCameraSetupFragment.newInstance();
                   tag = TourCameraSetupFragment.FRAGMENT_TAG;
                } else if (action.equals(ACTION_SHOW_SKIP_CAMERA)) {
                   f = TourFragment.newInstance(false);
                   tag = TourFragment.FRAGMENT_TAG;
                }

                // The fragment tag constants let the fragments be found again by tag.
                transaction.add(R.id.tour_fragment_container, f, tag);

                // Commits even when the activity state has already been saved, accepting that the
                // transaction may be lost on a restore.
                transaction.commitAllowingStateLoss();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, so the shown flags are recorded even when the activity is
        // destroyed for recreation and not because the tour ended.
        LorladorDatabase db = LorladorDatabase.getInstance( this );
        ApplicationPreferences prefs = new ApplicationPreferences(this);

        String email = prefs.getEmail();

        db.onBoardShownFor(email);
        db.v2TourShownFor(email);

        super.onDestroy();
    }

    public void goHome() {
        finish();
    }

    public void startTour() {
        TourFragment f = TourFragment.newInstance( true );

        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // replace removes whatever fragment the container holds, so the camera setup step and the
        // tour never sit on screen together.
        transaction.replace(R.id.tour_fragment_container, f, TourFragment.FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showCameraSetting() {
        TourCameraSetupFragment f = TourCameraSetupFragment.newInstance();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        transaction.replace(R.id.tour_fragment_container, f, TourCameraSetupFragment.FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }
}
