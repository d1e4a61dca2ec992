/*
 * Provides the shared base for music browser pages that each show one database query in one
 * ListView. The subclass supplies the loader id, layout, adapter, query and tap action. The order
 * of calls matters: onViewCreated builds the list and adapter, then onActivityCreated starts the
 * loader. The loader runs query on a background thread, and onLoadFinished swaps the resulting
 * cursor into the adapter. reload restarts the same loader, which is how the host activity
 * refreshes the page when new data has been stored.
 */
package com.lorlador.android.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlador.android.activities.MusicBrowserActivity;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.utils.AsyncLoader;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * A MusicBrowserActivity page that shows one query of the local database in one list: the albums
 * page and the tracks page. A tap goes to onRowClick, a long press shows the row's context menu.
 */
public abstract class MusicListFragment extends BaseMusicFragment implements PullToRefreshAttacher.OnRefreshListener {

    private static final String TAG = MusicListFragment.class.getSimpleName();

    /**
     * Registered on the hosting activity's LoaderManager, like MusicArtistsFragment's loaders, so
     * each page must pass an id that no other page uses.
     */
    private final int mLoaderId;
    /**
     * A layout resource that must contain a ListView with the id held in mListId.
     */
    private final int mLayoutId;
    private final int mListId;

    private ListView mList;
    private CursorAdapter mAdapter;

    /**
     * A subclass passes its own constants here, so every instance of that page reuses the same
     * loader id.
     */
    protected MusicListFragment(int loaderId, int layoutId, int listId) {
        mLoaderId = loaderId;
        mLayoutId = layoutId;
        mListId = listId;
    }

    /** The adapter that binds the query's rows and tags each row with its item. */
    protected abstract CursorAdapter createAdapter();

    /** The page's rows; runs off the UI thread. */
    protected abstract Cursor query(LorladorDatabase db);

    /** A tap on a row. */
    protected abstract void onRowClick(View row);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutId, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (ListView) view.findViewById(mListId);
        // The adapter starts without a cursor and shows nothing until the first onLoadFinished
        // swaps one in.
        mAdapter = createAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands over the row view rather than the position, because subclasses read the
                // item from the row's tag.
                onRowClick(view);
            }

        });
        // Long presses on the list open the context menu, which this fragment and its subclasses
        // supply.
        registerForContextMenu(mList);

        // Casts the host to MusicBrowserActivity, so this page can only be hosted by that
        // activity.
        attachPullToRefreshAttacher();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses a loader that already exists with this id on the activity's manager,
        // for example after a rotation, instead of querying again. This runs after onViewCreated,
        // so mAdapter is already set when results arrive.
        getSherlockActivity().getSupportLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public void reload() {
        // restartLoader drops any running load and runs query again, so the list is refilled with
        // the current database contents.
        getSherlockActivity().getSupportLoaderManager().restartLoader(mLoaderId, null, this);
    }

    @Override
    public void attachPullToRefreshAttacher() {
        ((MusicBrowserActivity) getSherlockActivity()).getPullToRefreshAttacher().setRefreshableView(mList, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The database is fetched on the UI thread, and only the query itself runs in the
        // background.
        final LorladorDatabase db = LorladorDatabase.getInstance(getActivity());
        return new AsyncLoader<Cursor>(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // Runs on the loader's worker thread, so subclasses must not touch views inside
                // query.
                return query(db);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Skips the swap when no adapter has been created yet.
        if (mAdapter != null) {
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Detaches the adapter from the cursor the loader is letting go of, leaving the list
            // empty.
            mAdapter.swapCursor(null);
        }
    }
}
