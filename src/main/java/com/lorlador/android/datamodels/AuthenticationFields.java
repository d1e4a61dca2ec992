/*
 * Holds the account fields for registration and sign-in as public mutable fields, and moves them
 * between components through an Android Parcel. The Parcel constructor and writeToParcel must stay
 * in step field by field, and CREATOR rebuilds an instance from that stream. toString gives a
 * bracketed text dump of the personal and security fields.
 */
package com.lorlador.android.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Container for the account authentication fields.
 * Implements Parcelable so it can be passed in a Parcel.
 */
public class AuthenticationFields implements Parcelable {
	public String mFirstName;
	public String mLastName;
	public String mEmail;
	public String mPassword;
	public String mDeviceName;
	public int mSecurityQ1;
	public int mSecurityQ2;
	public String mSecurityA1;
	public String mSecurityA2;
	public String mSocialId;
	public String mThirdPartyId;
	public String mAuthCode;
	public String mAid;
	
	public AuthenticationFields() { }
	
	/**
	 * Reads in exactly the order writeToParcel writes: five strings, two ints, then six strings.
	 * If one method is reordered without the other, values land in the wrong fields or the int
	 * reads fall on string data.
	 */
	public AuthenticationFields(Parcel in) {
		mFirstName = in.readString();
		mLastName = in.readString();
		mEmail = in.readString();
		mPassword = in.readString();
		mDeviceName = in.readString();
		mSecurityQ1 = in.readInt();
		mSecurityQ2 = in.readInt();
		mSecurityA1 = in.readString();
		mSecurityA2 = in.readString();
		mSocialId = in.readString();
		mThirdPartyId = in.readString();
		mAuthCode = in.readString();
		mAid = in.readString();
	}

	/**
	 * Returning 0 says the written contents hold no special objects such as file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mEmail);
		dest.writeString(mPassword);
		dest.writeString(mDeviceName);
		dest.writeInt(mSecurityQ1);
		dest.writeInt(mSecurityQ2);
		dest.writeString(mSecurityA1);
		dest.writeString(mSecurityA2);
		dest.writeString(mSocialId);
		dest.writeString(mThirdPartyId);
		dest.writeString(mAuthCode);
		dest.writeString(mAid);
	}
	
	/**
	 * Android finds this static field by the name CREATOR to rebuild instances. createFromParcel
	 * hands the Parcel to the reading constructor.
	 */
	public static final Parcelable.Creator<AuthenticationFields> CREATOR = new Parcelable.Creator<AuthenticationFields>() {

		public AuthenticationFields createFromParcel(Parcel source) {
			return new AuthenticationFields(source);
		}

		public AuthenticationFields[] newArray(int size) {
			return new AuthenticationFields[size];
		}		
	};

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only name, email, password, device and security fields are printed. mSocialId,
		// mThirdPartyId, mAuthCode and mAid are left out, and null fields print as "null".
		sb.append("First Name[").append(mFirstName)
			.append("] Last Name[").append(mLastName)
			.append("] Email[").append(mEmail)
			.append("] Password[").append(mPassword)
			.append("] Device Name[").append(mDeviceName)
			.append("] Security Q1[").append(mSecurityQ1)
			.append("] Security A1[").append(mSecurityA1)
			.append("] Security Q2[").append(mSecurityQ2)
			.append("] Security A2[").append(mSecurityA2)
			.append("]");
		return sb.toString();
	}
}
