/*
 * Asks the user to confirm removing one favorite, passed in as a parcelable argument. On yes, the
 * dialog starts the removal through LorladorFavoriteService and reports RESULT_OK with the
 * favorite's name to the target fragment. On no, it reports RESULT_CANCELED. The dialog is
 * retained and cannot be cancelled, so the target always hears back through onActivityResult with
 * its request code, as long as a target was set.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Favorite;
import com.lorlador.android.services.LorladorFavoriteService;

/**
 * Asks the user to confirm removing a favorite, which also cancels its download. On "yes" the
 * favorite is removed through LorladorFavoriteService and the target fragment gets RESULT_OK with
 * the "file_name" extra; on "no" it gets RESULT_CANCELED.
 */
public class ConfirmUnfavoriteDialog extends DialogFragment {

    private static final String TAG = ConfirmUnfavoriteDialog.class.getSimpleName();

    public static ConfirmUnfavoriteDialog newInstance(Favorite favorite) {
        Bundle args = new Bundle();
        // Stored in the arguments so the favorite can be read again whenever the dialog is
        // rebuilt.
        args.putParcelable("file_metadata", favorite);

        ConfirmUnfavoriteDialog dlg = new ConfirmUnfavoriteDialog();
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We don't want to reload the dialog upon orientation change.
        setRetainInstance(true);
        // The target's toggle is reset only through one of the two buttons.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final because both button listeners close over it.
        final Favorite favorite = getArguments().getParcelable("file_metadata");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_unfavorite_title)
                .setMessage(getString(R.string.confirm_unfavorite_message, favorite.mName))
                .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first, so the dialog is gone before the service call and the
                        // result callback run.
                        dialog.dismiss();

                        // The removal is started even when no target fragment is set; only the
                        // report back is skipped.
                        LorladorFavoriteService.unfavoriteService(getActivity(), favorite);

                        if (getTargetFragment() != null) {
                            Intent data = new Intent();
                            // Only the name is returned, under "file_name", so the target can find
                            // the affected entry by name.
                            data.putExtra("file_name", favorite.mName);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                    data);
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The cancel result carries no Intent, so the target receives null data
                        // with RESULT_CANCELED.
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_CANCELED, null);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message so that tearing down the view of this retained fragment, for
        // example on rotation, does not dismiss the dialog and remove the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
