/*
 * A settings screen that binds switches to stored preferences, shows account details and refreshes
 * those details from the server. onViewCreated looks up the views and attaches listeners that
 * write each preference as the user toggles it. It then restores the stored switch states and
 * fills the account section from stored values. onActivityCreated starts a loader that fetches the
 * profile in the background, reauthenticating once if the session has expired. onLoadFinished then
 * redraws the account section from preferences and shows the error line if the fetch failed. The
 * passcode and camera switches are re-synced on each resume with their listeners detached, so
 * restoring their state opens neither the passcode screen nor the camera dialog.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.HomeScreenActivity;
import com.lorlador.android.activities.PasscodeLockActivity;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.exceptions.SessionExpiredWithoutPasswordException;
import com.lorlador.android.fragments.dialogs.ConnectCameraDialogFragment;
import com.lorlador.android.fragments.dialogs.LogOutFragment;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorUploadService;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.flurry.android.FlurryAgent;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingsFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Boolean> {

	public static SettingsFragment newInstance() {
		SettingsFragment f = new SettingsFragment();
		return f;
	}

	private static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Loader id; onCreateLoader builds the profile loader only for this value.
	 */
	private static final int GET_PROFILE_INFO_LOADER = 2000;
	
	private ApplicationPreferences mPrefs;
	private Switch mUploadOnWifi;
	private Switch mDownloadOnWifi;
	private Switch mOpenMydriveOnLaunch;
	private Switch mFileTransferNotifications;
	private Switch mPasscodeLock;
	private Switch mConnectCamera;

	private TableRow mConnectCameraTableRow;
	private TextView mName;
	private TextView mEmail;
	private TextView mAccountType;
	private TextView mAccountUsage;
	private TextView mMemberSince;
	private Button mManageAccount;
	private TextView mRetrieveAccountError;
	private Button mLogOut;
	private TextView mAppVersion;

	public static final int MESSAGE_REFRESH_CAMERA_BUTTON = 1001;
	
	/**
	 * Handed to ConnectCameraDialogFragment; a MESSAGE_REFRESH_CAMERA_BUTTON message re-reads the
	 * stored camera flag into the switch, and any other message is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
				case MESSAGE_REFRESH_CAMERA_BUTTON:
					refreshConnectCameraSwitch();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it mHandler and the view fields, across configuration
		// changes instead of building a new fragment.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must be set before any listener below runs and before updateProfileInfo or the onResume
		// refresh methods read it.
		mPrefs = new ApplicationPreferences(getSherlockActivity());

		/*
		 * Upload on Wifi
		 */
		mUploadOnWifi = (Switch) view
				.findViewById(R.id.settings_upload_on_wifi);
		mUploadOnWifi
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mPrefs.setBoolean("upload_on_wifi",
								isChecked);
						FlurryAgent.logEvent("only_upload_on_wifi");

                       /*
                        * Now that the user has switched from 'upload on WiFi' to 'upload over mobile data',
                        * start the upload.
                        */
						if(isChecked == false) {
							// The upload service is started first, then the uploader reloads the
							// files queued in the database so they can go out over mobile data.
							LorladorUploadService.startUploadService(getSherlockActivity());
                            LorladorUploader.getInstance(getSherlockActivity().getApplication()).getFilesToUploadFromDB();

                        }

					}
				});
        
        // With no stored value, wifi-only uploading counts as on. If the switch starts unchecked,
        // this setChecked fires the listener above, which stores true again and logs the event but
        // starts no upload.
        boolean uploadWifi = mPrefs.getBoolean("upload_on_wifi", true);
		if (uploadWifi) {
			mUploadOnWifi.setChecked(true);
		}
		
		
		mDownloadOnWifi = (Switch) view.findViewById(R.id.settings_download_on_wifi);
		mDownloadOnWifi.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setBoolean("download_on_wifi", isChecked);
				FlurryAgent.logEvent("only_download_on_wifi");

                /*
                 * Now that the user has switched from 'download on WiFi' to 'download over mobile data',
                 * start the download.
                 */
                if(isChecked == false) {
                    // Only the off direction triggers work; switching back to wifi-only just
                    // stores the flag.
                    LorladorDownloader.getInstance(getSherlockActivity().getApplication()).GetFilesToDownloadFromDB();
                }
			}

		});

        // Same default as uploads: with nothing stored, downloads count as wifi-only.
        boolean downloadWifi = mPrefs.getBoolean("download_on_wifi", true);
        if (downloadWifi) {
            mDownloadOnWifi.setChecked(true);
        }


		/*
		 * Open Mydrive On Launch
		 */
		mOpenMydriveOnLaunch = (Switch) view.findViewById(R.id.settings_open_my_drive_on_start);
		mOpenMydriveOnLaunch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				FlurryAgent.logEvent("go_to_my_drive_when_application_launches");
				
				// The preference holds a class name: checked stores FileStructureActivity and
				// unchecked restores HomeScreenActivity as the screen opened at launch.
				if(isChecked) {
					mPrefs.setApplicationLaunchActivity(FileStructureActivity.class.getName());		
				} else {
					mPrefs.setApplicationLaunchActivity(HomeScreenActivity.class.getName());
				}
			}
		});
		// The switch is checked only when the stored launch class is FileStructureActivity; any
		// other class leaves it in its layout state.
		Class classToLaunch = mPrefs.getApplicationLaunchActivity(); 
		if(classToLaunch.equals(FileStructureActivity.class))
			mOpenMydriveOnLaunch.setChecked(true);



		/*
		* File Transfer Notifications
		*/
		mFileTransferNotifications = (Switch) view.findViewById(R.id.settings_file_transfer_notifications);
		mFileTransferNotifications.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				FlurryAgent.logEvent("file_transfer_notifications");

				if(isChecked) {
					mPrefs.setApplicationFileTransferNotifications(true);
				} else {
					mPrefs.setApplicationFileTransferNotifications(false);
                    // Turning notifications off also clears any download, upload and auto-upload
                    // notifications already posted.
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NotificationUtil.NOTIFICATION_DOWNLOAD);
                    notificationManager.cancel(NotificationUtil.NOTIFICATION_UPLOAD);
                    notificationManager.cancel(NotificationUtil.NOTIFICATION_AUTO_UPLOAD);
				}
			}
		});
		// When notifications are stored as on, this setChecked can fire the listener, which only
		// writes true again and cancels nothing.
		boolean bFileTransferNotification = mPrefs.getApplicationFileTransferNotifications();
		if(bFileTransferNotification)
			mFileTransferNotifications.setChecked(true);
		
		
		/*
		 * Passcode Lock
		 */
		mPasscodeLock = (Switch) view.findViewById(R.id.settings_passcode_lock);

		/*
		 * Connect camera
		 */
		mConnectCamera = (Switch) view.findViewById(R.id.settings_connect_camera);
		// Kept so refreshConnectCameraSwitch can hide the whole row on devices without a camera.
		mConnectCameraTableRow = (TableRow) view.findViewById(R.id.settings_connect_camera_row);

		/*
		 * Account Section
		 */
		mName = (TextView) view.findViewById(R.id.settings_user_name);

		mEmail = (TextView) view.findViewById(R.id.settings_user_email);

		mAccountType = (TextView) view
				.findViewById(R.id.settings_user_account_type);

		mAccountUsage = (TextView) view
				.findViewById(R.id.settings_user_usage);

		mMemberSince = (TextView) view
				.findViewById(R.id.settings_user_member_since);

		mAppVersion = (TextView) view
				.findViewById(R.id.settings_app_version);

		mManageAccount = (Button) view
				.findViewById(R.id.settings_account_management);

        mManageAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read at click time, not when the view is built, so it reflects
                // whatever is stored when the user taps.
                String link = mPrefs.getAccountButton1Url();
                Intent action = new Intent(Intent.ACTION_VIEW);
                action.setData(Uri.parse(link));
                startActivity(action);
            }
        });
		
		mRetrieveAccountError = (TextView) view
				.findViewById(R.id.settings_account_error_message);
		
		
		mLogOut = (Button) view.findViewById(R.id.settings_log_out);
		
		mLogOut.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shown with a null tag, so nothing here looks it up again later.
				LogOutFragment logout = LogOutFragment.newInstance();
				logout.show(getFragmentManager(), null);
			}
		});
		// Fills the account section at once from values already stored, with the error line
		// hidden, before the network fetch returns.
		updateProfileInfo(false);
	}
	

	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// AsyncTaskLoader does not start loading on its own, so forceLoad starts a fresh profile
		// fetch each time the activity is created, even when initLoader reuses an existing loader.
		getLoaderManager().initLoader(GET_PROFILE_INFO_LOADER, null, this).forceLoad();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The passcode switch opens PasscodeLockActivity rather than storing a value, so the
		// stored flag is read back here when the user returns.
		refreshPasscodeLockSwitch();
		refreshConnectCameraSwitch();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stores nothing itself: it opens PasscodeLockActivity with NEW_PASSCODE when checked or
	 * DISABLE_PASSCODE when unchecked, and the switch is reset to the stored flag on the next
	 * resume.
	 */
	private OnCheckedChangeListener mPasscodeCheckChangedListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			String action;
			
			if (isChecked) {
				FlurryAgent.logEvent("enable_passcode_lock");

				action = "NEW_PASSCODE";
			} else {
				action = "DISABLE_PASSCODE";
			}

			Intent passcode = new Intent(getActivity(),
					PasscodeLockActivity.class);
			passcode.setAction(action);
			getActivity().startActivity(passcode);
		}
	};

	private void refreshPasscodeLockSwitch() {
		// The listener is removed while the stored value is applied, so setChecked does not open
		// PasscodeLockActivity; it is attached again afterwards.
		mPasscodeLock.setOnCheckedChangeListener(null);
		mPasscodeLock.setChecked(mPrefs.isUsingPasscodeLock());
		mPasscodeLock.setOnCheckedChangeListener(mPasscodeCheckChangedListener);
	}

	private void refreshConnectCameraSwitch() {
		// Without a camera the row is hidden and the switch never gets a listener.
		if (LorladorUtil.hasCamera(getSherlockActivity())) {
			mConnectCamera.setOnCheckedChangeListener(null);
			mConnectCamera.setChecked(mPrefs.isCameraConnected());
			mConnectCamera.setOnCheckedChangeListener(mCameraCheckChangedListener);	
		} else {
			mConnectCameraTableRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Any toggle, in either direction, only opens the dialog; the switch state is stored nowhere
	 * here and is re-synced through mHandler or onResume.
	 */
	private OnCheckedChangeListener mCameraCheckChangedListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			showConnectCameraDialog();
		}
	};

	private void showConnectCameraDialog() {
		// The dialog type follows the stored flag, not the switch: a connected camera gets
		// DIALOG_DISCONNECT and a disconnected one gets DIALOG_CONNECT.
		boolean connectCamera = mPrefs.isCameraConnected();
		ConnectCameraDialogFragment f;
		if (connectCamera) {
			f = ConnectCameraDialogFragment.getInstance(mHandler, ConnectCameraDialogFragment.DIALOG_DISCONNECT);
		} else {
			f = ConnectCameraDialogFragment.getInstance(mHandler, ConnectCameraDialogFragment.DIALOG_CONNECT);
		}

		f.show(getFragmentManager(), null);
	}

	/**
	 * Rebuilds the account section entirely from stored preferences. showErrorMessage only toggles
	 * the error line.
	 */
	private void updateProfileInfo(boolean showErrorMessage) {
		// An empty name is shown when none is stored.
		mName.setText(mPrefs.getString("name", ""));

		mEmail.setText(mPrefs.getEmail());

		mMemberSince.setText(mPrefs.getMemberSince());

		try {
			PackageManager manager;
            // The version line is skipped when the fragment has no activity, for example when a
            // load result arrives after detaching.
            Activity activity = getActivity();
            if(activity != null) {
                manager = activity.getPackageManager();
                if (manager != null) {
                    // Flags 0 request only basic package info, which is enough for versionName.
                    PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                    mAppVersion.setText(info.versionName);
                }
            }
		} catch (NameNotFoundException e) {
			// On failure the version text keeps its previous value.
			e.printStackTrace();
		}

		mAccountType.setText(mPrefs.getAccountState());
		
		// Use red text when the account has a warning
		int textColor = getResources().getColor(R.color.silver);
		// One flag colours both lines: red when the account has a warning, silver otherwise.
		if (mPrefs.accountWarning()) {
			 textColor = getResources().getColor(R.color.red);
		}

		mAccountUsage.setTextColor(textColor);
		mAccountType.setTextColor(textColor);
		
		mAccountUsage.setText(mPrefs.getAccountUsageString());
		
		// Both a null text and the literal string "null" hide the button. INVISIBLE keeps its
		// space in the layout.
		if (mPrefs.getAccountButton1Text() == null || mPrefs.getAccountButton1Text().equals("null")) {
			mManageAccount.setVisibility(View.INVISIBLE);
		} else {
			mManageAccount.setVisibility(View.VISIBLE);
			mManageAccount.setText(mPrefs.getAccountButton1Text());
		}
		
		// true comes from a failed loader run; false comes from onViewCreated or a successful
		// fetch.
		if (showErrorMessage) {
			mRetrieveAccountError.setVisibility(View.VISIBLE);	
		} else {
			mRetrieveAccountError.setVisibility(View.GONE);
		}
		
	}
		
	/**
	 * Loader whose Boolean result means "show the error line". It is static, so the background
	 * work holds no reference to the fragment, and it keeps its own ApplicationPreferences.
	 */
	private static class UpdateProfileTask extends AsyncTaskLoader<Boolean> {

		private LorladorRESTApi mApi;
		private ApplicationPreferences mPrefs;
		
		public UpdateProfileTask(Context context, LorladorRESTApi api) {
			super(context);
			mApi = api;
			mPrefs = new ApplicationPreferences(context);
		}

		@Override
		public Boolean loadInBackground() {
			// Starts true and becomes false only after a profile fetch returns without throwing.
			boolean showError = true;
			try {
				// getProfile is given the preferences, and the account section is redrawn only
				// from preferences, so the fetched profile is expected to land there.
				mApi.getProfile(mPrefs);
				showError = false;
			
			} catch (SessionExpiredException e) {
				try {
					// A single retry: reauthenticate with credentials built from preferences, then
					// fetch again. If either step throws, showError stays true.
					mApi.authenticate(LorladorRESTApi.createAuthenticationObject(mPrefs));
					mApi.getProfile(mPrefs);
					showError = false;
					
					/*
					 * Session restored: remove the pending download entry left by the expired session.
					 */
					 LorladorDatabase.getInstance(getContext()).removePendingDownload(
							 getContext().getString(R.string.session_expired_pending_download_title),
							 getContext().getString(R.string.session_expired_pending_download_message));
							 
				} catch (SessionExpiredWithoutPasswordException e1) {
					// An expired session with no stored password cannot be renewed here, so the
					// user is logged out with a sign-in message.
					LorladorUtil.logout(getContext(), getContext().getString(R.string.sign_in_because_session_expired));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} catch (SessionExpiredWithoutPasswordException e) {
				LorladorUtil.logout(getContext(), getContext().getString(R.string.sign_in_because_session_expired));
			} catch (Exception e) {
				// Any other failure is only printed, and the loader reports true so the error line
				// appears.
				e.printStackTrace();
			}
			return showError;
		}

	}

	@Override
	public Loader<Boolean> onCreateLoader(int loaderId, Bundle bundle) {
		// Any other id returns null.
		Loader<Boolean> loader = null;
		switch (loaderId) {
		case GET_PROFILE_INFO_LOADER:
			// Needs an attached activity whose application is LorladorApplication.
			LorladorRESTApi api =((LorladorApplication)getActivity().getApplication()).getLorladorAPI();
			loader = new UpdateProfileTask(getSherlockActivity(), api);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean showError) {
		LogUtil.d(TAG, "got the result back now refresh profile");
		// The stored values are shown either way; showError only decides whether the error line is
		// visible.
		updateProfileInfo(showError);
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
		// A pending load is cancelled only when the fragment is being detached or removed, not on
		// other resets.
		if (isDetached() || isRemoving()) {
			((AsyncTaskLoader<Boolean>)loader).cancelLoad();
		}
	}

}
