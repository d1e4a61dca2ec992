/*
 * Tests searching from the home screen against a stub server holding one uploaded photo. Setup
 * signs up, uploads beach.jpg, launches home, and waits until the suggestion provider returns a
 * row for "beac", so the drive is known to be indexed before any test runs. Typed queries go
 * through search() and land on SearchResultsActivity. Chosen suggestions go through choose() and
 * are handled by the home screen itself. Both paths build an intent and hand it to the running
 * home activity through deliver(). The suggestion id read from the provider is reused, once as is
 * and once shifted past the only indexed row.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.AppRunner.launchHome;
import static com.lorlador.android.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.AppRunner;
import com.lorlador.android.R;
import com.lorlador.android.StubServerRule;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.fragments.dialogs.NoResultsFoundFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search from the home screen. Robolectric's SearchManager has no searchable info, so the tests hand
 * the home screen the intents the platform's search view sends it: ACTION_SEARCH for a typed query,
 * and for a chosen suggestion res/xml/searchable.xml's suggestion action and data with the row's id.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Content authority of the suggestion provider; suggestionId() builds the platform's
     * suggestion query URI under it.
     */
    private static final String AUTHORITY = "com.lorlador.android.provider.LorladorSearchProvider";

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Home activity launched in setup; search(), choose() and deliver() send their intents to it,
     * and noResultsDialog() and waitForStarted() inspect it.
     */
    private Activity mHome;

    @Before
    public void startSignedIn() throws Exception {
        server.signUp("ada@example.com", "secret12");
        // One file is enough: "beach" must match exactly one row and "zebra" none.
        server.upload("/Lorlador Infinite Drive/", "beach.jpg", "jpeg".getBytes());
        mHome = launchHome();
        // The launch indexes the drive in the background; the search box suggests it once done.
        waitFor(() -> suggestionId("beac") != null);
    }

    @Test
    public void searchListsTheMatchingFileAndSaysWhenNothingMatches() throws Exception {
        Activity results = search("beach");
        ListView list = (ListView) results.findViewById(R.id.search_results_list);
        // The row is read once the list shows it, not only once the adapter holds it.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("beach.jpg", ((TextView) list.getChildAt(0)
                .findViewById(R.id.list_search_results_item_title)).getText().toString());
        // Position 0 is the only row; the click makes the results screen start the viewer, and the
        // next started-activity intent carries that file's metadata.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(results).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/Lorlador Infinite Drive/beach.jpg",
                ((FileMetaData) open.getParcelableExtra("file_metadata")).mPath);

        // A second query from the same home screen opens a new results screen, so its empty view
        // is checked on that activity, not the first.
        Activity none = search("zebra");
        TextView empty = (TextView) none.findViewById(R.id.search_results_list_empty_view);
        // The empty view's text is set once the search finishes, so the test waits for that text
        // before checking that the view is shown.
        waitFor(() -> empty.getText().toString().equals(none.getString(R.string.search_no_results_fonud)));
        assertTrue(empty.isShown());
    }

    @Test
    public void chosenSuggestionOpensItsFileOrShowsTheNoResultsDialog() throws Exception {
        // The id the provider gives for the only indexed file, so the chosen suggestion points at
        // beach.jpg.
        String id = suggestionId("beac");
        choose(id);
        Intent open = waitForStarted();
        assertEquals(ViewPhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("beach.jpg", ((FileMetaData) open.getParcelableExtra("file_metadata")).mName);

        // A suggestion whose row the index no longer has.
        choose(String.valueOf(Long.parseLong(id) + 1));
        // The dialog is looked up among home's support fragments; null means it is not attached
        // yet.
        waitFor(() -> noResultsDialog() != null);
        assertTrue(noResultsDialog().getDialog().isShowing());
    }

    /** Submits a typed query as the search view does and returns the results screen it opens. */
    private Activity search(String query) throws Exception {
        deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // The results screen is the activity home starts next; the 10000 bounds how long the test
        // waits for it.
        Activity results = AppRunner.next(mHome, 10000);
        assertEquals(SearchResultsActivity.class, results.getClass());
        return results;
    }

    /** Chooses a suggestion as the search view does: the searchable's action and data, plus the id. */
    private void choose(String id) throws Exception {
        XmlResourceParser searchable = mHome.getResources().getXml(R.xml.searchable);
        // Advances past the document start to the first start tag, the root element whose
        // attributes hold the suggestion action and data.
        while (searchable.next() != XmlResourceParser.START_TAG) {
        }
        String ns = "http://schemas.android.com/apk/res/android";
        String action = searchable.getAttributeValue(ns, "searchSuggestIntentAction");
        String data = searchable.getAttributeValue(ns, "searchSuggestIntentData");
        assertNotNull("a suggestion needs searchSuggestIntentData", data);
        // A value starting with "@" is a resource reference, so the action string is resolved from
        // its resource id; a literal action is used as written.
        if (action.startsWith("@")) {
            action = mHome.getString(searchable.getAttributeResourceValue(ns, "searchSuggestIntentAction", 0));
        }
        // The id is appended to the searchable's data URI as an encoded path segment, e.g. data
        // plus "/" plus "7" for id 7.
        deliver(new Intent(action).setData(Uri.parse(data + "/" + Uri.encode(id))));
    }

    /** The launch mode singleTop hands the intent to the home screen on top. */
    private void deliver(Intent intent) {
        // An explicit component, so the intent is plainly meant for HomeScreenActivity.
        intent.setClassName(mHome, HomeScreenActivity.class.getName());
        // Calls onNewIntent directly on the existing home activity rather than starting a new one.
        new Instrumentation().callActivityOnNewIntent(mHome, intent);
    }

    /** The intent id of the first suggestion the search box lists for a query, or null. */
    private String suggestionId(String query) {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The query text is the only selection argument; the provider answers with suggestion
        // rows.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?",
                new String[] {query}, null);
        try {
            // Only the first row is read; an empty cursor gives null, which is what setup's wait
            // polls against.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)) : null;
        } finally {
            // Closed in finally so a failed column lookup does not leak the cursor.
            c.close();
        }
    }

    private NoResultsFoundFragment noResultsDialog() {
        for (Fragment f : ((FragmentActivity) mHome).getSupportFragmentManager().getFragments()) {
            if (f instanceof NoResultsFoundFragment) {
                return (NoResultsFoundFragment) f;
            }
        }
        return null;
    }

    private Intent waitForStarted() throws Exception {
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call consumes one intent, so the tour's start is dropped and
        // polling goes on to the next one. The one-element array lets the lambda hand the intent
        // back.
        waitFor(() -> (started[0] = shadowOf(mHome).getNextStartedActivity()) != null
                && !NewVersionTourActivity.class.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }
}
