/*
 * A tour page that collects camera auto-backup choices and applies them in onDestroy, not when the
 * controls change. Its two buttons hand navigation to NewVersionTourActivity, which must host this
 * fragment for the casts to succeed.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.NewVersionTourActivity;
import com.lorlador.android.services.LorladorAutoUploadObserverService;

import org.jraf.android.backport.switchwidget.Switch;

public class TourCameraSetupFragment extends SherlockFragment implements
		View.OnClickListener {

	public static final String FRAGMENT_TAG = TourCameraSetupFragment.class
			.getSimpleName();

	public static TourCameraSetupFragment newInstance() {
		TourCameraSetupFragment f = new TourCameraSetupFragment();
		return f;
	}

	private Button mGoHome;
	private Button mStartTour;
	private Switch mAutoBackup;
	private Switch mUseData;
	private CheckBox mUploadExisting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tour_camera_setup,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mGoHome = (Button) view.findViewById(R.id.tour_left_button);
		mGoHome.setOnClickListener(this);

		mStartTour = (Button) view.findViewById(R.id.tour_right_button);
		mStartTour.setOnClickListener(this);

		mAutoBackup = (Switch) view
				.findViewById(R.id.tour_auto_camera_backup_switch);
		// Auto-backup is on unless the user turns it off.
		mAutoBackup.setChecked(true);

		mUseData = (Switch) view.findViewById(R.id.tour_use_data_switch);

		mUploadExisting = (CheckBox) view.findViewById(R.id.tour_existing_checkbox);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.tour_left_button) {
			((NewVersionTourActivity) getSherlockActivity()).goHome();
		} else if (id == R.id.tour_right_button) {
			((NewVersionTourActivity) getSherlockActivity()).startTour();
		}
	}

	@Override
	public void onDestroy() {
		// Because the choices are written here, they are applied whichever way the user leaves the
		// page, including through goHome or startTour.
		ApplicationPreferences prefs = new ApplicationPreferences(getSherlockActivity());

		prefs.connectCamera(mAutoBackup.isChecked());
		if (mAutoBackup.isChecked()) {
			LorladorAutoUploadObserverService.startObserving(getSherlockActivity());
		}

		// Wifi-only is stored as the inverse of the use-data switch: data allowed means false.
		prefs.setOnlyUploadOnWifi(!mUseData.isChecked());

		boolean uploadExisting = mUploadExisting.isChecked();

		// If the user chose to upload existing photos, store that choice.
		// Otherwise, set a start time so only newer photos are uploaded.
		if (mUploadExisting != null && uploadExisting) {
			prefs.setUploadExisting(uploadExisting);
		} else {
			// The start time is stored in whole seconds, so 123456 ms becomes 123.
			prefs.setUploadSinceTime(System.currentTimeMillis() / 1000);
		}

		// super runs last, after the preferences have been written.
		super.onDestroy();
	}
}
