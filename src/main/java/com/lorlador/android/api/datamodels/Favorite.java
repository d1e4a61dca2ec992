/*
 * Adds a favorite's download state and local path to FileMetaData and carries them through a
 * Parcel. The parent's fields are written and read first, then the flag, then the path. The reads
 * in the constructor must keep the same order as the writes in writeToParcel.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A favorited file with its local copy: whether it has been downloaded and where it is stored.
 * These fields follow the parent's fields in the parcel.
 */
public class Favorite extends FileMetaData {

    public boolean mDownloaded;

    public String mLocalPath;

    public Favorite() {
    }

    public Favorite(final Parcel in) {
        super(in);
        // The flag travels as an int, 1 for true and 0 for false; any nonzero value reads back as
        // true.
        mDownloaded = in.readInt() != 0;
        mLocalPath = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mDownloaded ? 1 : 0);
        dest.writeString(mLocalPath);
    }

    public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(final Parcel source) {
            return new Favorite(source);
        }

        @Override
        public Favorite[] newArray(final int size) {
            return new Favorite[size];
        }
    };
}
