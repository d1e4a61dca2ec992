/*
 * Describes one file queued for upload (name, source path, destination path and percent done) and
 * carries it through an Android Parcel. equals and hashCode use only the three strings, so two
 * entries for the same file match whatever their progress.
 */
package com.lorlador.android.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

public class FileToUpload implements Parcelable {
	
	public String mName;
	public String mSourcePath;
	public String mDestinationPath;
	public int mProgressPercent;
	
	public FileToUpload() { }
	
	/**
	 * Field order must match writeToParcel exactly: three strings, then the progress int.
	 */
	public FileToUpload(Parcel in) {
		mName = in.readString();
		mSourcePath = in.readString();
		mDestinationPath = in.readString();
		mProgressPercent = in.readInt();
	}

	/**
	 * Mixes the same three fields that equals compares, with a null field counting as 0, so equal
	 * objects always hash alike. mProgressPercent is left out, so an entry's hash stays the same
	 * while its progress changes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mDestinationPath == null) ? 0 : mDestinationPath.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result
				+ ((mSourcePath == null) ? 0 : mSourcePath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Using getClass rather than instanceof means an instance of a subclass never equals a
		// plain FileToUpload.
		if (getClass() != obj.getClass())
			return false;
		FileToUpload other = (FileToUpload) obj;
		if (mDestinationPath == null) {
			if (other.mDestinationPath != null)
				return false;
		} else if (!mDestinationPath.equals(other.mDestinationPath))
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mSourcePath == null) {
			if (other.mSourcePath != null)
				return false;
		} else if (!mSourcePath.equals(other.mSourcePath))
			return false;
		return true;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mSourcePath);
		dest.writeString(mDestinationPath);
		dest.writeInt(mProgressPercent);
	}
	
	public static final Parcelable.Creator<FileToUpload> CREATOR = new Creator<FileToUpload>() {

		public FileToUpload createFromParcel(Parcel source) {
			return new FileToUpload(source);
		}

		public FileToUpload[] newArray(int size) {
			return new FileToUpload[size];
		}
	};
}
