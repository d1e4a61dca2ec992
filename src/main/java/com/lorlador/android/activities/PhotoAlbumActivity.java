/*
 * Shows one photo album in a fragment, with the album passed in through the "file_metadata" extra.
 * onCreate copies that Album into the fragment's arguments under the same key and titles the
 * action bar with the album name. It finishes at once when the extra is absent. One
 * PullToRefreshAttacher is created per activity instance and handed out by
 * getPullToRefreshAttacher, and the other overrides only call their super versions.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.fragments.PhotoAlbumFragment;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class PhotoAlbumActivity extends NDSherlockFragmentActivity {
	
	private static final String TAG = PhotoAlbumActivity.class.getSimpleName();
	
	private ActionBar mActionBar;
	
	private Album mAlbum;
	
	private FragmentManager mFragmentManager;
	
    private PullToRefreshAttacher mPullToRefreshAttacher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fragment_general_layout);
		createNavigationDrawer(2);
		
		mActionBar = getSupportActionBar();
		mFragmentManager = getSupportFragmentManager();
		
		Intent intent = getIntent();
		if(intent.hasExtra("file_metadata")) {
			mAlbum = intent.getParcelableExtra("file_metadata");
		
			// Only a fresh start adds the fragment, because after recreation the fragment manager
			// restores the existing one and adding again would stack a second copy.
			if(savedInstanceState == null) {
				PhotoAlbumFragment albumFragment = new PhotoAlbumFragment();
				Bundle args = new Bundle();
				args.putParcelable("file_metadata", mAlbum);
				albumFragment.setArguments(args);
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.general_fragment_container, albumFragment, PhotoAlbumFragment.FRAGMENT_TAG);
				fragmentTransaction.commit();
			}
			
			mActionBar.setDisplayHomeAsUpEnabled(true);
			// The album's mName supplies the action-bar title.
			mActionBar.setTitle(mAlbum.mName);
			mActionBar.setLogo(R.drawable.white_house);
		} else {
			// Without the extra there is nothing to show, so the activity closes.
			finish();
		}
		
		// This line sits after the if/else, so the attacher is created even on the finish path.
		mPullToRefreshAttacher = new PullToRefreshAttacher(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns the attacher created in onCreate, or null before onCreate has run.
	 */
	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return mPullToRefreshAttacher;
	}

}
