/*
 * Holds one filter option as a name and value pair. It is parsed from JSON when those keys exist,
 * or restored from a Parcel that stores name and then value. Filter keeps lists of these and
 * parcels them through CREATOR.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterVal implements Parcelable {

	private String name;
	private String value;

	/**
	 * Absent keys leave the field null; a JSONException is only logged, and any field read before
	 * it is kept.
	 */
	public FilterVal(JSONObject dataJson) {
		try {
			if (dataJson.has("name"))
			name = dataJson.getString("name");
			if (dataJson.has("value"))
			value = dataJson.getString("value");
		} catch (JSONException e) {
			Log.d("dataJson", e.toString());
		}

	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public static final Parcelable.Creator<FilterVal> CREATOR = new Parcelable.Creator<FilterVal>() {
		public FilterVal createFromParcel(Parcel in) {
			return new FilterVal(in);
		}

		public FilterVal[] newArray(int size) {
			return new FilterVal[size];
		}
	};

	public static Parcelable.Creator<FilterVal> getCreator() {
		return CREATOR;
	}

	public FilterVal(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(name);
		parcel.writeString(value);
	}

	/**
	 * Must read name before value, the order writeToParcel uses.
	 */
	public void readFromParcel(Parcel in) {
		name = in.readString();
		value = in.readString();
	}
}
