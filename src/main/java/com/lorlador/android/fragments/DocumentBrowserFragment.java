/*
 * Shows the documents stored in the local database and keeps the list current. onCreate registers
 * two receivers and asks for a non-forced network refresh. The refresh's progress and finish
 * broadcasts, and file delete and favorite broadcasts, all restart the cursor loader.
 * onActivityCreated links the pull-to-refresh spinner before starting the loader. The spinner
 * turns on whenever a loader is created and goes off only when a load ends after a finish
 * broadcast has cleared mReloading. Each row's tag holds a FileMetaData built from the cursor,
 * which the tap handler and the long-press menu read.
 */
package com.lorlador.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.DocumentBrowserActivity;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.views.FileIconView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * List of documents read from the local database. It reloads when a documents refresh broadcast
 * arrives or a file is deleted or favorited, and pull-to-refresh forces a network refresh. A tap
 * opens the document.
 */
public class DocumentBrowserFragment extends BaseLorladorContextMenuFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshAttacher.OnRefreshListener {

    private static final String TAG = DocumentBrowserFragment.class.getSimpleName();
    /**
     * Used by both initLoader and restartLoader; onCreateLoader builds a loader only for this id.
     */
    private static final int DOCUMENTS_LOADER = 1;

    private DocumentsAdapter mAdapter;
    private PullToRefreshAttacher mPullToRefreshAttacher;

    /**
     * Listens for the documents refresh progress and finish actions and updates mReloading before
     * each reload.
     */
    private DocumentsRefreshReceiver mReceiver;
    private IntentFilter mFilter;

    /**
     * Listens for delete and favorite broadcasts; a failed delete reloads too, so the list always
     * shows what the database holds.
     */
    private FileModificationReceiver mFileModificationReceiver;
    private FileModificationReceiver.OnFileDeleteListener mFileDeletedListener;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts true so the spinner stays on until the finish broadcast arrives.
        mReloading = true;

        mReceiver = new DocumentsRefreshReceiver();
        mFilter = new IntentFilter();
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_PROGRESS");
        mFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_FINISH");
        // Registered here and unregistered in onDestroy.
        getActivity().registerReceiver(mReceiver, mFilter);

        mFileModificationReceiver = new FileModificationReceiver();
        // A favorite change reloads, so the rows' favorite flag matches the database.
        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                reload();
            }
        };
        mFileDeletedListener = new FileModificationReceiver.OnFileDeleteListener() {
            @Override
            public void onFileDeletedSuccess() {
                reload();
            }

            @Override
            public void onFileDeletedFailed() {
                reload();
            }
        };
        mFileModificationReceiver.setFileDeleteListener(mFileDeletedListener);
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);
        getActivity().registerReceiver(mFileModificationReceiver, mFileModificationReceiver.getIntentFilter());

        // Not forced; only pull-to-refresh passes true.
        networkRefresh(false);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreate; unregistering a receiver that was never
        // registered throws, so these must stay in step.
        getActivity().unregisterReceiver(mReceiver);
        getActivity().unregisterReceiver(mFileModificationReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_document_browser, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here so that BaseLorladorContextMenuFragment.onActivityCreated, which runs later,
        // can register it for the context menu.
        mItemsView = (ListView) view.findViewById(R.id.document_browser_list);

        // Starts with no cursor; onLoadFinished swaps one in.
        mAdapter = new DocumentsAdapter(getActivity(), null, 0);
        mItemsView.setAdapter(mAdapter);
        mItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The FileMetaData that bindView stored on this row.
                FileMetaData document = (FileMetaData) view.getTag();
                // For a document this shows the download dialog, which opens the file once it is
                // fetched, and returns null.
                Intent action = LorladorUtil.getIntentForMime(getSherlockActivity(), document, null);
                if (action != null) {
                    startActivity(action);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The attacher must be set before initLoader, because onCreateLoader uses it.
        mPullToRefreshAttacher = ((DocumentBrowserActivity) getSherlockActivity()).getPullToRefreshAttacher();
        mPullToRefreshAttacher.setRefreshableView(mItemsView, this);

        // If a loader with this id already exists, as after a configuration change, initLoader
        // reuses it and its last result instead of calling onCreateLoader.
        getLoaderManager().initLoader(DOCUMENTS_LOADER, null, this);
    }

    private void reload() {
        // restartLoader drops any load in progress and calls onCreateLoader again, which turns the
        // spinner back on.
        getLoaderManager().restartLoader(DOCUMENTS_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id returns null and leaves the spinner untouched.
        Loader<Cursor> loader = null;
        switch (id) {
        case DOCUMENTS_LOADER:
            loader = new DocumentsLoader(getActivity());
            break;
        }
        if (loader != null) {
            mPullToRefreshAttacher.setRefreshing(true);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter != null) {
            mAdapter.swapCursor(cursor);
        }

        // The spinner stays on through progress reloads and goes off after the finish broadcast.
        if (!mReloading) {
            mPullToRefreshAttacher.setRefreshing(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            // Empties the list, so the adapter keeps no cursor from a loader that is being reset.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        networkRefresh(true);
    }

    public void networkRefresh(boolean force) {
        // Asks for the "documents" list with the API object the application holds. force is true
        // from pull-to-refresh and false from onCreate.
        ContentRequestUtil.getInstance(getSherlockActivity(),
                ((LorladorApplication) getSherlockActivity().getApplication()).getLorladorAPI()).getList(force,
                "documents", null, null);
    }

    /**
     * Static, so it keeps no reference to the fragment; its only state is the shared database
     * instance.
     */
    private static class DocumentsLoader extends AsyncLoader<Cursor> {
        private LorladorDatabase mDb;

        public DocumentsLoader(Context context) {
            super(context);
            mDb = LorladorDatabase.getInstance(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getDocuments();
            return c;
        }
    }

    /**
     * Inner adapter: each bind turns a cursor row into a FileMetaData, shows its name and readable
     * size, and passes it to the icon view.
     */
    private class DocumentsAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public DocumentsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A fresh object on every bind, so a recycled row view's tag never points at an
            // earlier row's data.
            FileMetaData file = new FileMetaData();
            // Column layout of getDocuments: 1 name, 2 artist, 3 server id, 4 path, 5 mime, 6
            // size, 7 favorite, 8 mirrored, 9 file type.
            file.mName = cursor.getString(1);
            file.mArtist = cursor.getString(2);
            file.mServerId = cursor.getString(3);
            file.mPath = cursor.getString(4);
            file.mMime = cursor.getString(5);
            file.mSize = cursor.getString(6);
            // Only the stored value 1 counts as true; any other value is false.
            file.mIsFavorite = cursor.getInt(7) == 1 ? true : false;
            file.mMirrored = cursor.getInt(8) == 1 ? true : false;
            file.mFileType = cursor.getInt(9);

            FileIconView icon = (FileIconView) view.findViewById(R.id.list_document_browser_item_icon);
            TextView name = (TextView) view.findViewById(R.id.list_document_browser_item_title);
            TextView info = (TextView) view.findViewById(R.id.list_document_browser_item_info);

            name.setText(file.mName);
            // Cleared first because a recycled row may still show the previous row's size.
            info.setText(null);
            if (file.mSize != null) {
                // A size that does not parse leaves the info line empty.
                try {
                    // Long.valueOf parses the stored text before formatting; for example, "2048"
                    // gives 2048. Text such as "12kb" throws and is caught.
                    info.setText(LorladorUtil.humanReadableByteCount(Long.valueOf(file.mSize), true));
                } catch (NumberFormatException e) {
                }
            }

            // Read back by the click listener and by ContextMenuUtils.
            view.setTag(file);

            icon.setFileMetaData(file);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated with a null parent, so root layout params from the XML are not applied;
            // bindView fills in the content.
            final View view = mInflater.inflate(R.layout.list_document_browser_item, null);
            return view;
        }
    }

    /**
     * Progress sets mReloading and finish clears it. Either one reloads the list, so it fills in
     * as the refresh goes on.
     */
    private class DocumentsRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With this filter, any action other than progress is the finish action, which clears
            // mReloading.
            if (intent.getAction().equals("com.lorlador.android.services.ACTION_REFRESH_DOCUMENTS_PROGRESS")) {
                mReloading = true;
            } else {
                mReloading = false;
            }
            // Both actions reload. After a finish broadcast, onLoadFinished sees mReloading false
            // and turns the spinner off.
            reload();
        }
    }
}
