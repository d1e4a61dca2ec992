/*
 * Lets the user browse folders to choose where files get uploaded, reusing the browsing behaviour
 * of FileStructureFragment with the mirrored folder hidden and the context menu off. Each tap on a
 * folder pushes a new instance for that subfolder onto the back stack, so Back climbs one level at
 * a time. The display path grows by appending folder names, while the lorlador path is copied from
 * the tapped item. The upload button passes the current path, the file list from the arguments and
 * a chooser flag to ClientActionService through setActionService, then closes the activity. Cancel
 * only closes it.
 */
package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorExtras;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileUploadActivity;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.services.ClientActionService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUploadFragment extends FileStructureFragment {

    static final String TAG = FileUploadFragment.class.getSimpleName();

    ApplicationPreferences mPrefs;

    private Button mCancel;
    private Button mUpload;

    /**
     * Every level of folder navigation is created through this method. It stores the display path
     * and the lorlador path as fragment arguments.
     */
    public static FileUploadFragment newInstance(String absoluteParentPath, String lorladorPath) {
        FileUploadFragment f = new FileUploadFragment();

        Bundle arguments = new Bundle();
        arguments.putString("absolute_parent_path", absoluteParentPath);
        arguments.putString("lorlador_path", lorladorPath);
        f.setArguments(arguments);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new ApplicationPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_file_browser, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both flags are assigned before the base onViewCreated runs, so they already hold when it
        // executes.
        mHideMirroredFolder = true;
        mContextMenuEnabled = false;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);

        mCancel = (Button) view.findViewById(R.id.file_upload_cancel_button);
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mUpload = (Button) view.findViewById(R.id.file_upload_upload_button);

        // The activity's action decides the label: ACTION_CHOOSER shows the "choose here" text,
        // and any other action, null included, shows the upload text.
        if (Intent.ACTION_CHOOSER.equals(((FileUploadActivity) getActivity()).getAction())) {
            mUpload.setText(R.string.upload_choose_location_here);
        } else {
            mUpload.setText(R.string.upload_choose_location_upload_button);
        }

        mUpload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent(getActivity(), ClientActionService.class);
                String pathToUploadDirectory = mAbsoluteParentPath;
                // The files are read from this fragment's arguments under
                // EXTRA_FILES_TO_BE_UPLOADED, not from the two keys that newInstance stores.
                ArrayList<String> filesToUpload = getArguments().getStringArrayList(
                        LorladorExtras.EXTRA_FILES_TO_BE_UPLOADED);
                // The same ACTION_CHOOSER test as the button label, so the label and the upload
                // mode always agree.
                boolean useFilePicker = Intent.ACTION_CHOOSER.equals(((FileUploadActivity) getActivity()).getAction());
                setActionService(resultIntent).uploadFile(pathToUploadDirectory, filesToUpload,
                        useFilePicker);

                // The activity is closed right after the request is handed to the service, so one
                // tap sends one upload request.
                getActivity().finish();
            }
        });

    }

    @Override
    protected void onFolderClicked(FileStructure file) {
        String absoluteParentPath;
        // Root needs no extra separator. At "/" with folder "Music" the result is "/Music". At
        // "/Music" with folder "Pop" it becomes "/Music" + "/" + "Pop" = "/Music/Pop".
        if (mAbsoluteParentPath.equals("/")) {
            absoluteParentPath = new StringBuilder(mAbsoluteParentPath).append(file.mName).toString();
        } else {
            absoluteParentPath = new StringBuilder(mAbsoluteParentPath).append(File.separator).append(file.mName).toString();

        }
        // The lorlador path is taken from the item as it is, not built from the parent path.
        String lorladorPath = file.mPath;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        FileUploadFragment fragment = newInstance(absoluteParentPath, lorladorPath);

        // replace whatever is in the fragment container view with this fragment,
        // and add the transaction to the back stack
        fragmentTransaction.replace(R.id.general_fragment_container, fragment);
        // With a null back-stack name, each level gets its own entry, so Back returns to the
        // parent folder's fragment.
        fragmentTransaction.addToBackStack(null);

        // Commit the transaction
        fragmentTransaction.commit();
    }

    @Override
    protected void onFileClicked(FileStructure file) {
        // do nothing
    }

    @Override
    protected SyntheticFileAdapter getNewSyntheticFileAdapter(Context context, int textViewResourceId,
            List<FileStructure> list) {
        // Both adapter factories pass true as the last argument, so list-backed and cursor-backed
        // rows are built the same way.
        return new SyntheticFileAdapter(context, textViewResourceId, list, true);
    }

    @Override
    protected NormalFileAdapter getNewNormalFileAdapter(Context context, Cursor c, int flags) {
        return new NormalFileAdapter(context, c, flags, true);
    }

}
