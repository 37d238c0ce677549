/*
 * Represents a named filter with a value and a list of FilterVal options, parsed from JSON or
 * restored from a Parcel. Both constructors create the attributes list first, so it is never null.
 * Parceling nests each FilterVal through writeTypedList and readTypedList with FilterVal.CREATOR.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Filter implements Parcelable {

	private String name;
	private String value;
	private ArrayList<FilterVal> attributes;


	public Filter(JSONObject dataJson) {
		// The list is created before the try, so a parse failure still leaves an empty, usable
		// list; options parsed before a JSONException stay in it.
		this.attributes = new ArrayList<FilterVal>();
		try {
			if (dataJson.has("name"))
				name = dataJson.getString("name");
			if (dataJson.has("value"))
				value = dataJson.getString("value");
			if (dataJson.has("attrs")) {
				JSONArray attrs = dataJson.getJSONArray("attrs");
				for (int i = 0; i < attrs.length(); i++) {
					FilterVal attribute = new FilterVal(attrs.getJSONObject(i));
					attributes.add(attribute);
				}
			}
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

	public ArrayList<FilterVal> getAttributes() {
		return attributes;
	}

	public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
		public Filter createFromParcel(Parcel in) {
			return new Filter(in);
		}

		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};

	public static Parcelable.Creator<Filter> getCreator() {
		return CREATOR;
	}

	public Filter(Parcel in) {
		// readTypedList fills the list it is given, so the list must exist before readFromParcel
		// runs.
		this.attributes = new ArrayList<FilterVal>();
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
		// Written last, after name and value, which is the order readFromParcel reads them in.
		parcel.writeTypedList(attributes);
	}

	public void readFromParcel(Parcel in) {
		name = in.readString();
		value = in.readString();
		in.readTypedList(attributes, FilterVal.CREATOR);
	}
}
