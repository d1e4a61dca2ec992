/*
 * Carries a reply's status, error message and list of file metadata across Android components as a
 * Parcelable.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LorladorResponse implements Parcelable {
    /**
     * Status values for a folder-creation request: a new folder was made, or one already existed.
     */
    public static final String STATUS_CREATE_FOLDER_CREATED = "created";

    public static final String STATUS_CREATE_FOLDER_EXISTS = "exists";

    public String mStatus;

    public String mErrorMessage;

    public List<FileMetaData> mItems;

    public LorladorResponse() {
    }

    public LorladorResponse(final Parcel source) {
        mStatus = source.readString();
        mErrorMessage = source.readString();
        // Every element is rebuilt through FileMetaData.CREATOR, so items come back as plain
        // FileMetaData; a list written as null reads back as null.
        mItems = source.createTypedArrayList(FileMetaData.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(mStatus);
        parcel.writeString(mErrorMessage);
        parcel.writeTypedList(mItems);
    }

    public static final Parcelable.Creator<LorladorResponse> CREATOR = new Parcelable.Creator<LorladorResponse>() {
        @Override
        public LorladorResponse createFromParcel(final Parcel source) {
            return new LorladorResponse(source);
        }

        @Override
        public LorladorResponse[] newArray(final int size) {
            return new LorladorResponse[size];
        }
    };
}
