/*
 * Adds a category, an album detail and a long position to file metadata, and parcels them after
 * the inherited fields.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

public class Highlight extends FileMetaData {

    public enum Category {
        recent, music, photos, documents, videos, folder, favorites, everything
    }

    /**
     * Hides the inherited String mCategory; this enum field is the one written and read by this
     * class's parcel code.
     */
    public Category mCategory;

    public Album mAlbumDetail;

    public long mLastKnownPosition;

    @Override
    public String toString() {
        return "Highlight [mCategory=" + mCategory + ", mAlbumDetail=" + mAlbumDetail
                + ", mLastKnownPosition=" + mLastKnownPosition + "]";
    }

    public Highlight() {
    }

    public Highlight(final Parcel in) {
        super(in);
        try {
            // Any string that names no constant, including the empty string written for a null
            // category, makes valueOf throw, and the field becomes null.
            mCategory = Category.valueOf(in.readString());
        } catch (final IllegalArgumentException e) {
            mCategory = null;
        }
        // Uses Album's class loader so the nested object can be rebuilt; a null written by
        // writeParcelable reads back as null.
        mAlbumDetail = in.readParcelable(Album.class.getClassLoader());
        mLastKnownPosition = in.readLong();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // an empty name stands for a missing category
        dest.writeString(mCategory == null ? "" : mCategory.name());
        dest.writeParcelable(mAlbumDetail, flags);
        dest.writeLong(mLastKnownPosition);
    }

    public static final Parcelable.Creator<Highlight> CREATOR = new Parcelable.Creator<Highlight>() {
        @Override
        public Highlight createFromParcel(final Parcel source) {
            return new Highlight(source);
        }

        @Override
        public Highlight[] newArray(final int size) {
            return new Highlight[size];
        }
    };

}
