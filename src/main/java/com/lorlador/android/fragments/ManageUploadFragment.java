/*
 * Shows the signed-in account's upload queue and history in an expandable list with up to four
 * date groups (today, week, month, older), plus an auto-upload status panel, a resume button and a
 * clear-history button. UploadGroupLoader builds one group row for each category that has entries.
 * When the adapter asks for a group's children, it starts an UploadChildLoader whose loader id is
 * the group's _id, and onLoadFinished routes each cursor by that id. Two broadcast receivers live
 * from onCreate to onDestroy: one reloads the list, the other moves the progress bars. Which
 * groups are expanded is saved and restored by group position.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorRequestCode;
import com.lorlador.android.R;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.datamodels.FileToUpload;
import com.lorlador.android.fragments.dialogs.ConfirmRemoveAfileUploadDialog;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loader callbacks serve two kinds of loader here: id LOADER_UPLOADS for the group cursor, and ids
 * 0 to 3 for the child cursors of each group position.
 */
public class ManageUploadFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ManageUploadFragment.class.getSimpleName();

    /**
     * These values are sent to the database as date categories and are also used directly as list
     * group positions. Because empty categories get no group, a position matches its category only
     * while every earlier category has rows.
     */
    private final static int TODAY = 0;
    private final static int WEEK = 1;
    private final static int MONTH = 2;
    private final static int OLDER = 3;


    /**
     * Both receivers and their filters are created and registered in onCreate. The same instances
     * must be passed to unregisterReceiver in onDestroy.
     */
    private UploadReceiver mUploadReceiver;
    private IntentFilter   mUploadFilter;

    private UploadRefreshReceiver mRefreshReceiver;
    private IntentFilter          mRefreshFilter;

    private TextView           mEmptyUploadText;
    private ExpandableListView mUploadExpandableList;
    private TextView 		   mAutoUploadDone;
    private TextView 		   mAutoUploadInfo;
    private RelativeLayout     mAutoUploadpbLayout;
    private RelativeLayout	   mAutoUploadLayout;
    private TextView 		   mAutoUploadPercentage;
    private ProgressBar		   mAutoUploadpb;
    private Button 			   mResumeButton;
    private Button		       mClearHistory;

    private UploadTreeAdapter mUploadTreeAdapter;

    private ApplicationPreferences mPrefs = null;

    /**
     * Child loaders use the group _id (0 to 3) as their id, so the group loader needs an id
     * outside that range to keep the two apart in onLoadFinished and onLoaderReset.
     */
    private static final int LOADER_UPLOADS = 10;

    /**
     * Set from the saved Bundle in onCreate and read only by resumeUIElements to reopen groups.
     * onSaveInstanceState reads the live list state, not these fields.
     */
    private boolean mIsTodayExpanded = false;
    private boolean mIsWeekExpanded = false;
    private boolean mIsMonthExpanded = false;
    private boolean mIsOlderExpanded = false;

    /**
     * Holds the cancel toggle whose click opened the confirm dialog. onActivityResult unchecks it
     * whether or not the removal was confirmed.
     */
    private ToggleButton 	   mCurrentCancel = null;

    public static ManageUploadFragment newInstance() {
        ManageUploadFragment muf = new ManageUploadFragment();
        return muf;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRefreshReceiver = new UploadRefreshReceiver();
        mRefreshFilter = new IntentFilter("com.lorlador.android.ACTION_REFRESH_UPLOADS");
        // Registered on the activity, not tied to the resume state. Broadcasts are therefore
        // received while the fragment is paused and until onDestroy unregisters them.
        getActivity().registerReceiver(mRefreshReceiver, mRefreshFilter);


        mUploadReceiver = new UploadReceiver();
        mUploadFilter = new IntentFilter();
        mUploadFilter.addAction("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS");
        mUploadFilter.addAction("com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS");
        getActivity().registerReceiver(mUploadReceiver, mUploadFilter);


        // mPrefs supplies the account email used as the key for every database query in this
        // fragment, so it must exist before resumeUIElements runs.
        mPrefs = new ApplicationPreferences(getSherlockActivity());
        // These keys must match the ones written in onSaveInstanceState. A missing key keeps the
        // false default.
        if (savedInstanceState != null) {
            mIsTodayExpanded  = savedInstanceState.getBoolean( "today_group_expanded",  mIsTodayExpanded );
            mIsWeekExpanded   = savedInstanceState.getBoolean( "week_group_expanded",   mIsWeekExpanded  );
            mIsMonthExpanded  = savedInstanceState.getBoolean( "month_group_expanded",  mIsMonthExpanded );
            mIsOlderExpanded  = savedInstanceState.getBoolean( "older_group_expanded",  mIsOlderExpanded );
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        LogUtil.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_manage_upload,
                container,
                false);

        return view;
    }


    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUploadExpandableList = (ExpandableListView) view.findViewById(R.id.upload_list);
        // The adapter starts with no group cursor. Rows appear only after the loader started in
        // onActivityCreated delivers one to onLoadFinished.
        mUploadTreeAdapter = new UploadTreeAdapter(null,
                getActivity());
        mUploadExpandableList.setAdapter(mUploadTreeAdapter);

        mEmptyUploadText = (TextView) view.findViewById(R.id.upload_empty_view);
        mEmptyUploadText.setText(R.string.upload_empty_message);
        // The list shows this text whenever the adapter has no groups. resumeUIElements and
        // UploadReceiver change its text, so an empty list can show a blank message while auto
        // uploads are pending.
        mUploadExpandableList.setEmptyView(mEmptyUploadText);

        mResumeButton = (Button) view.findViewById(R.id.uploads_resume);

        mAutoUploadLayout = (RelativeLayout)view.findViewById(R.id.auto_upload_layout);
        mAutoUploadDone = (TextView) view.findViewById(R.id.auto_upload_done);

        mAutoUploadpbLayout = (RelativeLayout) view.findViewById(R.id.auto_upload_progress_layout);
        mAutoUploadInfo = (TextView) view.findViewById(R.id.auto_upload_item_info);
        mAutoUploadpb = (ProgressBar) view.findViewById(R.id.auto_upload_progressbar);
        mAutoUploadPercentage = (TextView) view.findViewById(R.id.auto_upload_item_percentage);

        mClearHistory = (Button) view.findViewById(R.id.upload_clear_history);

        // Also called from onResume. The null guard at the top of resumeUIElements makes it return
        // early until these views have been found.
        resumeUIElements ();
    }


    /**
     * Re-syncs the screen with the database: it reopens saved groups, sizes the auto-upload panel
     * from the count of entries read with the true flag, and shows the resume and clear-history
     * buttons. Each run replaces both click listeners.
     */
    private void resumeUIElements() {
    	if (mUploadExpandableList == null ||
        		mAutoUploadpbLayout == null ||
        		mAutoUploadDone == null ||
        		mClearHistory == null ||
        		mAutoUploadLayout == null) {
        	return;
        }

    	final LorladorDatabase db = LorladorDatabase.getInstance(getSherlockActivity());

        // These per-category counts use the same false flag as UploadGroupLoader, so they agree
        // with the groups the list builds.
        int todayChildCount = db.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , TODAY );
        int weekChildCount = db.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , WEEK );
        int monthChildCount = db.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , MONTH );
        int olderChildCount = db.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , OLDER );

        // Reopens a group saved as expanded, and only when the list has a group at that position:
        // only categories with rows get one. Collapsing first means expandGroup changes the group's
        // state rather than finding it already open.
        int groupCount = (todayChildCount > 0 ? 1 : 0) + (weekChildCount > 0 ? 1 : 0)
                + (monthChildCount > 0 ? 1 : 0) + (olderChildCount > 0 ? 1 : 0);
        if (mIsTodayExpanded && groupCount > 0 ) {
            mUploadExpandableList.collapseGroup( TODAY );
            mUploadExpandableList.expandGroup( TODAY );
        }
        if (mIsWeekExpanded && groupCount > 1 ) {
            mUploadExpandableList.collapseGroup( WEEK );
            mUploadExpandableList.expandGroup( WEEK );
        }
        if (mIsMonthExpanded && groupCount > 2 ) {
            mUploadExpandableList.collapseGroup( MONTH );
            mUploadExpandableList.expandGroup( MONTH );
        }
        if (mIsOlderExpanded && groupCount > 3 ) {
            mUploadExpandableList.collapseGroup( OLDER );
            mUploadExpandableList.expandGroup( OLDER );
        }

        // When the connect_camera preference is off (the default), the whole auto-upload panel is
        // set GONE and takes no space.
        boolean connectCamera = mPrefs.getBoolean( "connect_camera", false );

        // The cursor is opened only to count it and is closed at once so it does not leak.
        Cursor files = db.getUploadCursorForAccount(mPrefs.getEmail(), true );
    	int totalCount = files.getCount();
    	files.close();

        if (connectCamera) {
        	mAutoUploadLayout.setVisibility(View.VISIBLE);
        	// With nothing pending, the done message replaces the progress views, which become
        	// INVISIBLE and so still hold their space. Otherwise the bar restarts at 0% until the
        	// first auto-upload broadcast updates it.
        	if (totalCount <= 0) {
                mAutoUploadDone.setVisibility(View.VISIBLE);
                mAutoUploadpbLayout.setVisibility(View.INVISIBLE);
                mAutoUploadInfo.setVisibility(View.INVISIBLE);
                mAutoUploadpb.setVisibility(View.INVISIBLE);
                mAutoUploadPercentage.setVisibility(View.INVISIBLE);

                mEmptyUploadText.setText(R.string.upload_empty_message);
        	} else {
                mAutoUploadpbLayout.setVisibility(View.VISIBLE);
                String info = getString(R.string.upload_items_remaining, totalCount);
                mAutoUploadInfo.setVisibility(View.VISIBLE);
                mAutoUploadpb.setVisibility(View.VISIBLE);
                mAutoUploadPercentage.setVisibility(View.VISIBLE);

                mAutoUploadInfo.setText(info);
                mAutoUploadPercentage.setText("0%");
                mAutoUploadpb.setProgress(0);

                mAutoUploadDone.setVisibility(View.INVISIBLE);
                // A blank empty-view text keeps the list from showing the empty message while auto
                // uploads are still pending.
                mEmptyUploadText.setText("");
        	}
        } else {
        	mAutoUploadDone.setVisibility(View.GONE);
        	mAutoUploadpbLayout.setVisibility(View.GONE);
        	mAutoUploadLayout.setVisibility(View.GONE);
        	mEmptyUploadText.setText(R.string.upload_empty_message);
        }

        Cursor manual = db.getUploadCursorForAccount(mPrefs.getEmail(), false);
        int nNeedToUpload = manual.getCount();
        manual.close();
        int uploadthreads = LorladorUploader.getInstance( getActivity().getApplication() ).getUploadThreadsCount();
        // Resume appears only when entries are pending and the uploader reports zero running
        // threads. For example, 3 pending entries with 0 threads shows it, and 3 pending with 1
        // thread hides it.
        if (nNeedToUpload > 0 && uploadthreads == 0) {
        	mResumeButton.setVisibility(View.VISIBLE);
        	mResumeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Asks the uploader to read its pending files from the database again, then
					// hides the button so it cannot be pressed twice.
					LorladorUploader uploader = LorladorUploader.getInstance( getActivity().getApplication() );
					uploader.getFilesToUploadFromDB();
					mResumeButton.setVisibility(View.GONE);
				}
			});
        } else {
        	mResumeButton.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the layout stable when the history becomes empty.
        if (todayChildCount > 0 ||
        	weekChildCount > 0 ||
        	monthChildCount > 0 ||
        	olderChildCount > 0) {
        	mClearHistory.setVisibility(View.VISIBLE);
        } else {
        	mClearHistory.setVisibility(View.INVISIBLE);
        }

        mClearHistory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the history for this account with the same false flag the list uses, then
				// reloads so the groups and the button reflect the result.
				db.clearUploadHistory(mPrefs.getEmail(), false);
				requeryAndUpdateUI( db );
			}
		});
    }


    /**
     * Restarts the group loader, which finishes asynchronously. It then recomputes the
     * clear-history button from fresh counts and redraws the current rows until the new cursor
     * arrives.
     */
    private void requeryAndUpdateUI(final LorladorDatabase db) {
        requery();
        int todayChildCount = db.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , TODAY );
        int weekChildCount = db.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , WEEK );
        int monthChildCount = db.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , MONTH );
        int olderChildCount = db.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , OLDER );

        if (todayChildCount > 0 ||
            weekChildCount > 0 ||
            monthChildCount > 0 ||
            olderChildCount > 0 ) {
        	mClearHistory.setVisibility(View.VISIBLE);
        } else {
        	mClearHistory.setVisibility(View.INVISIBLE);
        }

        mUploadTreeAdapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityCreated (final Bundle icicle) {
        super.onActivityCreated(icicle);
        // initLoader reuses a loader that already exists under this id, for example after a
        // configuration change, instead of querying again.
        getLoaderManager().initLoader(LOADER_UPLOADS, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeUIElements();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate. Calling getActivity here relies on the fragment
        // still being attached when it is destroyed.
        getActivity().unregisterReceiver(mUploadReceiver);
        getActivity().unregisterReceiver(mRefreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState( outState );
        // Saved by group position, the same numbering resumeUIElements uses to restore it.
        boolean today = mUploadExpandableList.isGroupExpanded( TODAY );
        boolean week = mUploadExpandableList.isGroupExpanded( WEEK );
        boolean month = mUploadExpandableList.isGroupExpanded( MONTH );
        boolean older = mUploadExpandableList.isGroupExpanded( OLDER );
        outState.putBoolean( "today_group_expanded", today );
        outState.putBoolean( "week_group_expanded", week );
        outState.putBoolean( "month_group_expanded", month );
        outState.putBoolean( "older_group_expanded", older );
    }

    @Override
    public void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        // The confirm dialog reports back here because bindChildView sets this fragment as its
        // target with this request code.
        if (requestCode == LorladorRequestCode.REMOVE_A_UPLOAD_DLG) {
            if (resultCode == Activity.RESULT_OK) {
                // The file name extra is used only for the toast. The list itself is refreshed
                // from the database by requeryAndUpdateUI.
                String filename = data.getExtras().getString( "file_name" ).toString();
                LorladorDatabase db = LorladorDatabase.getInstance(getActivity());
                requeryAndUpdateUI(db);

                Cursor uploads = db.getUploadCursorForAccount(mPrefs.getEmail(), false);
                int nUploadLeftNeeded = uploads.getCount();
                uploads.close();
                int uploadthreads = LorladorUploader.getInstance( getActivity().getApplication() ).getUploadThreadsCount();

                // Hides resume once no entries remain and no upload thread is running, which
                // mirrors the rule in resumeUIElements.
                if (mResumeButton.isShown() && nUploadLeftNeeded == 0 && uploadthreads == 0) {
                	mResumeButton.setVisibility(View.GONE);
                }

                Toast.makeText(getActivity(), getString(R.string.notification_upload_cancel, filename), Toast.LENGTH_LONG).show();
            }
            // Runs for every result of this request, including a cancelled dialog, so the toggle
            // never stays checked.
            if (mCurrentCancel != null) {
            	mCurrentCancel.setChecked(false);
            }
            return;
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel. At density
     * 1.5, 10 dips gives 10 * 1.5 + 0.5 = 15.5, which truncates to 15.
     */
    private int
    GetPixelsFromDips(float dips) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Returns expanded group positions in order from TODAY to OLDER, or an empty list when none is
     * open.
     */
    private List<Integer>
    GetCurrentExpandedGroups() {
        List<Integer> expandedGroups = new ArrayList<Integer>();
        if ( mUploadExpandableList.isGroupExpanded( TODAY ) ) {
            expandedGroups.add( TODAY );
        }
        if ( mUploadExpandableList.isGroupExpanded( WEEK ) ) {
            expandedGroups.add( WEEK );
        }
        if ( mUploadExpandableList.isGroupExpanded( MONTH ) ) {
            expandedGroups.add( MONTH );
        }
        if ( mUploadExpandableList.isGroupExpanded( OLDER ) ) {
            expandedGroups.add( OLDER );
        }
        return expandedGroups;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Any id other than LOADER_UPLOADS is treated as a child loader. Its category comes from
        // the date_category argument set in getChildrenCursor and defaults to TODAY when no
        // arguments are given. An unknown category returns a null loader.
        if (id == LOADER_UPLOADS) {
            loader = new UploadGroupLoader(getActivity());
        } else {
        	int dateCategory = TODAY;
        	if (args != null ) {
        		dateCategory = args.getInt( "date_category" );
        	}
        	switch ( dateCategory ) {
        	case TODAY:
        		loader = new UploadChildLoader(getActivity(), TODAY );
        		break;
        	case WEEK:
        		loader = new UploadChildLoader(getActivity(), WEEK);
        		break;
        	case MONTH:
        		loader = new UploadChildLoader(getActivity(), MONTH);
        		break;
        	case OLDER:
        		loader = new UploadChildLoader(getActivity(), OLDER);
        		break;
    		default:
    			break;
        	}
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_UPLOADS) {
            // Child loader ids equal their group's _id, which is also the group's position, so the
            // id can be passed straight to setChildrenCursor as the group position.
            mUploadTreeAdapter.setGroupCursor(cursor);
        } else {
            mUploadTreeAdapter.setChildrenCursor(loader.getId(), cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
		int loaderId = loader.getId();
        if (loader == null || loaderId == LOADER_UPLOADS) {
            mUploadTreeAdapter.setGroupCursor(null);
        } else {
            // A NullPointerException from setChildrenCursor is logged and ignored, leaving the
            // next query to fill the children.
            try {
                mUploadTreeAdapter.setChildrenCursor(loaderId, null);
            } catch (NullPointerException e) {
                LogUtil.d(TAG, "Adapter expired, try again on the next query: " + e.getMessage());
            }
        }
    }

    /**
     * Restarts only the group loader. Child cursors are reloaded when the adapter calls
     * getChildrenCursor for the new groups.
     */
    public void requery() {
        getLoaderManager().restartLoader(LOADER_UPLOADS, null, this);
    }

    //
    // Loaders
    //
    private static class UploadGroupLoader extends AsyncLoader<Cursor> {

        /**
         * The class is static, so it keeps only what its constructor gets from the context, not
         * the fragment. The email is read again on every load.
         */
        private LorladorDatabase mDb;
        private ApplicationPreferences mPrefs;

        public UploadGroupLoader(Context context) {
            super(context);
            mDb     = LorladorDatabase.getInstance(context);
            mPrefs  = new ApplicationPreferences(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;

            // With no email, a null cursor is returned. setGroupCursor then receives null and the
            // empty view shows.
            if (mPrefs.getEmail() == null) {
                LogUtil.d(TAG, "no email found.");
            } else {

                int todayChildCount = mDb.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , TODAY );
                int weekChildCount = mDb.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , WEEK );
                int monthChildCount = mDb.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , MONTH );
                int olderChildCount = mDb.getCountUploadCursorWithIDForAccount(mPrefs.getEmail(), false , OLDER );
                // bindGroupView reads columns 1 (label) and 2 (count) by index, and
                // getChildrenCursor reads 0 (_id) and 3 (category). Reordering the columns breaks
                // both.
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "name", "childrenCount", "groupid"});

                // _id is increased only when a row is added, so it always equals the row's
                // position. For example, with today empty, week at 3 and older at 5, week gets _id
                // 0 with groupid WEEK and older gets _id 1 with groupid OLDER.
                int _id = 0;

                if ( todayChildCount > 0 ) {
                	c.newRow()
                		.add( _id++ )
                		.add( getContext().getResources().getString( R.string.upload_category_today ) )
                		.add( todayChildCount )
                		.add( TODAY );
                }

                if ( weekChildCount > 0 ) {
                	c.newRow()
                		.add( _id++ )
                		.add( getContext().getResources().getString( R.string.upload_category_week ) )
                		.add( weekChildCount )
                		.add( WEEK );
                }

                if ( monthChildCount > 0 ) {
                	c.newRow()
    					.add( _id++ )
    					.add( getContext().getResources().getString( R.string.upload_category_month ) )
    					.add( monthChildCount )
    					.add( MONTH );
                }

                if ( olderChildCount > 0 ) {
                	c.newRow()
					.add( _id++ )
					.add( getContext().getResources().getString( R.string.upload_category_older ) )
					.add( olderChildCount )
					.add( OLDER );
                }

                cursor = c;
            }

            return cursor;
        }
    }

    private static class UploadChildLoader extends AsyncLoader<Cursor> {

        private LorladorDatabase mDb;
        private ApplicationPreferences mPrefs;
        /**
         * Holds the date category chosen in onCreateLoader, not the group position.
         */
        private int mGroupId = 0;

        public UploadChildLoader(Context context, int group) {
            super(context);
            mDb     = LorladorDatabase.getInstance(context);
            mPrefs  = new ApplicationPreferences(context);
            mGroupId = group;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;

            if (mPrefs.getEmail() == null) {
                LogUtil.d(TAG, "no email found.");
            } else {
                // bindChildView reads columns 1 to 6 of this cursor by index: name, source,
                // destination, the uploaded flag, the last upload time and the parent path.
                cursor = mDb.getUploadCursorWithIDForAccount(mPrefs.getEmail(), false, mGroupId);
            }

            return cursor;
        }

    }


    /**
     * Non-static because it uses the fragment's loader manager, fragment manager, list view and
     * mCurrentCancel.
     */
    public class UploadTreeAdapter extends CursorTreeAdapter {

        private LayoutInflater mInflater;

        public UploadTreeAdapter(Cursor cursor, Context context) {
            // Built with a null cursor. The group cursor is supplied later by onLoadFinished.
            super(cursor, context);

            mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        protected View newChildView(Context context,
                                    Cursor cursor,
                                    boolean isLastChild,
                                    ViewGroup parent) {
            View view = mInflater.inflate(R.layout.list_upload_item, null);
            return view;
        }

        @Override
        protected void bindChildView(View view,
                                     Context context,
                                     final Cursor cursor,
                                     boolean isLastChild) {
            TextView name = (TextView) view.findViewById(R.id.list_upload_item_title);
            TextView source = (TextView) view.findViewById(R.id.list_upload_item_source);
            TextView dest = (TextView) view.findViewById(R.id.list_upload_item_destination);
            ProgressBar pb = (ProgressBar)view.findViewById(R.id.list_upload_progressbar);
            TextView percentage = (TextView) view.findViewById(R.id.list_upload_item_percentage);
            final ToggleButton cancel = (ToggleButton) view.findViewById(R.id.list_upload_cancel);
            RelativeLayout pblayout = (RelativeLayout) view.findViewById(R.id.list_upload_item_progress_layout);

            final FileToUpload file = new FileToUpload();

            // Column indexes must follow the order listed at the child query. A flag value of 1
            // marks the entry as uploaded.
            file.mName = cursor.getString( 1 );
            file.mSourcePath = cursor.getString( 2 );
            file.mDestinationPath = cursor.getString( 3 );
            boolean bUpload = (cursor.getInt( 4 ) == 1 ) ? true : false;
            long lastuploadedTime = cursor.getLong( 5 );
            String absoluteparentpath = cursor.getString( 6 );

            // Views are reused across rows, so progress is reset first. Otherwise a reused view
            // could keep another file's percentage.
            pb.setProgress(0);
            percentage.setText("0%");
            view.setTag(file);
            pb.setMax(100);

            // Uploaded entries hide the cancel toggle and progress. Pending ones show both.
            if (bUpload) {
                cancel.setVisibility(View.GONE);
                pblayout.setVisibility(View.GONE);
            } else {
                cancel.setVisibility(View.VISIBLE);
                pblayout.setVisibility(View.VISIBLE);
            }

            // The file and toggle are captured from this bind. The dialog tag check stops a second
            // dialog from opening while one is already showing.
            cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mCurrentCancel = cancel;
					if (getFragmentManager().findFragmentByTag( "confirm_remove_a_upload" ) == null) {
						ConfirmRemoveAfileUploadDialog dlgFragment = ConfirmRemoveAfileUploadDialog.newInstance( file );
						getFragmentManager().beginTransaction();
						// Setting this fragment as target with REMOVE_A_UPLOAD_DLG routes the
						// dialog's result to onActivityResult.
						dlgFragment.setTargetFragment( ManageUploadFragment.this, LorladorRequestCode.REMOVE_A_UPLOAD_DLG );
						dlgFragment.show( getFragmentManager(), "confirm_remove_a_upload" );
					}
				}
			});

            //create unique item key
            String key = file.mName + file.mSourcePath + file.mDestinationPath + Long.toString(lastuploadedTime);
            // The string key replaces the FileToUpload tag set above. UploadReceiver finds a row
            // by comparing each visible view's tag with a key built the same way.
            view.setTag(key);



            name.setText(file.mName);
            String localpath = file.mSourcePath;
            // replace removes every occurrence of the name. With name "a.jpg" and source
            // "/sdcard/DCIM/a.jpg", the text becomes "/sdcard/DCIM/".
            localpath = localpath.replace(file.mName, "");
            source.setText(localpath);
            String shortDest = file.mDestinationPath;

            // The destination text is set only when the destination path is non-empty.
            if (shortDest != null && shortDest.length() > 0) {
                String  folders[] = shortDest.split("/");
                String trimmedDest = File.separator;
                // Starts at index 2: splitting "/a/b/c" gives ["", "a", "b", "c"], so the empty
                // leading part and the first folder are dropped and trimmedDest becomes "/b/c/".
                for (int i = 2; i < folders.length; i ++) {
                    trimmedDest = trimmedDest + folders[i] + File.separator;
                }
                // With two or fewer parts, such as "/a", trimmedDest is still "/". A non-root parent
                // path then replaces it, so "/Photos" gives "/Photos/".
                if (!(folders.length > 2)) {
                    if (absoluteparentpath != null) {
                        if (!absoluteparentpath.equals(File.separator)) {
                            trimmedDest = trimmedDest.substring(0, trimmedDest.length() - 1);
                            trimmedDest = trimmedDest + absoluteparentpath;
                            trimmedDest = trimmedDest + File.separator;
                        }
                    }
                }
                LogUtil.d(TAG, "destination: " + file.mDestinationPath + " absolutepath: " + absoluteparentpath);
                // A parent path longer than one character always wins, so the computed trimmedDest is
                // shown only when the parent path is null, empty or "/".
                String destText = ((absoluteparentpath != null) && (absoluteparentpath.length() > 1)) ? (absoluteparentpath + File.separator) : trimmedDest;
                dest.setText(destText);
            }

            if (bUpload) {
                name.setTextColor(Color.WHITE);
                source.setTextColor(Color.WHITE);
                dest.setTextColor(Color.WHITE);

                pb.setVisibility(View.INVISIBLE);
                percentage.setVisibility(View.INVISIBLE);
            } else {
                name.setTextColor(Color.GRAY);
                source.setTextColor(Color.GRAY);
                dest.setTextColor(Color.GRAY);

                pb.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.VISIBLE);

                // Only a pending row can match the file now uploading. Its bar then starts from
                // the uploader's current percent instead of 0%.
                LorladorUploader uploader = LorladorUploader.getInstance( getActivity().getApplication() );
                FileToUpload currentfile = uploader.getCurrentUploadingFile();

                String currentUploadingkey = null;
                if (currentfile != null) {
                    // The uploader's file is keyed with -1 as the time, so only rows whose stored
                    // last-upload time is -1 can match it.
                    currentUploadingkey = currentfile.mName + currentfile.mSourcePath + currentfile.mDestinationPath + Long.toString(-1);
                }

                if (currentfile != null && key.equals(currentUploadingkey)) {
                    pb.setProgress(uploader.getCurrentUploadingFile().mProgressPercent);
                    percentage.setText(Integer.toString(uploader.getCurrentUploadingFile().mProgressPercent) + "%");
                }
            }
        }

        @Override
        protected View newGroupView(Context context,
                                    Cursor cursor,
                                    boolean isExpanded,
                                    ViewGroup parent) {
            View view = mInflater.inflate(R.layout.list_upload_group_item, null);
            return view;
        }

        @Override
        protected void bindGroupView(View view,
                                     Context context,
                                     Cursor cursor,
                                     boolean isExpanded) {
            TextView groupname = (TextView) view.findViewById(R.id.uploads_group);
            ImageView groupindicator = (ImageView) view.findViewById(R.id.groupindicator);

            // The group loader adds only categories with a count above zero, so its rows always
            // show the indicator. The arrow image follows the expanded state.
            groupname.setText(cursor.getString(1));
            int children = cursor.getInt( 2 );
            if ( children == 0 ) {
            	groupindicator.setVisibility(View.INVISIBLE);
            } else {
            	groupindicator.setVisibility(View.VISIBLE);
                groupindicator.setImageResource(isExpanded ? R.drawable.quickaction_arrow_active : R.drawable.quickaction_arrow_pressed);
            }
        }

        /**
         * Returns null and loads the children asynchronously. restartLoader uses the group _id as
         * the loader id and passes the category in the Bundle, and the cursor arrives through
         * onLoadFinished. Restarting, rather than initialising, reloads the children each time a
         * group asks.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            if (groupCursor != null) {
                int groupId = groupCursor.getInt(0);
                int dateCategory = groupCursor.getInt( 3 );

                LogUtil.d(TAG, "getChildrenCursor() for groupId " + groupId);
                LogUtil.d(TAG, "getChildCount() for tree child " + mUploadExpandableList.getChildCount());

                Bundle b = new Bundle();
                b.putInt( "date_category", dateCategory );
                getLoaderManager().restartLoader(groupId, b, ManageUploadFragment.this);
            }
            return null;
        }
    }

    private class UploadReceiver extends BroadcastReceiver {
        /**
         * These fields cache the last broadcast seen for each action, so an identical repeat
         * returns early without touching any views.
         */
        private int percentage = 0;
        private FileToUpload file = null;
        private FileToUpload fCamera = null;
        private int autoPercentage = 0;
        private int autoRemaining = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.lorlador.android.ACTION_UPLOAD_IN_PROGRESS".equals(intent.getAction())) {
                    int p = intent.getIntExtra( "upload_percentage_done", 0 );
                    FileToUpload f = intent.getParcelableExtra("upload_filetoupload");

                    LogUtil.v(TAG, "-------ACTION_UPLOAD_IN_PROGRESS p=" + Integer.toString(p));

                    // A broadcast without a file is ignored. One with the same file and percentage
                    // as the last is dropped.
                    if (f != null) {
                        if (file == null || p != percentage || !file.equals(f)) {
                            file = f;
                            percentage = p;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }

                    // Uses -1 as the time, matching the key form bindChildView builds for the
                    // uploading file.
                    String key = file.mName + file.mSourcePath + file.mDestinationPath + Long.toString(-1L);
                    View childview = null;
                    // getChildCount and getChildAt cover only rows now on screen. A file scrolled
                    // out of view is not updated, and it picks up its percent when rebound.
                    for (int i = 0; i < mUploadExpandableList.getChildCount(); i++) {
                        if (key.equals(mUploadExpandableList.getChildAt(i).getTag()) == true) {
                            childview = mUploadExpandableList.getChildAt(i);
                            break;
                        }
                    }

                    if (childview != null) {
                        ProgressBar pb = (ProgressBar) childview.findViewById(R.id.list_upload_progressbar);
                        TextView pc = (TextView) childview.findViewById(R.id.list_upload_item_percentage);

                        pb.setProgress(percentage);
                        pc.setText(Integer.toString(percentage) + "%");

                        // At 100%, the visible rows are rebound so the finished row can redraw
                        // through bindChildView.
                        if (percentage == 100) {  // upload finished
                            mUploadTreeAdapter.notifyDataSetChanged();
                        }
                    }
                } else if ("com.lorlador.android.ACTION_AUTO_UPLOAD_IN_PROGRESS".equals(intent.getAction())) {
                    int p = intent.getIntExtra( "upload_percentage_done", 0 );
                    FileToUpload f = intent.getParcelableExtra("upload_filetoupload");
                    int remaining = intent.getIntExtra( "upload_remaining", 0 );
                    if (f != null) {
                        LogUtil.v(TAG, "-------AUTO upload file name: " + f.mName + " remaining: " + remaining + " p: " + p);
                        // Any change in file, percent or remaining count triggers a redraw. An
                        // exact repeat returns.
                        if (fCamera == null || autoPercentage != p || remaining != autoRemaining || !f.equals(fCamera)) {
                            autoPercentage = p;
                            autoRemaining = remaining;
                            fCamera = f;
                        } else {
                            return;
                        }

                        mAutoUploadLayout.setVisibility(View.VISIBLE);
                        // Progress is shown while remaining is above zero. Zero or less shows the
                        // done message and restores the empty-list text.
                        if (remaining > 0 &&
                        	(remaining != 0 || percentage != 100)) {
	                        mAutoUploadDone.setVisibility(View.INVISIBLE);
	                        mAutoUploadpbLayout.setVisibility(View.VISIBLE);
	                        mAutoUploadInfo.setVisibility(View.VISIBLE);
	                        mAutoUploadpb.setVisibility(View.VISIBLE);
	                        mAutoUploadPercentage.setVisibility(View.VISIBLE);

	                        String info = getString(R.string.upload_items_remaining, remaining);
	                        mAutoUploadInfo.setText(info);
	                        mAutoUploadpb.setProgress(autoPercentage);
	                        mAutoUploadPercentage.setText(Integer.toString(autoPercentage) + "%");
	                        mEmptyUploadText.setText("");
                        } else {
                            mAutoUploadDone.setVisibility(View.VISIBLE);
                            mAutoUploadpbLayout.setVisibility(View.INVISIBLE);
                            mAutoUploadInfo.setVisibility(View.INVISIBLE);
                            mAutoUploadpb.setVisibility(View.INVISIBLE);
                            mAutoUploadPercentage.setVisibility(View.INVISIBLE);

                            mEmptyUploadText.setText(R.string.upload_empty_message);
                        }
                        LogUtil.v(TAG, "-------AUTO upload file name: " + fCamera.mName + " remaining: " + remaining);
                    }
                }
            }
        }
    }

    /**
     * Any broadcast with the refresh action reloads the group cursor through requery, and the
     * children follow.
     */
    private class UploadRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            requery();
        }
    }

}
