/*
 * Carries an album's item count and album type on top of FileMetaData, and moves them through a
 * Parcel. The Parcel constructor and writeToParcel must stay mirror images: parent fields first,
 * then mCount, then mAlbumType. A Parcel is read back in exactly the order it was written, so
 * swapping two reads would put each value into the wrong field. CREATOR is what Android calls to
 * rebuild an Album.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or music album: a folder of photos or tracks. mServerId, mMime and mSize are those of
 * the album's cover file, which is what its thumbnail shows. These fields follow the parent's
 * fields in the parcel.
 */
public class Album extends FileMetaData {

    /**
     * Number of photos or tracks in the album.
     */
    public int mCount;

    /**
     * 2000 for a photo album, 2001 for a music album.
     */
    public int mAlbumType;

    public Album() {
    }

    public Album(final Parcel in) {
        super(in);
        // Must match the write order in writeToParcel: count first, then type.
        mCount = in.readInt();
        mAlbumType = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mCount);
        dest.writeInt(mAlbumType);
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(final Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(final int size) {
            return new Album[size];
        }
    };
}
