/*
 * Shows one level of the remote file tree as a list and lets the user open files, enter folders,
 * cancel pending uploads and pull to refresh. setupViews picks one of two data paths with
 * isSyntheticFilePath. Ordinary folders use NormalFileLoader, whose database Cursor is swapped
 * into a NormalFileAdapter. The root, "/Mirrored Folders" and device levels use
 * SyntheticFileLoader, whose List is wrapped in a new SyntheticFileAdapter on every load. After
 * that, the runtime class of mAdapter decides which loader ID is restarted, so setupViews (run
 * from onViewCreated) must come before onActivityCreated. Broadcast receivers registered in
 * onResume and unregistered in onPause reload the list or update upload progress in visible rows.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.LorladorConstants;
import com.lorlador.android.LorladorMenuItem;
import com.lorlador.android.LorladorRequestCode;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.dialogs.ConfirmRemoveAfileUploadDialog;
import com.lorlador.android.receivers.FileModificationReceiver;
import com.lorlador.android.services.ClientActionService;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.ContextMenuUtils;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.ViewUtils;
import com.lorlador.android.views.FileIconView;
import com.flurry.android.FlurryAgent;
import com.fennenia.android.QuickAction;

import java.io.File;
import java.util.Collections;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Fragment for one folder level; it is both the callback for its loaders and the pull-to-refresh
 * listener, and subclasses can override the adapter factories and the protected flags.
 */
public class FileStructureFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Object>,
                                                                       PullToRefreshAttacher.OnRefreshListener {
    
    private static final String TAG = FileStructureFragment.class.getSimpleName();
    
    /**
     * Display path of this level, "/" at the root; child paths are built by appending names, and
     * the value is matched against fixed strings to choose synthetic or normal listing.
     */
    protected String mAbsoluteParentPath;
    
    /**
     * Sync type of the folder that was opened; isSyntheticFilePath reads it only when the path is
     * "/Lorlador Infinite Drive".
     */
    protected String mSyncType;
    
    /**
     * Remote path handed to the loaders and to ContentRequestUtil; at the root it is replaced by
     * the path the synthetic loader ended on, and canUploadHere is false while it is "/".
     */
    protected String mLorladorPath;
    
    private TextView mFileLevelName;
    
    private ListView mFileList;
    
    /**
     * Its runtime class, NormalFileAdapter or SyntheticFileAdapter, is what onActivityCreated,
     * requeryCursor, networkRefresh and onLoadFinished use to choose the loader; for synthetic
     * levels it is replaced on every load.
     */
    protected BaseAdapter mAdapter;
    
    /**
     * Loader IDs; 3 builds the same SyntheticFileLoader as 2 but with networkRefresh true, so the
     * background load forces a fetch before reading the database.
     */
    private static final int NORMAL_FILES_LOADER = 1,
                             SYNTHETIC_FILES_LOADER = 2,
                             SYNTHETIC_FILES_LOADER_NETWORK_REFRESH = 3;

    private FileStructureRefreshReceiver mRefreshReceiver;
    
    private ManualUploadProgressReceiver mUploadReceiver;
    
    private FileModificationReceiver mFileModificationReceiver;
    
    private IntentFilter mRefreshFilter;
    
    private IntentFilter mUploadFilter;
    
    private TextView mFolderEmptyText;
    
    /**
     * Read from the arguments; it is passed on to child folders and is also required by
     * canUploadHere.
     */
    protected boolean mContentsDeletable = true;

    protected boolean mHideBackupFolder = false;
    
    /**
     * Forwarded to SyntheticFileLoader, which hands it to buildInfiniteDriveContent; it is only
     * read when a synthetic loader is created.
     */
    protected boolean mHideMirroredFolder = false;

    /**
     * Read once in setupViews, so a subclass must set it before the view is created.
     */
    protected boolean mContextMenuEnabled = true;

    protected boolean mCanUploadHere = true;
    
    /**
     * Stays null for FileUploadFragment instances, which is why every use checks for null.
     */
    private PullToRefreshAttacher mPullToRefreshAttacher;
    
    /**
     * One listener shared by the popups of all rows; each row passes its own position when it
     * attaches it.
     */
    private QuickAction.LorladorQuickActionItemClickListener mActionItemClickListener = new QuickAction.LorladorQuickActionItemClickListener(FileStructureFragment.this);
    
    private FileModificationReceiver.OnFileDeleteListener mFileDeleteListener;
    private FileModificationReceiver.OnFilesFavoritedListener mFilesFavoritedListener;
    private FileModificationReceiver.OnFolderCreatedListener mFolderCreatedListener;
    /**
     * Cancel toggle of the row whose upload removal dialog was opened last; onActivityResult
     * unchecks it when the dialog returns.
     */
    private ToggleButton mCurrentCancel = null;
        
    /**
     * Packs the arguments under the keys that onCreate reads back; a null parentPath or
     * lorladorPath becomes "/" in onCreate.
     */
    public static FileStructureFragment newInstance(String parentPath, String lorladorPath, boolean
        contentsDeletable, String synctype) {
        FileStructureFragment f = new FileStructureFragment();
        Bundle args = new Bundle();
        args.putString("absolute_parent_path", parentPath);
        args.putString("lorlador_path", lorladorPath);
        args.putBoolean("contents_deletable", contentsDeletable);
        args.putString("lorlador_sync_type", synctype);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, this + " onCreate");
        Bundle args = getArguments();
        mAbsoluteParentPath = args.getString("absolute_parent_path");
        mLorladorPath = args.getString("lorlador_path");
        mContentsDeletable = args.getBoolean("contents_deletable");
        mSyncType = args.getString("lorlador_sync_type");
        
        // Missing paths fall back to the root, so later code can call equals on them without a
        // null check.
        if (mAbsoluteParentPath == null) {
            mAbsoluteParentPath = "/";
        }
        
        if (mLorladorPath == null) {
            mLorladorPath = "/";
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_file_structure, container, false);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Creates mAdapter here, before onActivityCreated reads it to pick the first loader.
        setupViews(view);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays -1 only if mAdapter is neither adapter type.
        int loaderId = -1;
        if (mAdapter instanceof NormalFileAdapter) {
            loaderId = NORMAL_FILES_LOADER;
        } else if (mAdapter instanceof SyntheticFileAdapter) {
            loaderId = SYNTHETIC_FILES_LOADER;
        }
        
        // FileUploadFragment gets no pull-to-refresh; for every other instance the host must be a
        // FileStructureActivity, or the cast throws ClassCastException.
        if (!(FileStructureFragment.this instanceof FileUploadFragment)) {
            mPullToRefreshAttacher = ((FileStructureActivity)getSherlockActivity()).getPullToRefreshAttacher();
            mPullToRefreshAttacher.setRefreshableView(mFileList, this);
        }
        
        // restartLoader, unlike initLoader, discards an existing loader with the same ID, so the
        // list is read from the database again each time the activity is created.
        getLoaderManager().restartLoader(loaderId, null, this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Receivers and filters are built anew on each resume and paired with the unregister calls
        // in onPause, so no receiver outlives the paused state.
        mRefreshReceiver = new FileStructureRefreshReceiver();
        mRefreshFilter = new IntentFilter();
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_PROGRESS");
        mRefreshFilter.addAction("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH");
        
        mUploadReceiver = new ManualUploadProgressReceiver();
        mUploadFilter = new IntentFilter();
        mUploadFilter.addAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
        
        mFileModificationReceiver = new FileModificationReceiver();
        
        // Deleting, favouriting and folder creation only reload from the local database
        // (requeryCursor(false)) and do not ask the network again; a failed folder creation
        // changes nothing.
        mFileDeleteListener = new FileModificationReceiver.OnFileDeleteListener() {
            
            @Override
            public void onFileDeletedSuccess() {
                requeryCursor(false);
            }
            
            @Override
            public void onFileDeletedFailed() {
                requeryCursor(false);
            }
        };
        
        mFilesFavoritedListener = new FileModificationReceiver.OnFilesFavoritedListener() {
            @Override
            public void onFilesFavorited() {
                requeryCursor(false);
            }
        };
        
        mFolderCreatedListener = new FileModificationReceiver.OnFolderCreatedListener() {
            
            @Override
            public void onFolderCreatedSuccess() {
                requeryCursor(false);
            }
            
            @Override
            public void onFolderCreatedFailed() {
            }
        };
        
        mFileModificationReceiver.setFileDeleteListener(mFileDeleteListener);
        mFileModificationReceiver.setFilesFavoritedListener(mFilesFavoritedListener);
        mFileModificationReceiver.setFolderCreatedListener(mFolderCreatedListener);
        
        getActivity().registerReceiver(mRefreshReceiver, mRefreshFilter);
        getActivity().registerReceiver(mFileModificationReceiver, mFileModificationReceiver.getIntentFilter());
        getActivity().registerReceiver(mUploadReceiver, mUploadFilter);

        // Normal folders always refresh on resume. A synthetic level refreshes only once it has
        // rows: on the first resume its adapter was created with null data, so getCount is 0 and
        // the loader started in onActivityCreated does the work instead.
        if (mAdapter instanceof NormalFileAdapter || 
                (mAdapter instanceof SyntheticFileAdapter && mAdapter.getCount() > 0)) {
            networkRefresh(false);
        }
        
        // Keeps the pull-to-refresh spinner in step with whether any loader of this fragment is
        // still running.
        if (mPullToRefreshAttacher != null) {
            if (getLoaderManager().hasRunningLoaders()) {
                mPullToRefreshAttacher.setRefreshing(true);
            } else {
                mPullToRefreshAttacher.setRefreshing(false);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the three registrations in onResume; unregistering a receiver that was never
        // registered would throw IllegalArgumentException, so the two methods must stay paired.
        getActivity().unregisterReceiver(mRefreshReceiver);
        getActivity().unregisterReceiver(mFileModificationReceiver);
        getActivity().unregisterReceiver(mUploadReceiver);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from ConfirmRemoveAfileUploadDialog, which was given this fragment as target. On
        // RESULT_OK the upload was removed, so the folder is refreshed and a toast names the file.
        if (requestCode == LorladorRequestCode.REMOVE_A_UPLOAD_DLG) {
            if (resultCode == Activity.RESULT_OK) {
                String filename = data.getExtras().getString("file_name").toString();
                networkRefresh(false);
                Toast.makeText(getActivity(),
                        getString(R.string.notification_upload_cancel, filename),
                        Toast.LENGTH_LONG).show();
            }

            // Runs whatever the result was, so the cancel toggle never stays checked after the
            // dialog closes.
            if (mCurrentCancel != null) {
                mCurrentCancel.setChecked(false);
            }
        }
    }
    
    protected void setupViews(View view) {
        mFileLevelName = (TextView)view.findViewById(R.id.file_level_name);
        // The root has no header line; any deeper level shows its full display path.
        if (mAbsoluteParentPath.equals("/")) {
            mFileLevelName.setVisibility(View.GONE);
        } else {
            mFileLevelName.setText(mAbsoluteParentPath);
            mFileLevelName.setVisibility(View.VISIBLE);
        }
        
        mFileList = (ListView)view.findViewById(R.id.file_list);
        mFolderEmptyText = (TextView)view.findViewById(R.id.file_list_empty_view);
        // Shows the loading text until onLoadFinished switches it to the empty-folder text.
        mFolderEmptyText.setText(R.string.folder_loading_message);
        mFileList.setEmptyView(mFolderEmptyText);
        // Both adapters start with no data; SyntheticFileAdapter.getCount returns 0 for a null
        // list and CursorAdapter accepts a null cursor.
        if (isSyntheticFilePath(mAbsoluteParentPath, mSyncType)) {
            mAdapter = getNewSyntheticFileAdapter(getActivity(), R.layout.list_file_structure_item, null);
        } else {
            mAdapter = getNewNormalFileAdapter(getActivity(), null, 0);
        }
        
        mFileList.setAdapter(mAdapter);
        mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileStructure file = (FileStructure)view.getTag();
                if (file.mbUploaded) {
                    if (1 == file.mType) {
                        onFolderClicked(file);
                    } else {
                        onFileClicked(file);
                    }
                }
            }
        });
        
        if (mContextMenuEnabled) {
            registerForContextMenu(mFileList);
        }
        
        // Asks the host to rebuild the options menu for this level.
        getSherlockActivity().supportInvalidateOptionsMenu();
    }
    
    /**
     * Builds the child's display path and opens it as a new fragment. Example: at "/" a folder
     * "Photos" gives "/Photos"; at "/Photos" a folder "Trips" gives "/Photos/Trips".
     */
    protected void onFolderClicked(FileStructure file) {
        String parentPath = null;
        if (mAbsoluteParentPath.equals("/")) {
            parentPath = mAbsoluteParentPath + file.mName;
        } else {
            parentPath = mAbsoluteParentPath + File.separator + file.mName;
        }
        
        String lorladorPath = file.mPath;
        LogUtil.d(TAG, "Lorlador path: " + lorladorPath + ", parent path: " + parentPath);
        
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The child is deletable only if this level is, the folder is not being deleted, and its
        // sync type is null, empty or "regular".
        FileStructureFragment fragment = FileStructureFragment.newInstance(parentPath, lorladorPath,
                ((FileStructureFragment.isFolderDeletable(file) || (!file.mIsDeleting && file.mSyncType.equals("regular"))) && mContentsDeletable), file.mSyncType);
        
        // replace plus addToBackStack lets Back return to this level, which then reloads through
        // onActivityCreated.
        transaction.replace(R.id.general_fragment_container, fragment);
        transaction.addToBackStack(null);
        
        transaction.commit();
    }
    
    protected void onFileClicked(FileStructure file) {
        FlurryAgent.logEvent("folders_viewFile");
        
        // A null intent means no handler was found for the file, and the tap then does nothing.
        Intent action = LorladorUtil.getIntentForMime(getSherlockActivity(), file, null);
        
        if (action != null) {
            startActivity(action);
        }
        
    }
 
    /**
     * Factory hook used by setupViews and onLoadFinished, so a subclass can supply its own
     * SyntheticFileAdapter subclass.
     */
    protected SyntheticFileAdapter getNewSyntheticFileAdapter(Context context, int textResourceId, List<FileStructure> data) {
        return new SyntheticFileAdapter(context, textResourceId, data);
    }
    
    /**
     * Factory hook used by setupViews, so a subclass can supply its own NormalFileAdapter
     * subclass.
     */
    protected NormalFileAdapter getNewNormalFileAdapter(Context context, Cursor c, int flags) {
        return new NormalFileAdapter(context, c, flags);
    }

    /**
     * Wraps an intent for ClientActionService so that the upload picker can send its choice of
     * this folder.
     */
    protected ClientActionService.ActionClient setActionService(Intent intent) {
        return new ClientActionService.ActionClient(getActivity(), intent, mLorladorPath);
    }
    
    /**
     * For normal folders, asks ContentRequestUtil to fetch the directory and does not restart the
     * loader itself; the list is reloaded when FileStructureRefreshReceiver gets a refresh
     * broadcast. Synthetic levels restart their loader, passing forceRefresh through. A forced
     * refresh also turns the spinner on.
     */
    public void networkRefresh(boolean forceRefresh) {
        if (forceRefresh && mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.setRefreshing(true);    
        }
        
        if (mAdapter instanceof NormalFileAdapter) {
            ContentRequestUtil.getInstance(getSherlockActivity(), ((LorladorApplication)getSherlockActivity().getApplication()).getLorladorAPI()).getDirectory(forceRefresh, mAbsoluteParentPath, mLorladorPath);
        } else {
            requeryCursor(forceRefresh);
        }
    }
    
    /**
     * Restarts the loader that matches the adapter; networkRefresh matters only for synthetic
     * levels. With a null or unknown adapter the call does nothing.
     */
    public void requeryCursor(boolean networkRefresh) {
        int loaderId = -1;
        if (mAdapter != null) {
            if (mAdapter instanceof NormalFileAdapter) {
                loaderId = NORMAL_FILES_LOADER;
            } else if (mAdapter instanceof SyntheticFileAdapter) {
                if (networkRefresh) {
                    loaderId = SYNTHETIC_FILES_LOADER_NETWORK_REFRESH;
                } else {
                    loaderId = SYNTHETIC_FILES_LOADER;
                }
            }
        }    
        if (loaderId != -1) {
            getLoaderManager().restartLoader(loaderId, null, this);
        }
    }
    
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Loader<Object> loader = null;
        switch (id) {
        case NORMAL_FILES_LOADER:
            loader = new NormalFileLoader(getActivity(), mAbsoluteParentPath, mLorladorPath);
            break;
        case SYNTHETIC_FILES_LOADER:
            loader = new SyntheticFileLoader(getActivity(), mAbsoluteParentPath, mLorladorPath, mHideMirroredFolder);
            break;
        case SYNTHETIC_FILES_LOADER_NETWORK_REFRESH:
            loader = new SyntheticFileLoader(getActivity(), mAbsoluteParentPath, mLorladorPath, mHideMirroredFolder, true);
            break;
        }
        return loader;
    }
    
    @SuppressWarnings("unchecked")
    
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Normal folders keep the same adapter and only swap in the new Cursor.
        if (mAdapter != null) {
            if (mAdapter instanceof NormalFileAdapter) {
                ((CursorAdapter)mAdapter).swapCursor((Cursor)data);
            } else if (mAdapter instanceof SyntheticFileAdapter) {
                // SyntheticFileAdapter takes its list only in the constructor, so each load wraps
                // the list in a new adapter and sets it on the ListView.
                mAdapter = getNewSyntheticFileAdapter(getActivity(), R.layout.list_file_structure_item, (List<FileStructure>)data);
                mFileList.setAdapter(mAdapter);
                
                if (mPullToRefreshAttacher != null) {
                    mPullToRefreshAttacher.setRefreshing(false);
                }
                
                // At the root, the loader may have descended into the infinite drive and changed
                // its path. It is copied back so that canUploadHere and getLorladorPath see it.
                if (mAbsoluteParentPath.equals("/")) {
                    mLorladorPath = ((SyntheticFileLoader)loader).getLorladorPath();
                }
                
                // The options menu depends on mLorladorPath (through canUploadHere), so it is
                // rebuilt once the path may have changed.
                getSherlockActivity().supportInvalidateOptionsMenu();
            }
        }
        
        // The empty-folder text appears only once no refresh is running, so an empty list during a
        // fetch still says it is loading; without an attacher the text is left unchanged.
        if (mPullToRefreshAttacher != null && !mPullToRefreshAttacher.isRefreshing()) {
            if (mAdapter != null && mAdapter.getCount() == 0) {
                mFolderEmptyText.setText(R.string.folder_empty_message);
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // Drops the adapter's data when the loader is reset, so the list no longer shows old rows.
        if (mAdapter != null) {
            if (mAdapter instanceof NormalFileAdapter) {
                ((CursorAdapter)mAdapter).swapCursor(null);
            } else if (mAdapter instanceof SyntheticFileAdapter) {
                ((SyntheticFileAdapter)mAdapter).clear();
            }
        }
    }
    
    /**
     * Binds one database row into a list item. Columns are read by fixed index 1 to 14, so their
     * order must match the cursor returned by LorladorDatabase.getFileStructure; column 0 is not
     * read here.
     */
    protected class NormalFileAdapter extends CursorAdapter {
        
        private LayoutInflater mInflater;
        
        /**
         * Set only through the four-argument constructor; when true every row is drawn gray.
         */
        private boolean mGrayOutFile = false;
        
        public NormalFileAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public NormalFileAdapter(Context context, Cursor c, int flags, boolean grayOutFile) {
            super(context, c, flags);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mGrayOutFile = grayOutFile;
        }
        
        @Override
        public void bindView(final View view, final Context context, Cursor cursor) {
            final FileIconView icon = (FileIconView)view.findViewById(R.id.list_file_structure_item_icon);
            TextView name = (TextView)view.findViewById(R.id.list_file_structure_item_title);
            TextView info = (TextView)view.findViewById(R.id.list_file_structure_item_info);
            final ToggleButton quickaction = (ToggleButton)view.findViewById(R.id.list_file_structure_item_quickaction);
            RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.list_file_structure_upload_layout);
            TextView source = (TextView)view.findViewById(R.id.list_file_structure_item_upload_source);
            ProgressBar pb = (ProgressBar)view.findViewById(R.id.list_file_structure_item_progressbar);
            TextView percentage = (TextView)view.findViewById(R.id.list_file_structure_item_percentage);
            final ToggleButton cancel = (ToggleButton)view.findViewById(R.id.list_file_structure_item_cancel);
            
            // A new FileStructure is built for each bind; integer flag columns count as true only
            // when they equal 1.
            final FileStructure file = new FileStructure();
            file.mAlbum = cursor.getString(1);
            file.mArtist = cursor.getString(2);
            file.mName = cursor.getString(3);
            file.mMime = cursor.getString(4);
            file.mPath = cursor.getString(5);
            file.mType = cursor.getInt(6);
            file.mServerId = cursor.getString(7);
            file.mSize = cursor.getString(8);
            file.mSyncType = cursor.getString(9);
            file.mIsDeleting = (cursor.getInt(10) == 1) ? true : false;
            file.mIsFavorite = (cursor.getInt(11) == 1) ? true : false;
            file.mMirrored = (cursor.getInt(12) == 1) ? true : false;
            file.mbUploaded = (cursor.getInt(13) == 1) ? true : false;
            file.mLocalSource = cursor.getString(14);
            
            // The tag is what the item click listener and ManualUploadProgressReceiver read to
            // identify the row.
            view.setTag(file);
            name.setTag("quickaction_item_name");
            info.setTag("quickaction_item_info");
            
            // Captured now because the cursor moves on after bindView returns; the popup listener
            // receives this position.
            final int cursorPosition = cursor.getPosition();
            // shouldDisable decides whether the toggle is enabled, and the popup listener is
            // attached only to enabled toggles.
            QuickAction.shouldDisable(quickaction, file);
            if (quickaction.isEnabled()) {
                // Enlarges the toggle's touch area by 50 pixels on each side; it is posted so it
                // runs after the row has been laid out.
                view.post(ViewUtils.increaseHitRegion(view, quickaction, 50, 50, 50, 50));
                quickaction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            QuickAction qa = new QuickAction(mContext);
                            QuickAction.setup(mContext, qa, file);
                            qa.setOnActionItemClickListener(mActionItemClickListener, cursorPosition);
                            qa.setFile(file);
                            qa.setItemView(view);
                            qa.show(quickaction);
                            qa.setOnDismissListener(new QuickAction.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    quickaction.setChecked(false);
                                }
                            });
                        }
                    }
                });
            }

            // The upload panel is shown only for a file with a non-empty local source that is not
            // yet uploaded and is not mType 1. Otherwise the panel is hidden and the toggle is
            // centred vertically.
            if (file.mLocalSource == null || file.mLocalSource.isEmpty() || 1 == file.mType || file.mbUploaded) {
                layout.setVisibility(View.GONE);
                name.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
                info.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
                
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)quickaction.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                quickaction.setLayoutParams(layoutParams);
            } else {
                layout.setVisibility(View.VISIBLE);
                String sourceText = file.mLocalSource;
                // Removes the file name from the local source to show only its folder. Example:
                // "/sdcard/DCIM/a.jpg" with name "a.jpg" shows "/sdcard/DCIM/".
                sourceText = sourceText.replace(file.mName, "");
                source.setText(sourceText);
                // Progress starts at 0% on each bind; ManualUploadProgressReceiver writes later
                // values directly into the visible row.
                pb.setMax(100);
                pb.setProgress(0);
                percentage.setText("0%");
                
                name.setTextColor(Color.GRAY);
                info.setTextColor(Color.GRAY);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)quickaction.getLayoutParams();
                // A value of 0 turns the CENTER_VERTICAL rule off, so the toggle is no longer
                // centred while the upload panel is shown.
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                quickaction.setLayoutParams(layoutParams);
            }
            
            // Opens the removal dialog unless one with the same tag is already showing, so
            // repeated taps do not stack dialogs; the result comes back to onActivityResult.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentCancel = cancel;
                    if (getFragmentManager().findFragmentByTag("confirm_remove_a_upload") == null) {
                        FileToUpload filetoUpload = new FileToUpload();
                        filetoUpload.mName = file.mName;
                        filetoUpload.mSourcePath = file.mLocalSource;
                        // The destination folder is the remote path with the trailing name
                        // removed. For example, "/x/a.jpg" gives "/x/". ManualUploadProgressReceiver
                        // appends the name back to match rows.
                        filetoUpload.mDestinationPath = file.mPath.substring(0, file.mPath.length() - file.mName.length());
                        if (filetoUpload != null) {
                            ConfirmRemoveAfileUploadDialog dlgFragment = ConfirmRemoveAfileUploadDialog.newInstance(filetoUpload);
                            getFragmentManager().beginTransaction();
                            dlgFragment.setTargetFragment(FileStructureFragment.this, LorladorRequestCode.REMOVE_A_UPLOAD_DLG);
                            dlgFragment.show(getFragmentManager(), "confirm_remove_a_upload");
                        }
                    }
                }
            });
            
            // The colour check further below runs last and keeps the gray-out, so together they
            // decide the final text colour of every row.
            if (mGrayOutFile) {
                name.setTextColor(Color.GRAY);
                info.setTextColor(Color.GRAY);
            }
            icon.setFileMetaData(file);
            
            // Normal text colour only for rows that are uploaded, not being deleted and not grayed
            // out; every other row ends up gray.
            if (!mGrayOutFile && !file.mIsDeleting && file.mbUploaded) {
                name.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
                info.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
            } else {
                name.setTextColor(Color.GRAY);
                info.setTextColor(Color.GRAY);
            }
            
            // When the size parses, the size text replaces this message, so a deleting file with a
            // numeric size shows its size.
            if (file.mIsDeleting) {
                info.setText(mContext.getString(R.string.delete_file_process));
            }
            
            name.setText(file.mName);
            if (file.mSize != null) {
                // A size that is not a number is ignored and leaves whatever text info already
                // has.
                try {
                    info.setText(LorladorUtil.humanReadableByteCount(Long.valueOf(file.mSize), true));
                } catch (NumberFormatException e) {
                }
                info.setVisibility(View.VISIBLE);
                name.setPadding(0, 0, 0, 0);
            } else {
                info.setVisibility(View.GONE);
                // Without a size the info line is hidden and the name is pushed down by 15 pixels.
                name.setPadding(0, 15, 0, 0);
            }
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; bindView fills in all content afterwards.
            View view = mInflater.inflate(R.layout.list_file_structure_item, null);
            
            return view;
        }
    }
    
    /**
     * Array adapter over its own mFiles list, passed in at construction. getCount and getView read
     * mFiles, so the list kept by the ArrayAdapter superclass is not used for display. Views are
     * recycled through convertView.
     */
    protected class SyntheticFileAdapter extends ArrayAdapter {
        
        private LayoutInflater mInflater;
        
        private List<FileStructure> mFiles = null;
        
        /**
         * Set only through the four-argument constructor; when true every row is drawn gray.
         */
        private boolean mDisableFile = false;
        
        /**
         * Remembered when a row whose sync type is "infinite drive" is drawn, so it stays null
         * until that row has been rendered.
         */
        private FileStructure mInfiniteDrive = null;
        private int mLayoutRes;
        
        public SyntheticFileAdapter(Context context, int textViewResourceId, List<FileStructure> files) {
            super(context, textViewResourceId);
            mLayoutRes = textViewResourceId;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFiles = files;
        }
        
        public SyntheticFileAdapter(Context context, int textViewResourceId, List<FileStructure> files, boolean disableFile) {
            super(context, textViewResourceId);
            mLayoutRes = textViewResourceId;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFiles = files;
            mDisableFile = disableFile;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(mLayoutRes, null, false);
            }

            FileIconView icon = (FileIconView)view.findViewById(R.id.list_file_structure_item_icon);
            TextView name = (TextView)view.findViewById(R.id.list_file_structure_item_title);
            TextView info = (TextView)view.findViewById(R.id.list_file_structure_item_info);
            final ToggleButton quickaction = (ToggleButton)view.findViewById(R.id.list_file_structure_item_quickaction);
            RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.list_file_structure_upload_layout);
            TextView source = (TextView)view.findViewById(R.id.list_file_structure_item_upload_source);
            ProgressBar pb = (ProgressBar)view.findViewById(R.id.list_file_structure_item_progressbar);
            TextView percentage = (TextView)view.findViewById(R.id.list_file_structure_item_percentage);
            final ToggleButton cancel = (ToggleButton)view.findViewById(R.id.list_file_structure_item_cancel);
            
            name.setTag("quickaction_item_name");
            info.setTag("quickaction_item_info");
            
            // position indexes mFiles directly.
            final FileStructure file = mFiles.get(position);
            view.setTag(file);

            if (file.mLocalSource == null || file.mLocalSource.isEmpty() || 1 == file.mType || file.mbUploaded) {
                layout.setVisibility(View.GONE);
                name.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
                info.setTextColor(getResources().getColor(R.color.list_view_item_text_color));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)quickaction.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                quickaction.setLayoutParams(layoutParams);
            } else {
                layout.setVisibility(View.VISIBLE);
                String sourceText = file.mLocalSource;
                sourceText = sourceText.replace(file.mName, "");
                source.setText(sourceText);
                pb.setMax(100);
                pb.setProgress(0);
                percentage.setText("0%");
                
                name.setTextColor(Color.GRAY);
                info.setTextColor(Color.GRAY);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)quickaction.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                quickaction.setLayoutParams(layoutParams);
            }
            
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurrentCancel = cancel;
                    if (getFragmentManager().findFragmentByTag("confirm_remove_a_upload") == null) {
                        FileToUpload filetoUpload = new FileToUpload();
                        filetoUpload.mName = file.mName;
                        filetoUpload.mSourcePath = file.mLocalSource;
                        // Same derivation as in NormalFileAdapter: the remote path minus the
                        // trailing name gives the destination folder that
                        // ManualUploadProgressReceiver matches against.
                        filetoUpload.mDestinationPath = file.mPath.substring(0, file.mPath.length() - file.mName.length());
                        if (filetoUpload != null) {
                            ConfirmRemoveAfileUploadDialog dlgFragment = ConfirmRemoveAfileUploadDialog.newInstance(filetoUpload);
                            getFragmentManager().beginTransaction();
                            dlgFragment.setTargetFragment(FileStructureFragment.this, LorladorRequestCode.REMOVE_A_UPLOAD_DLG);
                            dlgFragment.show(getFragmentManager(), "confirm_remove_a_upload");
                        }
                    }
                }
            });

            final View itemView = view;
            // Same rule as in NormalFileAdapter: the popup listener is attached only when
            // shouldDisable leaves the toggle enabled.
            QuickAction.shouldDisable(quickaction, file);
            
            if (quickaction.isEnabled()) {
                view.post(ViewUtils.increaseHitRegion(view, quickaction, 50, 50, 50, 50));
                
                quickaction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            QuickAction qa = new QuickAction(getContext());
                            QuickAction.setup(getContext(), qa, file);
                            
                            // The adapter position is passed because there is no cursor here.
                            qa.setOnActionItemClickListener(mActionItemClickListener, position);
                            qa.setFile(file);
                            qa.setItemView(itemView);

                            qa.show(quickaction);
                            qa.setOnDismissListener(new QuickAction.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    quickaction.setChecked(false);
                                }
                            });
                        }
                    }
                });
            }
            
            if ("infinite drive".equals(file.mSyncType)) {
                mInfiniteDrive = file;
            }
            
            // Normal colour only for uploaded rows while mDisableFile is false; any other row is
            // gray.
            if (!mDisableFile && file.mbUploaded) {
                name.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
                info.setTextColor(getResources().getColor(R.color.list_view_item_text_color));
            } else {
                name.setTextColor(Color.GRAY);
                info.setTextColor(Color.GRAY);
            }
            
            icon.setFileMetaData(file);
            // As in NormalFileAdapter, a numeric size shown below replaces this deleting message.
            if (file.mIsDeleting) {
                info.setText(getContext().getString(R.string.delete_file_process));
            }
            
            name.setText(file.mName);

            if (file.mSize != null) {
                try {
                    info.setText(LorladorUtil.humanReadableByteCount(Long.valueOf(file.mSize), true));
                } catch (NumberFormatException e) {
                }
                info.setVisibility(View.VISIBLE);
                name.setPadding(0, 0, 0, 0);
            } else {
                info.setVisibility(View.GONE);
                name.setPadding(0, 15, 0, 0);
            }
            return view;
        }
        
        @Override
        public int getCount() {
            // A null list counts as empty, which onResume relies on to skip refreshing a synthetic
            // level that has not loaded yet.
            return mFiles == null ? 0 : mFiles.size();
        }
        
        public FileStructure getInfiniteDrive() {
            return mInfiniteDrive;
        }
    }
    
    /**
     * Builds the row list for the virtual levels. At the root it may move on to the infinite drive
     * and rewrite both paths, so onLoadFinished reads getLorladorPath afterwards.
     */
    private static class SyntheticFileLoader extends AsyncLoader<Object> {
        
        private LorladorDatabase mDb;
        
        private LorladorRESTApi mApi;
        
        private String mAbsoluteParentPath;
        
        private String mLorladorPath;
        
        private boolean mHideMirroredFolder = false;
        
        private boolean mNetworkRefresh = false;
        
        public SyntheticFileLoader(Context context, String absoluteParentPath, String lorladorPath, boolean hideMirrorFolder) {
            super(context);
            mAbsoluteParentPath = absoluteParentPath;
            mLorladorPath = lorladorPath;
            mDb = LorladorDatabase.getInstance(context);
            // The context must be a FragmentActivity for this cast; onCreateLoader passes
            // getActivity().
            mApi = ((LorladorApplication)((FragmentActivity)context).getApplication()).getLorladorAPI();
            mHideMirroredFolder = hideMirrorFolder;
        }
        
        public SyntheticFileLoader(Context context, String absoluteParentPath, String lorladorPath, boolean hideMirrorFolder, boolean networkRefresh) {
            super(context);
            mAbsoluteParentPath = absoluteParentPath;
            mLorladorPath = lorladorPath;
            mDb = LorladorDatabase.getInstance(context);
            mApi = ((LorladorApplication)((FragmentActivity)context).getApplication()).getLorladorAPI();
            mHideMirroredFolder = hideMirrorFolder;
            mNetworkRefresh = networkRefresh;
        }
        
        @Override
        public List<FileStructure> loadInBackground() {
            List<FileStructure> files = null;
            
            // At the root, syncs the root listing and reads it. If the first entry has sync type
            // "infinite drive", the loader descends into it: a drive named "Drive" turns the
            // display path into "/Drive" and the remote path into the drive's mPath. That level is
            // then synced, built and sorted by name.
            if (mAbsoluteParentPath.equals("/")) {
                mLorladorPath = "/";
                ContentRequestUtil.getInstance(getContext(), mApi).getDirectorySynchronously(mNetworkRefresh, mAbsoluteParentPath, mLorladorPath);
                
                files = mDb.getRootDirectory();
                if (files != null) {
                    if (files.get(0).mSyncType != null && files.get(0).mSyncType.equals("infinite drive")) {
                        FileStructure infiniteDrive = files.get(0);
                        mAbsoluteParentPath += infiniteDrive.mName;
                        mLorladorPath = infiniteDrive.mPath;
                        
                        ContentRequestUtil.getInstance(getContext(), mApi).getDirectorySynchronously(mNetworkRefresh, mAbsoluteParentPath, mLorladorPath);
                        files = mDb.buildInfiniteDriveContent(mHideMirroredFolder);
                        
                        LogUtil.d(TAG, "Sort the array");
                        // sort the array
                        if (files != null) {
                            Collections.sort(files, FileStructure.FileNameComparator);
                        }
                    }
                }
            } else if (mAbsoluteParentPath.equals("/Mirrored Folders")) {
                // The remaining branches read device data from the database only, with no network
                // call; any other path returns null and the adapter shows an empty list.
                files = mDb.getDevices();
            } else if (mAbsoluteParentPath.equals(LorladorConstants.ABSOLUTE_PATH_NO_DEVIE_NAME)) {
                files = mDb.getFolderForDevice(null);
            } else if (mAbsoluteParentPath.startsWith(LorladorConstants.ABSOLUTE_PATH_SPECIFIC_DEVICE)) {
                // The device name is whatever follows the last separator; a path ending in
                // "/Phone" asks for the folders of device "Phone".
                int indexOfSeparator = mAbsoluteParentPath.lastIndexOf(File.separator);
                String deviceName = mAbsoluteParentPath.substring(indexOfSeparator + 1, mAbsoluteParentPath.length());
                files = mDb.getFolderForDevice(deviceName);
            }
            
            LogUtil.d(TAG, "Lorlador path is: " + mLorladorPath + " and absolute parent path is: " + mAbsoluteParentPath);
            
            return files;
        }
        
        public String getAbsoluteParentPath() {
            return mAbsoluteParentPath;
        }
        
        public String getLorladorPath() {
            return mLorladorPath;
        }
    }
    
    /**
     * Reads one ordinary folder from the local database as a Cursor; network fetching is left to
     * networkRefresh.
     */
    private static class NormalFileLoader extends AsyncLoader<Object> {
        
        private LorladorDatabase mDb;
        
        private String mAbsoluteParentPath;
        
        private String mLorladorPath;
        
        public NormalFileLoader(Context context, String absoluteParentPath, String lorladorPath) {
            super(context);
            mDb = LorladorDatabase.getInstance(context);
            mAbsoluteParentPath = absoluteParentPath;
            mLorladorPath = lorladorPath;
        }
        
        @Override
        public Cursor loadInBackground() {
            Cursor c = mDb.getFileStructure(mAbsoluteParentPath, mLorladorPath);    
            return c;
        }
    }
    
    /**
     * && binds tighter than ||, so the separator count applies only to the device prefix. Example:
     * a path with that prefix containing two '/' (like "/A/B") is synthetic, while one with three
     * ("/A/B/C") is a normal folder.
     */
    private static boolean isSyntheticFilePath(String path, String syncType) {
        return (path.equals("/") || (path.equals("/Lorlador Infinite Drive") && syncType.equals("infinite drive")) || path.equals("/Mirrored Folders") 
                || path.equals(LorladorConstants.ABSOLUTE_PATH_NO_DEVIE_NAME)
                || path.startsWith(LorladorConstants.ABSOLUTE_PATH_SPECIFIC_DEVICE) && numberOfSeparator(path) == 2);
    }
    
    /**
     * Counts '/' characters one by one; "/" gives 1 and "/A/B" gives 2.
     */
    private static int numberOfSeparator(String path) {
        int count = 0;
        int length = path.length();
        for (int i = 0; i < length; i++) {
            if (path.charAt(i) == '/') {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Reloads only normal folders (or a fragment without a path), because synthetic levels reload
     * through their own loader. Only the finish action stops the spinner and marks the refresh
     * complete.
     */
    private class FileStructureRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (mAbsoluteParentPath != null) {
                if (!isSyntheticFilePath(mAbsoluteParentPath, mSyncType)) {
                    requeryCursor(false);
                } 
            } else {
                requeryCursor(false);
            }
            
            if (action.equals("com.lorlador.android.services.ACTION_REFRESH_FILE_STRUCTURE_FINISH")) {
                if (mPullToRefreshAttacher != null) {
                    mPullToRefreshAttacher.setRefreshing(false);
                    mPullToRefreshAttacher.setRefreshComplete();    
                }
            }
        }
        
    }

    /**
     * Updates the progress of a pending upload in a visible row without rebinding. It remembers
     * the last file and percentage and ignores a broadcast that repeats both.
     */
    private class ManualUploadProgressReceiver extends BroadcastReceiver {

        private int percentage = 0;
        private FileToUpload file = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((null != intent) && "com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS".equals(intent.getAction())) {
                int p = intent.getIntExtra("upload_percentage_done", 0);
                FileToUpload f = intent.getParcelableExtra("upload_filetoupload");
                if ((null != f) && (null != mFileList) && (null == file || p != percentage || !file.equals(f))) {
                    file = f;
                    percentage = p;
                    int position = -1;
                    // Searches only the rows currently on screen. A row matches when destination
                    // plus name equals its mPath, for example "/x/" + "a.jpg" = "/x/a.jpg", and
                    // both its name and local source are equal too.
                    for (int childIndex = 0; childIndex < mFileList.getChildCount(); childIndex++) {
                        FileStructure fs = (FileStructure) mFileList.getChildAt(childIndex).getTag();
                        String destpath = file.mDestinationPath + file.mName;
                        if (destpath.equals(fs.mPath) && file.mName.equals(fs.mName) && file.mSourcePath.equals(fs.mLocalSource)) {
                            position = childIndex;
                            break;
                        }
                    }
                    if (0 <= position) {
                        View view = mFileList.getChildAt(position);
                        if (null != view) {
                            ProgressBar pb = (ProgressBar)view.findViewById(R.id.list_file_structure_item_progressbar);
                            TextView percent = (TextView)view.findViewById(R.id.list_file_structure_item_percentage);
                            pb.setProgress(percentage);
                            percent.setText(new StringBuilder(Integer.toString(percentage)).append("%").toString());
                            // At 100% the upload is done, so a forced refresh reloads the folder
                            // and the row can show as uploaded.
                            if (100 == percentage) {
                                networkRefresh(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The menu is built from the runtime class, so a subclass can get a different menu from
     * ContextMenuUtils.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ContextMenuUtils.menuCreator(getClass(), menu, v, menuInfo);
    }
    
    /**
     * Add to favourites, share, delete and open-with go to ContextMenuUtils and are reported as
     * handled; unknown items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        
        // Removing a favourite is also passed to the superclass, and that result is returned.
        switch(item.getItemId()) {
        case LorladorMenuItem.CONTEXT_MENU_ADD_TO_FAVORITE:
            ContextMenuUtils.menuSelected(FileStructureFragment.this, item);
            handled = true;
            break;
        case LorladorMenuItem.CONTEXT_MENU_REMOVE_FROM_FAVORITE:
            ContextMenuUtils.menuSelected(FileStructureFragment.this, item);
            handled = super.onContextItemSelected(item);
            break;
        case LorladorMenuItem.CONTEXT_MENU_SHARE:
            ContextMenuUtils.menuSelected(FileStructureFragment.this, item);
            handled = true;
            break;
        case LorladorMenuItem.CONTEXT_MENU_DELETE:
            ContextMenuUtils.menuSelected(FileStructureFragment.this, item);
            handled = true;
            break;
        case LorladorMenuItem.CONTEXT_MENU_OPEN_WITH:
            ContextMenuUtils.menuSelected(FileStructureFragment.this, item);
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
        }        
        return handled;
    }
    
    /**
     * A folder counts as deletable when it is not being deleted and its sync type is null, empty
     * or "regular".
     */
    private static boolean isFolderDeletable(FileStructure file) {
        return (!file.mIsDeleting) && (file.mSyncType == null || file.mSyncType.equals("") || file.mSyncType.equals("regular"));
    }
    
    /**
     * False at the root "/" and whenever contents are not deletable; after a root load moves into
     * the infinite drive, mLorladorPath is no longer "/" and uploads are allowed.
     */
    public boolean canUploadHere() {
        LogUtil.d(TAG, "Lorlador path: " + mLorladorPath + "Contents are deletable: " + mContentsDeletable);
        return !mLorladorPath.equals("/") && mContentsDeletable;
    }
    
    public String getLorladorPath() {
        return mLorladorPath;
    }
    
    public String getAbsolutePath() {
        return mAbsoluteParentPath;
    }
    
    /**
     * A pull gesture forces a network refresh and turns the spinner on.
     */
    @Override
    public void onRefreshStarted(View view) {
        networkRefresh(true);
    }
}
