/*
 * Lets the user turn camera auto-upload on or off from a settings screen and reports each
 * dismissal to the caller's Handler. getInstance stores the dialog id in the arguments, and
 * onCreateDialog uses that id to build one of two dialogs. The connect dialog has a checkbox
 * pre-set from the "upload_existing" preference; the disconnect dialog is a plain confirmation.
 * The positive button ignores the dialog id: it flips the "connect_camera" preference and starts
 * or stops the upload services based on its current value. The preferences object is created in
 * onCreate and read by both the checkbox setup and the click handler.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.services.LorladorUploadService;
import com.lorlador.android.utils.LogUtil;

public class ConnectCameraDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    private static final String TAG = ConnectCameraDialogFragment.class
            .getSimpleName();
    public static final String ARG_DIALOG_ID = "dialog_id";

    /**
     * Dialog fragment Ids
     */
    public static final int DIALOG_CONNECT = 1001;
    public static final int DIALOG_DISCONNECT = 1002;

    private Handler mHandler;
    private ApplicationPreferences mPrefs;
    /**
     * Set only for the connect dialog; it stays null for the disconnect dialog, and the click
     * handler then treats it as unchecked.
     */
    private CheckBox mUploadExisting;

    public static ConnectCameraDialogFragment getInstance(Handler handler,
            int dialogId) {
        ConnectCameraDialogFragment f = new ConnectCameraDialogFragment();

        Bundle b = new Bundle();
        b.putInt(ARG_DIALOG_ID, dialogId);

        f.setArguments(b);
        // A Handler can't go into a Bundle, so it lives in a field. Only getInstance sets it, and
        // the retained instance keeps it across rotation, but not across the end of the process.
        f.setHandler(handler);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new ApplicationPreferences(getActivity());

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);
        LogUtil.d(TAG, "Connect camera dialog oncrate");

    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        AlertDialog dialog = null;

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int dialogId = getArguments().getInt(ARG_DIALOG_ID);

        switch (dialogId) {
        case DIALOG_CONNECT:
            final View view = inflater.inflate(R.layout.fragment_connect_camera_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setTitle(R.string.settings_connect_camera_title)
                    .setNegativeButton(R.string.settings_connect_camera_cancel, this)
                    .setPositiveButton(R.string.settings_connect_camera_connect, this);

            // The look-up has to happen before onViewCreated below, since that method only
            // restores the check state when this field is non-null.
            mUploadExisting = (CheckBox) view
                    .findViewById(R.id.settings_connect_camera_existing_checkbox);
            // A dialog fragment has no content view, so the framework never calls this hook.
            onViewCreated(view, saveInstanceState);
            dialog = builder.create();
            break;

        case DIALOG_DISCONNECT:
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.settings_disconnect_camera_message))
                    .setNegativeButton(R.string.settings_connect_camera_cancel, this)
                    .setPositiveButton(R.string.settings_connect_camera_disconnect, this)
                    .create();
            break;

        default:
            break;
        }

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The box is only ever checked here, never unchecked, so when the preference is false it
        // keeps its inflated state.
        if (mUploadExisting != null) {
            boolean uploadExisting = mPrefs
                    .getBoolean("upload_existing", false);

            if (uploadExisting) {
                mUploadExisting.setChecked(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // The branch follows the stored state, not which dialog was shown. If auto-upload is
            // on, it is switched off and the upload flags are reset, with "upload_start_time" set
            // to -1, before both the observer and the upload service are stopped.
            boolean connectCamera = mPrefs.getBoolean(
                    "connect_camera", false);
            if (connectCamera) {
                mPrefs.setBoolean("connect_camera", false);
                mPrefs.setBoolean("upload_existing", false);
                mPrefs.setLong("upload_start_time", -1L);

                LorladorAutoUploadObserverService
                        .stopObserving(getActivity());
                LorladorUploadService.stopUploadService(getActivity());
            } else {
                // When connecting, a checked box records that existing items should be uploaded.
                // Otherwise the start point is the current time in whole seconds, e.g. 1234567 ms
                // becomes 1234 s.
                boolean uploadExisting = mUploadExisting != null && mUploadExisting.isChecked();

                if (uploadExisting) {
                    mPrefs.setUploadExisting(uploadExisting);
                } else {
                    mPrefs.setUploadSinceTime(System.currentTimeMillis() / 1000);
                }

                // Once this flag is stored, the next positive click takes the disconnect branch
                // above.
                mPrefs.setBoolean("connect_camera", true);

                LorladorAutoUploadObserverService
                        .startObserving(getActivity());
            }
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            // The positive button needs no dismiss call because AlertDialog closes itself after a
            // button click; the negative one dismisses the fragment directly.
            dismiss();
            break;

        default:
            break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Every dismissal sends DIALOG_CONNECT, whichever button or dialog id was used. A copy the
        // system re-created after the process ended has no handler; the settings screen then
        // resyncs its switch when it next resumes.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(DIALOG_CONNECT);
        }
    }

    /**
     * Replaces the target of dismissal messages; a null handler makes onDismiss send nothing.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
}
