/*
 * Adds deletion, icon, local source and upload fields to file metadata and parcels them after
 * every inherited field.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

public class FileStructure extends FileMetaData {
    /**
     * Hides the inherited mParentPath: code holding a FileMetaData reference reads the other copy,
     * and both copies are parceled.
     */
    public String mParentPath;

    public boolean mIsDeleting;

    public int mFileIcon;

    public String mLocalSource;

    /**
     * Starts true, so an instance built with the no-arg constructor counts as uploaded until set
     * otherwise.
     */
    public boolean mbUploaded = true;

    public FileStructure() {
    }

    /**
     * Reads the superclass fields first, matching writeToParcel, so this order must track any
     * change there.
     */
    public FileStructure(final Parcel in) {
        super(in);
        mParentPath = in.readString();
        mIsDeleting = in.readInt() != 0;
        mFileIcon = in.readInt();
        mLocalSource = in.readString();
        mbUploaded = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mParentPath);
        if (mIsDeleting) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(mFileIcon);
        dest.writeString(mLocalSource);
        if (mbUploaded) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<FileStructure> CREATOR = new Parcelable.Creator<FileStructure>() {
        @Override
        public FileStructure createFromParcel(final Parcel source) {
            return new FileStructure(source);
        }

        @Override
        public FileStructure[] newArray(final int size) {
            return new FileStructure[size];
        }
    };
}
