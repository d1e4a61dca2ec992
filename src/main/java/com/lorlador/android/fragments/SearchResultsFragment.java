/*
 * The query string is stored in the fragment arguments by newInstance, read back in onCreate and
 * handed to SearchResultsLoader. That loader asks LorladorSearchProvider for the PROJECTION
 * columns off the main thread and delivers a cursor to SearchResultsAdapter. bindView turns each
 * row into a FileMetaData stored as the row view's tag, and the click listener reads that tag back
 * to pick an intent. The empty view shows a prompt until a load finishes with no rows, when it
 * switches to a no-results message.
 */
package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.provider.LorladorSearchProvider;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;

/**
 * Lists the rows that LorladorSearchProvider returns for one query. Tapping a row opens the file
 * with an intent chosen by its MIME type.
 */
public class SearchResultsFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = SearchResultsFragment.class
            .getSimpleName();

    private static final int SEARCH_RESULTS_LOADER = 1;
    /**
     * bindView reads columns by index: 1 name, 2 id, 3 path, 4 mime, 5 size, 6 album, so inserting
     * or reordering a column shifts every field. "_id" at index 0 is the column CursorAdapter
     * requires for row ids.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "name",
        "id",
        "path",
        "mime",
        "size",
        "album"
    };

    private ListView mSearchResultsList;
    private SearchResultsAdapter mAdapter;
    private LoaderManager mLoaderManager;
    private TextView mEmptyText;
    private String mQuery;

    /**
     * The query goes into the arguments rather than a field, so the framework restores it when it
     * recreates the fragment.
     */
    public static SearchResultsFragment newInstance(String query) {
        SearchResultsFragment f = new SearchResultsFragment();

        Bundle args = new Bundle();
        args.putString("search_query", query);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQuery = getArguments().getString("search_query");
        // The fragment's own LoaderManager, so each fragment's loader runs its own query.
        mLoaderManager = getLoaderManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results_list,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchResultsList = (ListView) view
                .findViewById(R.id.search_results_list);
        mEmptyText = (TextView) view
                .findViewById(R.id.search_results_list_empty_view);
        // Prompt text until a load finishes; onLoadFinished replaces it when nothing matched.
        mEmptyText.setText(R.string.search_dialog_message);
        mSearchResultsList.setEmptyView(mEmptyText);

        // No cursor yet; onLoadFinished swaps one in.
        mAdapter = new SearchResultsAdapter(getActivity(), null, 0);
        mSearchResultsList.setAdapter(mAdapter);

        mSearchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The tag is set in bindView; getIntentForMime may return null, in which case the
                // tap does nothing.
                FileMetaData file = (FileMetaData) view.getTag();
                Intent intent = LorladorUtil.getIntentForMime(getSherlockActivity(), file, null);
                if (intent != null) {
                    getSherlockActivity().startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A loader kept for this fragment, as across a rotation, is reused with its data instead
        // of calling onCreateLoader for mQuery again.
        mLoaderManager.initLoader(SEARCH_RESULTS_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
        case SEARCH_RESULTS_LOADER:
            // mQuery was read in onCreate, before onActivityCreated calls initLoader, so it is set
            // here.
            loader = new SearchResultsLoader(getActivity(), mQuery);
            break;
        }

        if (loader != null) {
            // Progress indicator shown when a loader is created and hidden in onLoadFinished.
            getSherlockActivity().setProgressBarIndeterminateVisibility(
                    Boolean.TRUE);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
                Boolean.FALSE);
        // A null cursor is skipped, and the adapter keeps whatever cursor it already had.
        if (mAdapter != null && data != null) {
            data.moveToFirst();
            // swapCursor leaves the previous cursor open, unlike changeCursor.
            mAdapter.swapCursor(data);
        }

        // Checked after the swap: a query with zero hits gives count 0 and the no-results text, as
        // does a null cursor when no earlier one was set.
        if (mAdapter != null && mAdapter.getCount() == 0) {
            mEmptyText.setText(R.string.search_no_results_fonud);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Drops the adapter's hold on the cursor being released.
            mAdapter.swapCursor(null);
        }
    }

    private static class SearchResultsAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public SearchResultsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView name = (TextView) view
                    .findViewById(R.id.list_search_results_item_title);
            TextView info = (TextView) view
                    .findViewById(R.id.list_search_results_item_info);

            // Built anew on each bind, so a recycled row view's tag always matches the row it now
            // shows.
            FileMetaData file = new FileMetaData();
            file.mName = cursor.getString(1);
            file.mServerId = cursor.getString(2);
            file.mPath = cursor.getString(3);
            file.mMime = cursor.getString(4);
            file.mSize = cursor.getString(5);
            file.mAlbum = cursor.getString(6);

            view.setTag(file);
            name.setText(file.mName);
            // The second line shows the MIME type; size and path are kept only in the tag.
            info.setText(file.mMime);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; bindView fills in its text and tag.
            View view = mInflater.inflate(R.layout.list_search_results_item,
                    null);
            return view;
        }

    }

    /**
     * Static, holding only the query string and no reference to the fragment.
     */
    private static class SearchResultsLoader extends AsyncLoader<Cursor> {
        private String mQuery;

        public SearchResultsLoader(Context context, String query) {
            super(context);
            mQuery = query;
        }

        @Override
        public Cursor loadInBackground() {
            // The selection is null and the query goes only in selectionArgs. How the provider
            // matches it is up to LorladorSearchProvider.
            Cursor c = getContext().getContentResolver().query(
                    LorladorSearchProvider.CONTENT_URI, PROJECTION, null,
                    new String[] { mQuery }, null);

            return c;
        }

    }
}
