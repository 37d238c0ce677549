/*
 * Holds editable profile and account fields in public mutable fields, so a form can fill them and
 * pass them between Android components as a Parcelable.
 */
package com.allavia.rest.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ProfileInfo implements Parcelable {

	public String mPhotoPath;
	/**
	 * mImageUri is not written to the parcel, so a copy created through CREATOR has it null. Only
	 * the string fields and mRotation travel.
	 */
	public Uri mImageUri;
	public String mEmail;
	public String mPassword;
	public String mUsername;
	public String mRealname;
	public String mCity;
	public String mAboutMe;
	public String mMyWebsite;
	public String mCurUserSecret;
	public String mCurUserId;
	public int mRotation;

	/**
	 * Creates an empty holder. Every field starts null or 0 until it is assigned directly.
	 */
	public ProfileInfo() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the private Parcel constructor below, with mRotation last as
		// an int.
		parcel.writeString(this.mPhotoPath);
		parcel.writeString(this.mEmail);
		parcel.writeString(this.mPassword);
		parcel.writeString(this.mUsername);
		parcel.writeString(this.mRealname);
		parcel.writeString(this.mCity);
		parcel.writeString(this.mAboutMe);
		parcel.writeString(this.mMyWebsite);
		parcel.writeString(this.mCurUserSecret);
		parcel.writeString(this.mCurUserId);
		parcel.writeInt(this.mRotation);
	}

	private ProfileInfo(Parcel in) {
		this.mPhotoPath = in.readString();
		this.mEmail = in.readString();
		this.mPassword = in.readString();
		this.mUsername = in.readString();
		this.mRealname = in.readString();
		this.mCity = in.readString();
		this.mAboutMe = in.readString();
		this.mMyWebsite = in.readString();
		this.mCurUserSecret = in.readString();
		this.mCurUserId = in.readString();
		this.mRotation = in.readInt();
	}

	public static final Creator<ProfileInfo> CREATOR = new Creator<ProfileInfo>() {

		@Override
		public ProfileInfo createFromParcel(Parcel in) {
			return new ProfileInfo(in);
		}

		@Override
		public ProfileInfo[] newArray(int size) {
			return new ProfileInfo[size];
		}

	};
}
