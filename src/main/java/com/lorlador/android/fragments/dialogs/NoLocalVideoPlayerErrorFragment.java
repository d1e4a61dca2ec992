package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;

/**
 * Offers streaming when no local video player is available. The dialog is not cancelable, so the
 * user must pick one of its two buttons.
 */
public class NoLocalVideoPlayerErrorFragment extends DialogFragment {

	private static final String TAG = NoLocalVideoPlayerErrorFragment.class.getSimpleName();

	public static final String FINISH_ACTIVITY_ON_CANCEL = "finish_activity_on_cancel";
	
	private boolean mFinishOnCancel = false;

	private NoLocalVideoPlayerHandler mNoLocalPlayerHandler;
	
	/**
	 * Show dialog for no local player
	 * 
	 * @param playerHandler when user selects "stream", the dialog calls playerHandler to launch the stream
	 * @param finishOnCancel if true, cancelling the dialog finishes the activity
	 * @return NoLocalVideoPlayerErrorFragment
	 */
	public static NoLocalVideoPlayerErrorFragment newInstance(NoLocalVideoPlayerHandler playerHandler, boolean finishOnCancel){
		NoLocalVideoPlayerErrorFragment f = new NoLocalVideoPlayerErrorFragment();
		// The handler is a plain field, not in the bundle, so only the instance built here holds
		// it. Instance retention keeps it across rotation, but not across the end of the process.
		f.mNoLocalPlayerHandler = playerHandler;
		Bundle bd = new Bundle();
		bd.putBoolean(FINISH_ACTIVITY_ON_CANCEL, finishOnCancel);
		f.setArguments(bd);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// Read once when the fragment is created. The retained instance keeps the value after
		// that.
		mFinishOnCancel = getArguments().getBoolean(FINISH_ACTIVITY_ON_CANCEL);
		// A copy the system re-created after the process ended has no handler to stream with. It
		// closes, as the re-created activity checks the video again and shows a new dialog.
		if (mNoLocalPlayerHandler == null) {
			dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		return new AlertDialog.Builder(getActivity())
		.setMessage(getString(R.string.no_available_player_choice))
		.setPositiveButton(R.string.no_available_player_stream, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The handler runs before the dialog is dismissed.
				mNoLocalPlayerHandler.stream();
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.no_available_player_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed in both cases. When the flag is set, this happens right
				// after finish is requested.
				if(mFinishOnCancel){
					getActivity().finish();
				}
				dialog.dismiss();
			}
		})
		.setCancelable(false)
		.create();
	}
	
    /**
     * Clears the dismiss message so the retained dialog is not dismissed
     * when its view is destroyed, e.g. on screen rotation.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        
        super.onDestroyView();
    }
    
	/********************************************************************
	 * 
	 * Callback for user response
	 * 
	 ********************************************************************/
	public interface NoLocalVideoPlayerHandler{
		/***
		 * Call back for stream
		 */
		public void stream();
		
		/***
		 * Call back for cancel
		 */
		public void cancel();
	}
}
