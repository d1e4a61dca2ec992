/*
 * Hosts the home fragment in a drawer layout, and on every creation checks the local database for
 * pending downloads and for the current account's pending uploads. It offers a resume dialog when
 * there is pending work and the matching downloader or uploader reports no running threads. Search
 * intents delivered to an existing instance go through handleIntent: a submitted query opens
 * SearchResultsActivity, and a clicked suggestion opens a search dialog for the suggestion's URI.
 * The two cursors opened in onCreate stay open until onDestroy closes them, and the
 * pull-to-refresh attacher is built once and handed to fragments through getPullToRefreshAttacher.
 */
package com.lorlador.android.activities;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.SearchView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.fragments.HomeFragmentV2;
import com.lorlador.android.fragments.dialogs.AppRaterDialog;
import com.lorlador.android.fragments.dialogs.LorladorSearchFragment;
import com.lorlador.android.fragments.dialogs.ResumeToDownloadDialog;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorUploader;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * {@link HomeScreenActivity} the main screen. This activity holds the
 * {@link HomeFragmentV2} for the main screen.
 */
public class HomeScreenActivity extends SecretMenuListenerActivity {
    private final static String TAG = HomeScreenActivity.class.getSimpleName();
    private FragmentManager mFragmentManager;
    /**
     * The same tag is used to show the resume dialog and to look it up, so a recreated activity
     * whose dialog was restored by the FragmentManager does not show a second copy.
     */
    private static final String RESUME_DIALOG_TAG = "resumedialog";
    private PullToRefreshAttacher mPullToRefreshAttacher;
    /**
     * Only the row counts are read in onCreate; both cursors are held until onDestroy so they are
     * closed exactly once.
     */
    private Cursor mDownloads, mManual;
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout);
        // Position 0 is the same drawer entry that onResume re-selects with
        // setNavigationSelection.
        createNavigationDrawer(0);

        mFragmentManager = getSupportFragmentManager();

        // Add the home fragment only on first creation
        if (savedInstanceState == null) {
            HomeFragmentV2 home = new HomeFragmentV2();
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, home, "HomeFragmentV2");
            fragmentTransaction.commit();
            AppRaterDialog.appLaunched(this);

        }

        LorladorDatabase db = LorladorDatabase.getInstance(getApplicationContext());
        ApplicationPreferences prefs = new ApplicationPreferences(getApplicationContext());

        // Check to see if there are downloads to resume
        mDownloads = db.getFileToDownload();
        int nNeedToDownload = mDownloads.getCount();

        // Check to see if there are uploads to resume
        mManual = db.getUploadCursorForAccount(prefs.getEmail(), false);
        int nNeedToUpload = mManual.getCount();

        // If there are downloads or uploads to resume, ResumeToDownloadDialog
        if ((((nNeedToDownload > 0) && (LorladorDownloader.getInstance(getApplication())
                .getDownloadThreadsCount() <= 0))
                || ((nNeedToUpload > 0) &&
                (LorladorUploader.getInstance(getApplication()).getUploadThreadsCount() <= 0)))
                && (mFragmentManager.findFragmentByTag(RESUME_DIALOG_TAG) == null)) {
            // Reached only when some pending kind has no threads working on it and no resume
            // dialog is showing; for example 3 pending downloads with the downloader at 2 threads
            // and 0 pending uploads shows nothing, while the same 3 downloads with 0 threads shows
            // the dialog with counts (3, 0).
            ResumeToDownloadDialog fragment = ResumeToDownloadDialog.newInstance(
                    nNeedToDownload,
                    nNeedToUpload);
            fragment.show(mFragmentManager, RESUME_DIALOG_TAG);
        }

        // commit() above only schedules the transaction, so the home fragment attaches after
        // onCreate returns and finds the attacher already set.
        mPullToRefreshAttacher = new PullToRefreshAttacher(this);
    }

    @Override
    protected void onNewIntent(Intent i) {
        // The intent that first started the activity never passes through here; only later intents
        // delivered to this instance are routed to handleIntent.
        handleIntent(i);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void handleIntent(Intent intent) {
        // The action may be null; both comparisons call equals on a non-null string, so a null
        // action simply matches neither branch.
        final String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            if (mSearchView != null) {
                // mSearchView is only assigned on Honeycomb and above, so the version check
                // repeats the guard used when it was created; iconifying collapses the search
                // field before another screen is opened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mSearchView.setIconified(true);
                }
            }
            final String query = intent.getStringExtra(SearchManager.QUERY);
            Intent searchResults = new Intent(HomeScreenActivity.this, SearchResultsActivity.class);
            // The query is passed under the "search_query" extra key.
            searchResults.putExtra("search_query", query);
            startActivity(searchResults);
        } else if (getString(R.string.intent_action_search_suggestion_clicked).equals(action)) {
            // Handle a suggestion click
            if (mSearchView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mSearchView.setIconified(true);
                }
            }
            final Uri dataUri = intent.getData();
            LorladorSearchFragment search = LorladorSearchFragment.newInstance(dataUri);
            // The dialog is shown with a null tag, so it is never looked up later by tag.
            search.show(mFragmentManager, null);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_home_screen, menu);

        // android.widget.SearchView exists only from Honeycomb, so on older devices mSearchView
        // stays null and handleIntent skips collapsing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.menu_search);

            mSearchView = (SearchView) searchItem.getActionView();
            // Binds the view to this activity's searchable configuration, so submitting a query or
            // picking a suggestion sends an intent that handleIntent handles.
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the three handled items report consumption; anything else takes the
        // parent's answer.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                break;
            case R.id.menu_support:
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://support.example/forums/"));
                startActivity(i);
                break;
            case R.id.menu_search:
                onSearchRequested();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The null checks cover a destroy that comes before onCreate has assigned the cursors.
        if (mDownloads != null) mDownloads.close();
        if (mManual != null) mManual.close();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-highlights drawer position 0 when the user comes back from a screen that selected
        // another entry.
        setNavigationSelection(0);
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }
}
