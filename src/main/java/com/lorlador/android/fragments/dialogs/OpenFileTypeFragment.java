package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.utils.LorladorUtil;

/**
 * Lets the user pick a generic type for a file of unknown type, then tries to open it with that
 * type. Back or an outside touch closes it without changes.
 */
public class OpenFileTypeFragment extends DialogFragment {

	private static final String TAG = OpenFileTypeFragment.class.getSimpleName();
	
	private FileStructure mFile;
	
	/**
	 * Show dialog to let user select a file type for unknown file type
	 * 
	 * @param file the file which we are going to open
	 * @return OpenFileTypeFragment
	 */
	public static OpenFileTypeFragment newInstance(FileMetaData file){
		Bundle bd = new Bundle();
		bd.putParcelable("file_metadata", file);
		OpenFileTypeFragment f = new OpenFileTypeFragment();
		f.setArguments(bd);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// A pick changes this object in place, so a later pick overwrites the earlier MIME.
		mFile = getArguments().getParcelable("file_metadata");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// This order must match the switch below: 0 text, 1 audio, 2 video, 3 image.
		final String[] fileType = new String[]{
				getString(R.string.open_file_type_selection_text),
				getString(R.string.open_file_type_selection_audio),
				getString(R.string.open_file_type_selection_video),
				getString(R.string.open_file_type_selection_image),
		};
		return new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.open_file_type_title))
		.setItems(fileType, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String mimeType = null;
				switch(which){
				case 0: // text file
					mimeType = "text/*";
					break;
				case 1: // audio
					mimeType = "audio/*";
					break;
				case 2: // video
					mimeType = "video/*";
					break;
				case 3: // image
					mimeType = "image/*";
					break;
				}
				// A position outside 0–3 leaves the MIME null.
				mFile.mMime = mimeType;
				Intent open = LorladorUtil.getIntent(getActivity(), mFile, null);
				// A null intent means there is nothing to start, and the pick has no further
				// effect.
				if(open != null)
					getActivity().startActivity(open);
			}
		})
		
		.setCancelable(true)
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
}
