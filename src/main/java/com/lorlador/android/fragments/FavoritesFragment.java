/*
 * Lists the favorites stored in the local database, shows download progress for each one, and lets
 * the user resume queued downloads or cancel a favorite. A loader queries the database off the
 * main thread, and onLoadFinished hands the cursor to the adapter, which turns each row into a
 * Favorite and tags the row view with it. Two broadcast receivers drive updates: a refresh
 * broadcast restarts the loader, and a progress broadcast stores the latest file and percentage
 * and makes the adapter rebind its rows. Both receivers are registered in onCreate and
 * unregistered in onDestroy. A cancel toggle opens a confirmation dialog, whose result comes back
 * through onActivityResult under request code UNFAVORITE_DLG.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Favorite;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.fragments.dialogs.ConfirmUnfavoriteDialog;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

public class FavoritesFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FavoritesFragment.class.getSimpleName();
    /**
     * Loader id. onCreateLoader builds a loader only for this id, and both initLoader and
     * restartLoader use it.
     */
    private static final int LOADER_FAVORITES = 1;
    /**
     * This tag is used both to show the confirm dialog and to look it up, so a second tap while
     * the dialog is open does not stack another one.
     */
    private static final String CONFIRM_UNFAVORITE_DLG_TAG = "confirmUnfavorite";
    /**
     * Request code that binds the confirm dialog to this fragment as its target. onActivityResult
     * ignores every other code.
     */
    private static final int UNFAVORITE_DLG = 1;

    private ListView mFavoritesList;
    private FavoritesAdapter mFavoritesAdapter;
    private DownloadReceiver mDownloadReceiver;
    private FavoritesRefreshReceiver mRefreshReceiver;
    private Button mResumeButton;
    private IntentFilter mDownloadFilter;
    private IntentFilter mFilter;
    /**
     * Toggle of the row whose cancel button was tapped last. It is unchecked again when the dialog
     * result arrives.
     */
    private ToggleButton mCurrentCancel = null;

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers are registered on the activity before any view exists, and they stay
        // registered until onDestroy. That pairing must be kept, or a receiver leaks or is
        // unregistered twice.
        mRefreshReceiver = new FavoritesRefreshReceiver();
        mFilter = new IntentFilter("com.lorlador.android.ACTION_REFRESH_FAVORITES");
        getActivity().registerReceiver(mRefreshReceiver, mFilter);

        mDownloadReceiver = new DownloadReceiver();
        mDownloadFilter = new IntentFilter("com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS");
        getActivity().registerReceiver(mDownloadReceiver, mDownloadFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFavoritesList = (ListView) view.findViewById(R.id.favorites_list);
        // The adapter starts without a cursor. Rows appear only once onLoadFinished swaps in the
        // loader's cursor.
        mFavoritesAdapter = new FavoritesAdapter(getActivity(), null, 0);
        mFavoritesList.setAdapter(mFavoritesAdapter);

        mResumeButton = (Button) view.findViewById(R.id.favorites_resume);
        LorladorDatabase db = LorladorDatabase.getInstance(getActivity());
        // Only the row count of the pending-download cursor is needed, so the cursor is closed
        // straight away.
        Cursor downloads = db.getFileToDownload();
        int nNeedToDownload = downloads.getCount();
        downloads.close();
        int downloadthreads = LorladorDownloader.getInstance(getActivity().getApplication()).getDownloadThreadsCount();
        // Resume shows only when downloads are pending and no download thread is running. For
        // example, 3 pending with 0 threads shows it; 3 pending with 2 threads hides it.
        if (nNeedToDownload > 0 && downloadthreads == 0) {
            mResumeButton.setVisibility(View.VISIBLE);
            mResumeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LorladorDownloader downloader = LorladorDownloader.getInstance(getActivity().getApplication());
                    // Reloads the download queue from the database. The button is hidden
                    // afterwards so it cannot start the queue twice.
                    downloader.GetFilesToDownloadFromDB();
                    mResumeButton.setVisibility(View.GONE);
                }
                
            });
        } else {
            mResumeButton.setVisibility(View.GONE);
        }

        View emptyView = view.findViewById(R.id.favorites_list_empty_view);
        mFavoritesList.setEmptyView(emptyView);

        // Opens a downloaded favorite, otherwise tells the user it is still downloading
        mFavoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tag is the Favorite built in bindView, which is why the cast to Favorite
                // below holds for rows of this list.
                FileMetaData file = (FileMetaData) view.getTag();

                if (((Favorite) file).mDownloaded) {
                    // This is favorite metadata.
                    file.mIsFavorite =  true;
                    // The favorite flag is set before the intent is built. A null intent starts
                    // nothing.
                    Intent action = getIntentForFile(file);

                    if (action != null) {
                        startActivity(action);
                    }
                } else {
                    /*
                     * this file needs to be downloaded
                     */

                    ErrorAlertDialogFragment dialog = ErrorAlertDialogFragment.newInstance(null, getSherlockActivity().getString(R.string.favorite_downloading_message),
                            false);
                    // Shown untagged, so repeated taps on a row that is still downloading each
                    // open a new message.
                    dialog.show(getFragmentManager(), null);
                }

            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change. requery restarts it instead.
        getLoaderManager().initLoader(LOADER_FAVORITES, null, this);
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
        // Undoes the two registrations made in onCreate.
        getActivity().unregisterReceiver(mRefreshReceiver);
        getActivity().unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UNFAVORITE_DLG) {
            if(resultCode == Activity.RESULT_OK){
                // The dialog's result carries the file name under "file_name". Here it only fills
                // the toast text.
                String filename = data.getExtras().getString("file_name").toString();

                LorladorDatabase db = LorladorDatabase.getInstance(getActivity());
                Cursor downloads = db.getFileToDownload();
                int nDownloadLeftNeeded = downloads.getCount();
                downloads.close();
                int downloadthreads = LorladorDownloader.getInstance(getActivity().getApplication()).getDownloadThreadsCount();

                // A pending count of exactly 1 is taken as the file just cancelled. With no thread
                // running, nothing is left to resume, so the button is hidden.
                if(mResumeButton.isShown() && nDownloadLeftNeeded == 1 && downloadthreads == 0)
                    mResumeButton.setVisibility(View.GONE);

                Toast.makeText(getActivity(), getString(R.string.notification_download_cancel, filename), Toast.LENGTH_LONG).show();
            }
            // Runs for both OK and cancel, so the tapped toggle never stays checked after the
            // dialog closes.
            if(mCurrentCancel != null)
                mCurrentCancel.setChecked(false);
        }
    }
    
    /**
     * Reloads the favorites list from the database.
     */
    public void requery() {
        // restartLoader drops the current load and queries again. The refresh receiver calls this
        // on each refresh broadcast.
        getLoaderManager().restartLoader(LOADER_FAVORITES, null, this);
    }    

    // Gets file's MIME and return the correct action made by that type of file after clicked.
    private Intent getIntentForFile(FileMetaData file) {
        return LorladorUtil.getIntentForMime(getSherlockActivity(), file, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than LOADER_FAVORITES returns null.
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_FAVORITES:
                loader = new FavoritesLoader(getActivity());
                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mFavoritesAdapter != null) {
            // The null check covers a load that finishes while no adapter exists.
            mFavoritesAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mFavoritesAdapter != null) {
            // Clears the adapter's cursor when the loader is reset, so the list stops reading rows
            // from it.
            mFavoritesAdapter.swapCursor(null);
        }
    }
    
    /**
     * Runs getFavorites through AsyncLoader's background load. It is a static class, so it holds
     * no reference to the fragment.
     */
    private static class FavoritesLoader extends AsyncLoader<Cursor> {

        private LorladorDatabase mDb;

        public FavoritesLoader(Context context) {
            super(context);


            mDb = LorladorDatabase.getInstance(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getFavorites();

            return c;
        }
    };
    
    private class FavoritesRefreshReceiver extends BroadcastReceiver {
        public FavoritesRefreshReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each refresh broadcast reloads the whole list.
            requery();
        }
        
    }

    private class FavoritesAdapter extends CursorAdapter {

        private LayoutInflater mInflater;

        public FavoritesAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressLint("DefaultLocale")
        @SuppressWarnings("deprecation")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView name = (TextView) view.findViewById(R.id.list_favorite_item_title);
            final TextView info = (TextView) view.findViewById(R.id.list_favorite_item_info);
            final ProgressBar pb = (ProgressBar) view.findViewById(R.id.list_favorite_progressbar);
            final ToggleButton cancel = (ToggleButton) view.findViewById(R.id.list_favorite_cancel);
            final TextView percentage = (TextView) view.findViewById(R.id.list_favorite_item_percentage);
            final RelativeLayout pblayout = (RelativeLayout) view.findViewById(R.id.list_favorite_progress_layout);

            // Columns are read by position, 1 through 10 in this order, and column 0 is not read.
            // A value of 1 in column 8 means downloaded; any other value means not downloaded.
            final Favorite fav = new Favorite();
            fav.mAlbum = cursor.getString(1);
            fav.mArtist = cursor.getString(2);
            fav.mName = cursor.getString(3);
            fav.mMime = cursor.getString(4);
            fav.mServerId = cursor.getString(5);
            fav.mPath = cursor.getString(6);
            fav.mSize = cursor.getString(7);
            fav.mDownloaded = cursor.getInt(8) == 1 ? true : false;
            fav.mLocalPath = cursor.getString(9);
            fav.mFileType = cursor.getInt(10);

            // This tag is what onItemClick reads back when the row is tapped.
            view.setTag(fav);
            pb.setMax(100);
            // The listener is reset on every bind, so on a recycled view it always refers to the
            // favorite of the row now shown.
            cancel.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mCurrentCancel = cancel;
                    if(getFragmentManager().findFragmentByTag(CONFIRM_UNFAVORITE_DLG_TAG) == null){
                        ConfirmUnfavoriteDialog dlgFragment = ConfirmUnfavoriteDialog.newInstance(fav);
    
                        @SuppressWarnings("unused")
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // Setting the target fragment lets the dialog deliver its result to
                        // onActivityResult with UNFAVORITE_DLG.
                        dlgFragment.setTargetFragment(FavoritesFragment.this, UNFAVORITE_DLG);
                        dlgFragment.show(getFragmentManager(), CONFIRM_UNFAVORITE_DLG_TAG);
                    }
                }
            }); 
            
            name.setText(fav.mName);

            // The size is stored as text. A non-numeric value throws here and leaves the info text
            // unchanged.
            try {
                info.setText(LorladorUtil.humanReadableByteCount(Long.valueOf(fav.mSize), true));
            } catch (NumberFormatException e) {
            }

            // Downloaded rows are white with the progress area removed. Rows still pending are
            // grey and show a bar.
            if (fav.mDownloaded) {
                name.setTextColor(Color.WHITE);
                info.setTextColor(Color.WHITE);
                pb.setVisibility(View.INVISIBLE);
                percentage.setVisibility(View.INVISIBLE);
                pblayout.setVisibility(View.GONE);
            } else {
                name.setTextColor(Color.GRAY);
                info.setTextColor(Color.GRAY);
                pb.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.VISIBLE);
                pblayout.setVisibility(View.VISIBLE);

                // Progress is shown only on the row whose title equals the name of the file in the
                // latest broadcast. For example, a broadcast of 42 sets that row's bar to 42 and
                // its label to "42%". Every other pending row shows 0.
                if (mDownloadReceiver != null && mDownloadReceiver.getFile() != null && mDownloadReceiver.getFile().mName.equals(name.getText().toString())) {
                    pb.setProgress(mDownloadReceiver.getPercentage());
                    percentage.setText(Integer.toString(mDownloadReceiver.getPercentage()) + "%");
                } else {
                    pb.setProgress(0);
                    percentage.setText("0%");
                }
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent. The list attaches the view itself.
            View view = mInflater.inflate(R.layout.list_favorites_item, null);

            return view;
        }

    }

    private class DownloadReceiver extends BroadcastReceiver {
        
        /**
         * Latest values from the progress broadcast, read by bindView through the getters below.
         */
        private int percentage = 0;
        private FileMetaData file = null;
        
        public DownloadReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The percentage drops to 0 whenever a broadcast lacks the extra. The file is left as
            // it was when the intent is null.
            percentage = 0;
            if(intent != null){
                percentage = intent.getIntExtra("download_percentage_done", 0);
                file = intent.getParcelableExtra("download_filemetadata");
            }
            // Rebinding every row is how the new percentage reaches the matching row's progress
            // bar.
            mFavoritesAdapter.notifyDataSetChanged();
        }

        public FileMetaData getFile() {
            return file;
        }

        public int getPercentage() {
            return percentage;
        }
    }
}
