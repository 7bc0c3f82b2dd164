/*
 * Carries one speech-engine voice (name, language, country and download URL) across a Parcel so it
 * can travel in an Intent, and CREATOR is how Android rebuilds it on the receiving side.
 */
package com.tallavia.updateservice.voicecast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One voice of the speech engine, handed to UpdateService as extra "voiceToDownload".
 */
public class Voice implements Parcelable {
	public String voiceName;
	public String lang;
	public String country;
	public String downloadURL;

	/**
	 * Reads the strings in the same order that writeToParcel writes them, because a Parcel is read
	 * back by position, so reordering either side would swap the fields.
	 */
	protected Voice(Parcel in) {
		voiceName = in.readString();
		lang = in.readString();
		country = in.readString();
		downloadURL = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(voiceName);
		dest.writeString(lang);
		dest.writeString(country);
		dest.writeString(downloadURL);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Voice> CREATOR = new Creator<Voice>() {
		@Override
		public Voice createFromParcel(Parcel in) {
			return new Voice(in);
		}

		@Override
		public Voice[] newArray(int size) {
			return new Voice[size];
		}
	};
}
