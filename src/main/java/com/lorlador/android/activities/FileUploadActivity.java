/*
 * Receives files shared from other apps through send intents and shows a FileUploadFragment rooted
 * at "/" for choosing a destination. Without a stored access token, it forwards the share to
 * SplashScreenActivity with a signup action and closes. ACTION_SEND_MULTIPLE supplies the stream
 * list directly, while ACTION_SEND wraps a single stream Uri in a new list. The list and the
 * incoming action are exposed through getFileUris and getAction.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.fragments.FileUploadFragment;
import com.lorlador.android.utils.LogUtil;

import java.util.ArrayList;

public class FileUploadActivity extends CheckPasscodeLockFragmentActivity {

	private static final String TAG = FileUploadActivity.class.getSimpleName();

	private String mAction;

	private ArrayList<Uri> mFileList;

	private ActionBar mActionBar;

	private FragmentManager mFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_general_layout);

		Intent intent = getIntent();
		String action = intent.getAction();
		
		// Check if we have a valid access token
		ApplicationPreferences preferences = new ApplicationPreferences(this);
		String token = preferences.getAccessToken();
		// The return after finish keeps the rest of onCreate, such as reading the action and
		// adding the fragment, from running while signed out.
		if(token == null) {
			Intent signupIntent = new Intent(this, SplashScreenActivity.class);
			signupIntent.setAction("com.bitaasa.android.ACTION_SIGNUP_FROM_SHARE");
			signupIntent.putExtra("original_action", action);
			// putExtras copies the share extras, such as streams and text, into the signup intent.
			// original_action keeps the send action, because setAction above replaced it.
			signupIntent.putExtras(intent);
			this.startActivity(signupIntent);
			this.finish();
			return;
		}
		
		mAction = action;

		if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
			mFileList = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		} else if (action.equals(Intent.ACTION_SEND)) {
			// EXTRA_STREAM is absent when only text is shared; the text branch then takes over.
			Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			if (uri != null) {
				mFileList = new ArrayList<Uri>();
				mFileList.add(uri);
			} else if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
				// TODO: Need better handling of links.
				String text = intent.getExtras().getString(Intent.EXTRA_TEXT);
				LogUtil.d(TAG, "The link is " + text);
				// Shared text or links are only logged; the activity closes without an upload.
				this.finish();
			} else {
				this.finish();
			}

			// Only one file is taken for Intent.ACTION_SEND; multiple files
			// arrive through Intent.ACTION_SEND_MULTIPLE.
		} else if (action.equals(Intent.ACTION_CHOOSER)) {
			// TODO: To be implemented
		}

		mActionBar = getSupportActionBar();
		mFragmentManager = getSupportFragmentManager();

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {

			// Adding the FileUploadFragment for the root folder
			FileUploadFragment fileUpload = FileUploadFragment.newInstance(
					"/", "/");
			FragmentTransaction fragmentTransaction = mFragmentManager
					.beginTransaction();
			fragmentTransaction.add(R.id.general_fragment_container,
					fileUpload, TAG);
			fragmentTransaction.commit();
		}

		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setTitle(R.string.action_bar_title_upload);
		mActionBar.setLogo(R.drawable.white_house);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns null when the intent brought no stream Uri, as in the text, empty and ACTION_CHOOSER
	 * cases.
	 */
	public ArrayList<Uri> getFileUris() {
		return mFileList;
	}

	public String getAction() {
		return mAction;
	}
}
