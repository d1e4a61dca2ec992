/*
 * Shows search results for the query in the "search_query" extra by hosting a
 * SearchResultsFragment, with the query in the action-bar title. The window feature is requested
 * before the layout is set, and the fragment is added only on a fresh start. onResume and onPause
 * only call their super versions.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.lorlador.android.R;
import com.lorlador.android.fragments.SearchResultsFragment;
import com.lorlador.android.utils.LogUtil;

public class SearchResultsActivity extends BaseLorladorUpFinishActivity {

	private static final String TAG = SearchResultsActivity.class.getSimpleName();
	
	private ActionBar mActionBar;
	
	private FragmentManager mFragmentManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_fragment_general_layout);
		
		mActionBar = getSupportActionBar();
		mFragmentManager = getSupportFragmentManager();
		
		// This is null when the extra is absent, and it is then passed on as null to the fragment.
		String query = getIntent().getStringExtra("search_query");
		LogUtil.d(TAG, "the query is: " + query);
		
		if(savedInstanceState == null) {
			SearchResultsFragment searchResults = SearchResultsFragment.newInstance(query);
	        // The arguments bundle set here holds the query under "search_query" and replaces any
	        // arguments that newInstance may have set.
	        Bundle b = new Bundle();
	        b.putString("search_query", query);
	        searchResults.setArguments(b);
	        FragmentTransaction transaction = mFragmentManager.beginTransaction();
	        transaction.add(R.id.general_fragment_container, searchResults, null);
	        transaction.commit();
		}
        
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// The title resource takes the query as its format argument.
		mActionBar.setTitle(getString(R.string.action_bar_title_search_results, query));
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

	
}
