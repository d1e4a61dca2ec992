/*
 * Checked exception for a cancelled download. The two-argument constructor keeps the affected file
 * in mFile, and the no-argument one leaves it null.
 */
package com.lorlador.android.exceptions;

import com.lorlador.android.api.datamodels.FileMetaData;

public class DownloadCancelledException extends Exception {	
	private static final long serialVersionUID = -6060146224525258368L;
	private FileMetaData mFile;
	
    public DownloadCancelledException () {}
    
    public DownloadCancelledException(String message, FileMetaData file) {
       super(message);
       mFile = file;
    }
}
