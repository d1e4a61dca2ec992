/*
 * Carries a preloaded account's partner, account id and quota, all held as strings, and passes
 * them through an Android Parcel. equals and hashCode compare all three fields, with nulls
 * allowed.
 */
package com.lorlador.android.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/** Represents a preloaded account */
public class Preload implements Parcelable{
	public String mPartner;
	public String mAid;
	public String mQuota;
	
	public Preload() { }
	
	/**
	 * Reads partner, id and quota in the same order writeToParcel writes them.
	 */
	public Preload(Parcel in) {
		mPartner = in.readString();
		mAid = in.readString();
		mQuota = in.readString();
	}
	
	public int describeContents() { return 0; }

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPartner);
		dest.writeString(mAid);
		dest.writeString(mQuota);
	}
	
	public static final Parcelable.Creator<Preload> CREATOR = new Parcelable.Creator<Preload>() {

		public Preload createFromParcel(Parcel source) {
			return new Preload(source);
		}

		public Preload[] newArray(int size) {
			return new Preload[size];
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each null field adds 0, so an instance with every field null hashes to 31*31*31 = 29791.
		result = prime * result + ((mAid == null) ? 0 : mAid.hashCode());
		result = prime * result
				+ ((mPartner == null) ? 0 : mPartner.hashCode());
		result = prime * result + ((mQuota == null) ? 0 : mQuota.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses an exact class match, so a subclass instance is never equal to a Preload.
		if (getClass() != obj.getClass())
			return false;
		Preload other = (Preload) obj;
		if (mAid == null) {
			if (other.mAid != null)
				return false;
		} else if (!mAid.equals(other.mAid))
			return false;
		if (mPartner == null) {
			if (other.mPartner != null)
				return false;
		} else if (!mPartner.equals(other.mPartner))
			return false;
		if (mQuota == null) {
			if (other.mQuota != null)
				return false;
		} else if (!mQuota.equals(other.mQuota))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Preload [mPartner=" + mPartner + ", mAid=" + mAid
				+ ", mQuota=" + mQuota + "]";
	}
}
