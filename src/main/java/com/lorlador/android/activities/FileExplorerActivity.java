package com.lorlador.android.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.fragments.FileExplorerFragment;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.SparseBooleanArrayParcelable;
import com.lorlador.android.utils.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity that displays a list of directories under External storage. This
 * activity enables the user to select files to upload.
 * 
 */
public class FileExplorerActivity extends CheckPasscodeLockFragmentActivity {

	private static final String TAG = FileExplorerActivity.class
			.getSimpleName();

	/**
	 * Bundle keys for the selection state. They must match between onSaveInstanceState and the
	 * restore branch of onCreate.
	 */
	private static final String EXTRA_CHECK_BOXES_MAP = "check_boxes_map";

	private static final String EXTRA_FILES_TO_UPLOAD_LIST = "files_to_upload_list";

	// the action bar
	private ActionBar mActionBar;

	// the fragment manager
	private FragmentManager mFragmentManager;

	// The files that are select to be uploaded
	private ArrayList<String> mFilesToUpload;

	// The hashmap used to store the checkbox states
	private HashMap<String, SparseBooleanArrayParcelable> mCheckBoxesMap;

	// The directory where the files are going to be uploaded to
	private String mFileUploadDestination;

	// The file tree's absolute path to restore from
	private String mFileAbsolutePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_general_layout);

		mActionBar = getSupportActionBar();
		mFragmentManager = getSupportFragmentManager();

		// This is the very first time this activity is created
		if (savedInstanceState == null) {

			// Check if external storage is writable
			if (StorageUtil.externalStorageWritable()) {

				// Adding the FileExplorerFragment with external storage directory
				FileExplorerFragment files = FileExplorerFragment
						.newInstance(Environment.getExternalStorageDirectory().getAbsolutePath());
				FragmentTransaction fragmentTransaction = mFragmentManager
						.beginTransaction();
				fragmentTransaction.add(
						R.id.general_fragment_container,
						files,
						FileExplorerFragment.FRAGMENT_TAG + "/");
				fragmentTransaction.commit();

			} else {
				Toast
						.makeText(
								this.getApplicationContext(),
								R.string.upload_unable_to_upload_in_directory_message,
								Toast.LENGTH_LONG).show();
				// finish() does not end onCreate, so the fields below are still initialised.
				this.finish();
			}

			mFilesToUpload = new ArrayList<String>();
			mCheckBoxesMap = new HashMap<String, SparseBooleanArrayParcelable>();
			mFileUploadDestination = getIntent().getStringExtra(
					"upload_destination");
			mFileAbsolutePath = getIntent().getStringExtra("absolute_parent_path");

		} else {
			// On recreation the selection and the destination come from the bundle. The parent
			// path is re-read from the intent because it is not saved.
			mFilesToUpload = (ArrayList<String>) savedInstanceState
					.getSerializable(EXTRA_FILES_TO_UPLOAD_LIST);
			mCheckBoxesMap = (HashMap<String, SparseBooleanArrayParcelable>) savedInstanceState
					.getSerializable(EXTRA_CHECK_BOXES_MAP);
			mFileUploadDestination = savedInstanceState.getString("upload_destination");
			mFileAbsolutePath = getIntent().getStringExtra("absolute_parent_path");
		}

		// Hide the action bar
		mActionBar.hide();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same keys as read back in onCreate. Both collections are Serializable, which these puts
		// require.
		outState.putSerializable(EXTRA_CHECK_BOXES_MAP, mCheckBoxesMap);
		outState.putSerializable(EXTRA_FILES_TO_UPLOAD_LIST, mFilesToUpload);
		outState.putString("upload_destination", mFileUploadDestination);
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
	}

	/**
	 * Returns the array list of files that are supposed to asyn with Lorlador
	 * cloud.
	 */
	public ArrayList<String> getFilesToUploadList() {
		// Returns the live list, not a copy, so changes made through it are what upload() sends.
		return mFilesToUpload;
	}

	/**
	 * Returns the hashmap that keeps track of checkbox states on File Explorer
	 * Fragment.
	 */
	public HashMap<String, SparseBooleanArrayParcelable> getCheckBoxesMap() {
		return mCheckBoxesMap;
	}

	/**
	 * This method uploads all selected files to the specified destination.
	 */
	public void upload() {
		// Uploads run off the UI thread, one after another, and read mFilesToUpload at run time.
		new Thread(new Runnable() {
			public void run() {
				// Only the side effect of getInstance is wanted here; the returned instance is not
				// kept.
				LorladorDatabase.getInstance(getApplicationContext());
				ApplicationPreferences pref = new ApplicationPreferences(getApplicationContext());
				for (String filePath : mFilesToUpload) {
					// The name is the last path segment: "/sdcard/DCIM/a.jpg" gives "a.jpg". split
					// drops trailing empty strings, so "/a/b/" gives "b".
					String[] filePathParts = filePath.split("/");
					String fileName = filePathParts[filePathParts.length - 1];
					LorladorUploader.getInstance(getApplication()).uploadFile(fileName, filePath,
							mFileUploadDestination, pref.getEmail(), false, mFileAbsolutePath);
				}

			}
		}).start();
	}
}
