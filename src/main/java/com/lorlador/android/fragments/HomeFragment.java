/*
 * Shows the home screen as a grid of tiles that launch the photo, music, document, video, folder
 * and favourites browsers, plus a tile for the most recent file. On creation it keeps its instance
 * across configuration changes and starts content requests. Once the view is first laid out,
 * GetHighlightsTask reads highlights from LorladorDatabase off the main thread and assigns each
 * one to a tile by category. On every resume it registers a receiver that repeats that refresh and
 * starts GetMostRecentTask, which loads the latest file and may attach album details. onPause
 * unregisters the receiver, so refresh broadcasts are handled only while the fragment is resumed.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.R;
import com.lorlador.android.activities.DocumentBrowserActivity;
import com.lorlador.android.activities.FavoritesActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.MusicBrowserActivity;
import com.lorlador.android.activities.PhotoAlbumsBrowserActivity;
import com.lorlador.android.activities.VideosBrowserActivity;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.views.HighlightTile;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class HomeFragment extends SherlockFragment {

    private static final String TAG = HomeFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = "HomeFragment";

    private ApplicationPreferences mPrefs;

    private LorladorDatabase mDatabase;

    private HighlightTile mMostRecent;
    private HighlightTile mMusic;
    private HighlightTile mPhotos;
    private HighlightTile mDocuments;
    private HighlightTile mVideos;
    private HighlightTile mFolders;
    private HighlightTile mFavorites;

    private RelativeLayout mDismissOverlay;

    private ArrayList<Highlight> mHighlights;

    private GetMostRecentTask mMostRecentTask;
    private GetHighlightsTask mHighlightsTask;

    /**
     * One listener serves every tile and picks the target by view id, logging a Flurry event per
     * tile. The recent tile reads its Highlight from the view tag; a null tag gives a null intent,
     * so nothing launches.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = null;

            switch (view.getId()) {
                case R.id.home_photo:
                    intent = new Intent(getActivity(), PhotoAlbumsBrowserActivity.class);
                    FlurryAgent.logEvent("home_viewPhotos");
                    break;
                case R.id.home_musics:
                    intent = new Intent(getActivity(), MusicBrowserActivity.class);
                    FlurryAgent.logEvent("home_viewMusic");
                    break;
                case R.id.home_documents:
                    intent = new Intent(getActivity(), DocumentBrowserActivity.class);
                    FlurryAgent.logEvent("home_viewDocuments");
                    break;
                case R.id.home_videos:
                    intent = new Intent(getActivity(), VideosBrowserActivity.class);
                    FlurryAgent.logEvent("home_viewVideos");
                    break;
                case R.id.home_folders:
                    intent = new Intent(getActivity(), FileStructureActivity.class);
                    FlurryAgent.logEvent("home_viewFolders");
                    break;
                case R.id.home_favorites:
                    intent = new Intent(getActivity(), FavoritesActivity.class);
                    FlurryAgent.logEvent("home_viewFavorites");
                    break;
                case R.id.home_last: {
                    Highlight highlight = (Highlight) view.getTag();
                    intent = getMostRecentAction(highlight);
                    FlurryAgent.logEvent("home_viewRecent");
                    break;
                }
                default:
                    break;
            }

            // The intent stays null for an unknown id or when no recent intent is found. On API
            // 16+ the activity scales up from the tapped tile's bounds (0,0 to width,height),
            // because ActivityOptions and startActivity(Intent, Bundle) first appear at that
            // level.
            if (intent != null) {
                if (LorladorUtil.getSDKVersion() >= 16) {
                    Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                            view.getWidth(), view.getHeight()).toBundle();
                    getActivity().startActivity(intent, opts);
                } else {
                    getActivity().startActivity(intent);
                }
            }

        }
    };

    private HighlightRefreshReceiver mRefreshReceiver = new HighlightRefreshReceiver();

    /**
     * The action string must match what the sender broadcasts exactly, or refreshes never arrive.
     */
    private IntentFilter mFilter = new IntentFilter("com.lorlador.android.services.ACTION_REFRESH_HIGHLIGHTS");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment object across configuration changes, so
        // onCreate and its content requests don't repeat on every rotation.
        setRetainInstance(true);

        mPrefs = new ApplicationPreferences(getActivity());
        mDatabase = LorladorDatabase.getInstance(getActivity());
        LorladorRESTApi api = ((LorladorApplication) getSherlockActivity().getApplication()).getLorladorAPI();
        // Both requests go through the same ContentRequestUtil singleton built from the
        // application context and API. Their results aren't read here.
        ContentRequestUtil.getInstance(getSherlockActivity().getApplicationContext(), api).getEverything();

        ContentRequestUtil.getInstance(getSherlockActivity().getApplicationContext(), api)
                .getDirectoryForUndeletableFiles("/", "/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_highlight, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMostRecent = (HighlightTile) view.findViewById(R.id.home_last);
        mMostRecent.setOnClickListener(mOnClickListener);
        mMusic = (HighlightTile) view.findViewById(R.id.home_musics);
        mMusic.setOnClickListener(mOnClickListener);
        mPhotos = (HighlightTile) view.findViewById(R.id.home_photo);
        mPhotos.setOnClickListener(mOnClickListener);
        mDocuments = (HighlightTile) view.findViewById(R.id.home_documents);
        mDocuments.setOnClickListener(mOnClickListener);
        mVideos = (HighlightTile) view.findViewById(R.id.home_videos);
        mVideos.setOnClickListener(mOnClickListener);
        mFolders = (HighlightTile) view.findViewById(R.id.home_folders);
        mFolders.setOnClickListener(mOnClickListener);
        mFavorites = (HighlightTile) view.findViewById(R.id.home_favorites);
        mFavorites.setOnClickListener(mOnClickListener);

        // Tiles have zero width before layout, so the highlight refresh waits for the first layout
        // pass where mMostRecent is wider than zero. It then removes the listener, so the refresh
        // runs once per view creation. The method's name changed at API 16, hence the version
        // branch and the NewApi suppression.
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                if (mMostRecent.getWidth() > 0) {
                    refreshTiles();
                    if (LorladorUtil.getSDKVersion() < 16) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onPause, keeping the register and
        // unregister calls paired.
        getActivity().registerReceiver(mRefreshReceiver, mFilter);

        // A fresh task is created each time because an AsyncTask instance can be executed only
        // once.
        mMostRecentTask = new GetMostRecentTask();
        mMostRecentTask.execute();

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mRefreshReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called from the first layout pass and from each refresh broadcast; each call starts a new
     * task that overwrites mHighlightsTask.
     */
    private void refreshTiles() {
        mHighlightsTask = new GetHighlightsTask();
        mHighlightsTask.execute();
    }

    /**
     * Tries an intent from the file first. If that gives null or a plain ACTION_VIEW, the
     * mime-based intent replaces it, and that intent may itself be null. A null highlight returns
     * null.
     */
    private Intent getMostRecentAction(Highlight highlight) {
        Intent intent = null;

        if (highlight != null) {
            // Get the intent based on the lorlador path of the file
            intent = LorladorUtil.getIntentForFile(getActivity(), highlight, null);

            // if no intent is found, or it is a plain view intent, use the mime type
            if (intent == null || (intent.getAction() != null && intent.getAction().equals(
                    Intent.ACTION_VIEW))) {
                intent = LorladorUtil.getIntentForMime(getActivity(), highlight, null);
            }
        }

        return intent;
    }

    private class HighlightRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTiles();
        }

    }

    /**
     * The API is fetched on the main thread in onPreExecute, the database is read in
     * doInBackground, and the tile is updated on the main thread in onPostExecute.
     */
    private class GetMostRecentTask extends AsyncTask<Void, Void, Void> {

        private Highlight mRecent;
        private LorladorRESTApi mApi;

        @Override
        protected void onPreExecute() {
            mApi = ((LorladorApplication) getActivity().getApplication()).getLorladorAPI();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mRecent = mDatabase.getMostRecentFile();

            LogUtil.d(TAG, "The most recent file is: " + mRecent);

            if (mRecent != null) {
                // The category is forced to recent so the tile treats this file as the recent
                // highlight, whatever the database stored.
                mRecent.mCategory = Highlight.Category.recent;
                // Only file type 1000 triggers an album lookup; every other type is shown as
                // loaded.
                switch (mRecent.mFileType) {
                    case 1000:
                        getAlbum();
                        break;
                    default:
                        break;
                }
            }

            // Wait until the tile has been laid out
            while (mMostRecent.getWidth() == 0) {
                // Polls once a second on the background thread, so onPostExecute only runs after
                // the tile has a non-zero width.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        private void getAlbum() {
            // Get album name and artist
            final String albumName = mRecent.mAlbum;
            final String artist = mRecent.mArtist;

            // The album is looked up by name alone, so one of another artist is not attached. A
            // null name leaves mAlbumDetail untouched.
            if (albumName != null) {
                // Find album
                Album highlightAlbum = mDatabase.getAlbum(albumName);
                // TextUtils.equals treats two nulls as equal, so a null artist matches an album
                // whose artist is also null.
                if (highlightAlbum != null && TextUtils.equals(artist, highlightAlbum.mArtist)) {
                    mRecent.mAlbumDetail = highlightAlbum;
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no recent file in the database, the tile keeps whatever it already shows.
            if (mRecent != null) {
                mMostRecent.setHighlight(mRecent, mApi);
            }
        }

    }

    /**
     * mHighlights is a fragment field, written in doInBackground and read in onPostExecute. A null
     * result changes no tile.
     */
    private class GetHighlightsTask extends AsyncTask<Void, Void, Void> {

        private LorladorRESTApi mApi;

        @Override
        protected void onPreExecute() {
            mApi = ((LorladorApplication) getActivity().getApplication()).getLorladorAPI();
        }

        @Override
        protected Void doInBackground(Void... params) {

            mHighlights = mDatabase.getHighlights();
            if (mHighlights == null) {
                LogUtil.d(TAG, "We don't have any highlights so we'll check with the server");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mHighlights != null) {
                for (Highlight highlight : mHighlights) {
                    Highlight.Category category = highlight.mCategory;
                    LogUtil.d(TAG, "Catetory: " + category);
                    // Each highlight goes to the tile for its category. Categories without a case
                    // fall to default and are skipped, and mFolders never receives a highlight
                    // here. A later highlight with the same category overwrites the earlier one on
                    // that tile.
                    switch (category) {
                        case recent:
                            mMostRecent.setHighlight(highlight, mApi);
                            break;
                        case music:
                            mMusic.setHighlight(highlight, mApi);
                            break;
                        case photos:
                            mPhotos.setHighlight(highlight, mApi);
                            break;
                        case documents:
                            mDocuments.setHighlight(highlight, mApi);
                            break;
                        case videos:
                            mVideos.setHighlight(highlight, mApi);
                            break;
                        case favorites:
                            mFavorites.setHighlight(highlight, mApi);
                            break;
                        default:
                            break;
                    }
                }

                // Runs once after the loop, and only when highlights were loaded.
                mFolders.printIconSize();

            }
        }

    }
}
