/*
 * Lets the user browse a directory tree and tick files to upload. Each directory level is its own
 * fragment instance, which gets its path from its arguments and is pushed onto the back stack when
 * a folder row is tapped. Selection state lives in the hosting FileExplorerActivity: a list of
 * absolute paths to upload, and a map from directory path to checkbox states by list position, so
 * ticks survive moving between levels. The Upload button either returns the path list as the
 * activity result, when launched with ACTION_CHOOSER, or calls the activity's upload(); the
 * activity finishes in both cases.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.SparseBooleanArrayParcelable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileExplorerFragment extends SherlockFragment {
    private static final String TAG = FileExplorerFragment.class.getSimpleName();
    /**
     * Public tag equal to the class's simple name.
     */
    public static final String FRAGMENT_TAG = TAG;
    
    /**
     * Listing of the current directory in the order listFiles returns it. List positions index
     * both this array and mCheckBoxes.
     */
    private File[] mFiles;
    private String mCurrentPath;

    private Button mUpload ,
                    mCancel;

    private TextView mSelectedFileCountTextView,
                     mCurrentPathTextView,
                     mEmptyFolderTextView;
    
    private FileAdapter mAdapter;

    private ListView mListView;

    /**
     * Tick states of this directory, keyed by list position. The same object is stored in the
     * activity's map under mCurrentPath.
     */
    private SparseBooleanArrayParcelable mCheckBoxes;
    
    public static FileExplorerFragment newInstance(String path) {
        FileExplorerFragment fragment = new FileExplorerFragment();
        Bundle args = new Bundle();
        // Argument key that onCreate reads back.
        args.putString("absolute_parent_path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mCurrentPath across configuration changes. Views are rebuilt
        // in onViewCreated each time.
        setRetainInstance(true);

        mCurrentPath = getArguments().getString("absolute_parent_path");

        if (mCurrentPath == null) {
            // Without a path argument, browsing starts at the filesystem root.
            mCurrentPath = "/";
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_explorer, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*
         * set up list view
         */
        mListView = (ListView) view.findViewById(R.id.file_explorer_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = (File) view.getTag();

                // Only folders react to a tap. Files are selected through their checkbox.
                if (file.isDirectory()) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    FileExplorerFragment fragment = FileExplorerFragment.newInstance(file.getAbsolutePath());
                    transaction.replace(R.id.general_fragment_container, fragment);
                    transaction.addToBackStack(null);
                    // commitAllowingStateLoss does not throw if the activity state was already
                    // saved. In that case this navigation can be lost on restore.
                    transaction.commitAllowingStateLoss();
                }
            }
        });

        /*
         * set up current path
         */
        mCurrentPathTextView = (TextView) view.findViewById(R.id.file_explorer_level_name);
        // The external storage root shows a fixed label. Any other path shows its last segment:
        // "/sdcard/Music" shows "Music", and "/" shows an empty title.
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(mCurrentPath)) {
            mCurrentPathTextView.setText(R.string.upload_explorer_default_path);
        } else {
            int index = mCurrentPath.lastIndexOf("/");
            String directory = mCurrentPath.substring(index + 1, mCurrentPath.length());
            mCurrentPathTextView.setText(directory);
        }

        /*
         * set up empty folder text view as the list view's empty view
         */
        mEmptyFolderTextView = (TextView) view.findViewById(R.id.file_explorer_list_empty_view);
        LogUtil.d(TAG, "Empty folder text view: " + mEmptyFolderTextView);
        mEmptyFolderTextView.setText(R.string.folder_empty_message);
        mListView.setEmptyView(mEmptyFolderTextView);

        /*
         * if no checkbox status is retrieved, generate an empty one
         */
        mCheckBoxes = ((FileExplorerActivity) getActivity()).getCheckBoxesMap().get(mCurrentPath);
        // A directory visited before gets its saved tick states back from the map. A new one
        // starts empty and is registered in the map right away.
        if (mCheckBoxes == null) {
            mCheckBoxes = new SparseBooleanArrayParcelable();
            ((FileExplorerActivity) getActivity()).getCheckBoxesMap().put(mCurrentPath, mCheckBoxes);
        }

        /*
         * get the selected file count TextView
         */
        mSelectedFileCountTextView = (TextView) view.findViewById(R.id.file_explorer_selected_text);
        
        /*
         * set up Cancel button
         */
        mCancel = (Button) view.findViewById(R.id.file_explorer_cancel_button);
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        /*
         * set up Upload button
         */
        mUpload = (Button) view.findViewById(R.id.file_explorer_upload_button);
        mUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // When started as a chooser, the selected paths are handed back to the caller
                    // in the result rather than uploaded here.
                    if (getActivity().getIntent() != null
                            && getActivity().getIntent().getAction() != null
                            && getActivity().getIntent().getAction().equals(Intent.ACTION_CHOOSER)) {

                        Intent result = new Intent();
                        result.putExtra("files_to_be_uploaded", ((FileExplorerActivity) getActivity()).getFilesToUploadList());
                        getActivity().setResult(LorladorResultCode.RESULT_FILE_UPLOAD_REQUESTED, result);

                    } else {
                        ((FileExplorerActivity) getActivity()).upload();
                        Intent intent = new Intent();

                        /*
                         * set the result
                         */
                        if (getActivity() != null) {
                            getActivity().setResult(LorladorResultCode.RESULT_FILE_UPLOAD_REQUESTED, intent);
                        }
                    }
                    // Finishes in both branches once the result has been set.
                    getActivity().finish();
                }
            }
        });

        // Runs after the list view is bound, since openDirectory sets its adapter. The count and
        // button read the activity's shared list, so they reflect ticks made on other levels.
        openDirectory(mCurrentPath);
        updateUploadButton();
        setupSelectedFileCount();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void openDirectory(String path) {
        LogUtil.d(TAG, "opening directory: " + path);
        File file = new File(path);
        // listFiles gives null for a path that cannot be listed. The check below turns that into
        // an empty listing.
        mFiles = file.listFiles();
        // an unreadable directory yields null; show it as empty
        if (mFiles == null) {
            mFiles = new File[0];
        }

        /*
         * set the adapter for showing directories/file
         */
        mAdapter = new FileAdapter(getActivity(), -1, mFiles);
        // Passing -1 as the resource is workable only because getView inflates its own row layout.
        mListView.setAdapter(mAdapter);
    }

    /**** helper methods for logic  *****/
    
    private void setupSelectedFileCount() {
        // For example, 0 selected shows the prompt, 1 shows the singular text, and 5 shows the
        // plural text filled with 5.
        int count = ((FileExplorerActivity) getActivity()).getFilesToUploadList().size();

        String selectedFileCount;
        if (count == 0) {
            selectedFileCount = getString(R.string.upload_explorer_select_items);
        }
        else if (count == 1) {
            selectedFileCount = getString(R.string.upload_explorer_item_selected);
        }
        else {
            selectedFileCount = getString(R.string.upload_explorer_items_selected, count);
        }
        mSelectedFileCountTextView.setText(selectedFileCount);
    }
    
    private void updateUploadButton() {
        int count = ((FileExplorerActivity) getActivity()).getFilesToUploadList().size();
        // Upload is enabled only when at least one file is selected, across all visited
        // directories.
        if (count > 0) {
            mUpload.setEnabled(true);
        }
        else {
            mUpload.setEnabled(false);
        }
    }

    /**
     * Adds a file to the activity's list of files to upload.
     * 
     * @param path absolute path of the file
     */
    private void addFileForUpload(String path) {
        ((FileExplorerActivity) getActivity()).getFilesToUploadList().add(path);
    }

    /**
     * Removes a file from the activity's list of files to upload.
     * 
     * @param path absolute path of the file
     */
    private void removeFileForUpload(String path) {
        ((FileExplorerActivity) getActivity()).getFilesToUploadList().remove(path);
    }

    /*************** inner classes *****************/

    private class FileAdapter extends ArrayAdapter<File> {

        private LayoutInflater mLayoutInflater;
        private Context mContext ;
        /**
         * The same array the fragment listed, so positions here match mCheckBoxes.
         */
        private File[] mFiles;
        private SimpleDateFormat mSdf;

        public FileAdapter(Context context, int textViewResourceId, File[] files) {
            super(context, textViewResourceId, files);

            mContext = context;
            mFiles = files;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Numeric month/day/year without zero padding, in the default locale.
            mSdf = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled rows are reused, so every field below is set again on each call.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_file_explorer_item, parent, false);
            }

            /*
             * set-up each view
             */
            final File file = mFiles[position];

            // icon
            ImageView icon = (ImageView) view.findViewById(R.id.list_file_explorer_item_icon);
            // title
            TextView title = (TextView) view.findViewById(R.id.list_file_explorer_item_title);
            // info
            TextView info = (TextView) view.findViewById(R.id.list_file_explorer_item_info);
            // checkbox
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_file_explorer_item_checkbox);
            // The listener is attached before the stored state is restored below. Because it
            // compares against mCheckBoxes, restoring a tick neither adds nor removes a path. For
            // example, stored true and isChecked true only stores true again.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    String path = file.getAbsolutePath();

                    // A path is added only on a change from unticked to ticked, and removed only
                    // on a change from ticked to unticked. This keeps the upload list free of
                    // duplicates that repeated callbacks would cause.
                    if (isChecked && !mCheckBoxes.get(position)) {
                        addFileForUpload(path);
                    }
                    else if (!isChecked && mCheckBoxes.get(position)) {
                        removeFileForUpload(path);
                    }
                    mCheckBoxes.put(position, isChecked);
                    ((FileExplorerActivity) getActivity()).getCheckBoxesMap().put(mCurrentPath, mCheckBoxes);

                    setupSelectedFileCount();
                    updateUploadButton();
                }
            });

            Drawable iconDrawable;
            String fileName = file.getName();

            if(file.isDirectory())
                iconDrawable = mContext.getResources().getDrawable(R.drawable.ic_file_folder);
            else {
                // Any name ending in the letters "apk" takes this path. If no package name can be
                // extracted, the generic icon is used.
                if(fileName.endsWith("apk")){
                    String packageName = FileUtil.extractPackageName(fileName);
                    if(packageName != null){
                        try {
                            // Shows the icon of the installed app with that package name. If no
                            // such app is installed, the generic icon is used.
                            iconDrawable = mContext.getPackageManager().getApplicationIcon(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            iconDrawable = mContext.getResources().getDrawable(R.drawable.ic_file_generic); 
                        }
                    }else
                        iconDrawable = mContext.getResources().getDrawable(R.drawable.ic_file_generic);
                } else{
                    iconDrawable = mContext.getResources().getDrawable(FileUtil.getFileIconByExtension(file));
                }
            }
            icon.setImageDrawable(iconDrawable);
            title.setText(fileName);
            // if it's a file
            if (!file.isDirectory()) {
                // visibility
                info.setVisibility(View.VISIBLE);
                // Only files get size, date and a checkbox. Folders hide both, so folders can
                // never be selected.
                checkBox.setVisibility(View.VISIBLE);
                // info text
                info.setText(new StringBuilder(LorladorUtil.humanReadableByteCount(file.length(), true))
                        .append(", ")
                        .append(mSdf.format(new Date(file.lastModified()))).toString());
                // checkbox
                if (mCheckBoxes.get(position)) {
                    // Restores the stored tick for this position. Through the listener above, this
                    // leaves the upload list unchanged.
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            } else {
                info.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            }

            // put the File object as view tag
            view.setTag(file);
            
            return view;
        }

        @Override
        public int getCount() {
            // The count comes from this adapter's own array, which matches what getView indexes.
            return mFiles.length;
        }

    }
}
