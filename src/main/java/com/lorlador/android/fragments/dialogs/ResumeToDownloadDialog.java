/*
 * Builds a prompt to resume pending downloads and uploads, whose counts arrive in the argument
 * bundle. onCreateDialog picks the message and a neutral button from those counts and from whether
 * the downloader and uploader singletons already have threads running. The positive button asks
 * each singleton with a positive count to reload its queue from the database, and the negative
 * button only closes the dialog. Instance retention and onDestroyView keep the same dialog showing
 * across configuration changes.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;
import com.lorlador.android.activities.FavoritesActivity;
import com.lorlador.android.activities.ManageUploadActivity;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.LorladorUploader;
import com.flurry.android.FlurryAgent;

public class ResumeToDownloadDialog extends DialogFragment {
	

	@SuppressWarnings("unused")
	private static final String TAG = ResumeToDownloadDialog.class.getSimpleName();
	
	/**
	 * The counts are stored under string keys that onCreateDialog reads back, so they survive the
	 * framework re-creating the fragment.
	 */
	public static ResumeToDownloadDialog newInstance(int nFilesDownload, int nFileUpload){
		Bundle bd = new Bundle();
		bd.putInt("number_files_need_to_be_downloaded", nFilesDownload);
		bd.putInt("number_files_need_to_be_uploaded", nFileUpload);
		ResumeToDownloadDialog f = new ResumeToDownloadDialog();
		f.setArguments(bd);
		return f;
	}
	
   	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  

		 Bundle bd = getArguments();
	     final int nNeedToDownload = bd.getInt("number_files_need_to_be_downloaded");
	     final int nNeedToUpload = bd.getInt("number_files_need_to_be_uploaded");
	           
	     String msg = null;
	     // The combined message is used only when both counts are positive and neither singleton
	     // has a running thread, e.g. 3 downloads and 2 uploads with zero threads; this branch
	     // adds no neutral button.
	     if(nNeedToDownload > 0  
	    		 && LorladorDownloader.getInstance().getDownloadThreadsCount() <= 0 
	    		 && nNeedToUpload > 0
	    		 && LorladorUploader.getInstance().getUploadThreadsCount() <= 0 ) { 
	    	 msg = String.format(getString(R.string.dialog_resume_to_download_n_upload), nNeedToDownload, nNeedToUpload);
	     } else if(nNeedToDownload != 0
	    		 && LorladorDownloader.getInstance().getDownloadThreadsCount() <= 0 ){
	    	 // This branch is reached when downloads are pending, no download thread is running
	    	 // and the combined case did not match, e.g. 3 downloads and 0 uploads; its neutral
	    	 // button logs an analytics event and then opens FavoritesActivity.
	    	 msg = String.format(getString(R.string.dialog_resume_to_download), nNeedToDownload);
	    	 
	     	builder.setNeutralButton(R.string.dialog_resume_to_download_view,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent action = new Intent(getActivity(), FavoritesActivity.class);
							FlurryAgent.logEvent("home_viewFavorites");

							getActivity().startActivity(action);
						}
					}); 
		     }else {
		    	 // Every remaining combination of counts and thread states falls here, showing the
		    	 // upload message with a neutral button that opens ManageUploadActivity.
		    	 msg = String.format(getString(R.string.dialog_resume_to_upload), nNeedToUpload);	    	  
		    	 builder.setNeutralButton(R.string.dialog_resume_to_download_view,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();		
								Intent action = new Intent(getActivity(), ManageUploadActivity.class);
								FlurryAgent.logEvent("home_viewUploads");

								getActivity().startActivity(action);
							}
						}); 
		     }
	    	builder.setMessage(msg); 
	    	builder.setPositiveButton(R.string.dialog_resume_to_download_resume,
			  new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
					// Each queue is reloaded only when its own count is positive, so with 0
					// uploads the uploader singleton is not touched here.
					if(nNeedToDownload > 0) {
							LorladorDownloader downloader = LorladorDownloader.getInstance(getActivity().getApplication());
							downloader.GetFilesToDownloadFromDB();
					}
					
					if(nNeedToUpload > 0) {
						LorladorUploader uploader =  LorladorUploader.getInstance(getActivity().getApplication());
						uploader.getFilesToUploadFromDB();
					}
					
					dialog.dismiss();
			}
		  });
		  
			builder.setNegativeButton(R.string.dialog_resume_to_download_not_now, 
			new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();
			}
		}); 
	  
	  return builder.create();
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
