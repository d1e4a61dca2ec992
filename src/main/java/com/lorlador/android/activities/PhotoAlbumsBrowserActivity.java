/*
 * Hosts the album list fragment in the general fragment container and sets up the action bar with
 * the photo-albums title and up navigation. The fragment is added with this class's simple name as
 * its tag, and only on a fresh start. Like the single-album screen, it creates one
 * PullToRefreshAttacher in onCreate and exposes it through getPullToRefreshAttacher. The remaining
 * overrides only call their super versions.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.R;
import com.lorlador.android.fragments.PhotoAlbumsBrowserFragment;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class PhotoAlbumsBrowserActivity extends NDSherlockFragmentActivity {
	
	private static final String TAG = PhotoAlbumsBrowserActivity.class.getSimpleName();
	
	private ActionBar mActionBar;
	
	private FragmentManager mFragmentManager;
	
    private PullToRefreshAttacher mPullToRefreshAttacher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_general_layout);

		createNavigationDrawer(2);
		
		mActionBar = getSupportActionBar();
		mFragmentManager = getSupportFragmentManager();
		
		// On recreation the fragment manager restores the earlier fragment, so a new one is added
		// only when there is no saved state.
		if(savedInstanceState == null) {
			PhotoAlbumsBrowserFragment photoAlbums = new PhotoAlbumsBrowserFragment();
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.general_fragment_container, photoAlbums, TAG);
			fragmentTransaction.commit();
		}
		
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.action_bar_title_photo_albums);
		mActionBar.setLogo(R.drawable.white_house);
		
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns the attacher made in onCreate, or null before it runs.
	 */
	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return mPullToRefreshAttacher;
	}

}
