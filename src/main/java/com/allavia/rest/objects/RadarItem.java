/*
 * Converts one JSON offer into a map-ready record with a numeric radius and coordinates, and
 * passes it between Android components as a Parcelable. Text keys go through returnValueIfNull,
 * and numeric keys go through returnNumberIfNull before parsing. Bad or missing numbers therefore
 * end as 0 instead of failing construction.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarItem implements Parcelable {

	private String offerId;
	private float offerRadius;
	private double offerLat;
	private double offerLong;
	private String offerTitle;
	private String offerStore;
	private String offerDescription;
	private String offerExpiryDateString;

	public RadarItem(JSONObject offerItem) {
		
		try {

			offerId = returnValueIfNull(offerItem, "id");
			try {
				// Example: "150" gives 150.0, and an absent or "null" value becomes "0" and so 0.
				// An empty or non-numeric value such as "abc" throws NumberFormatException, which
				// is caught and gives 0.
				offerRadius = Float.parseFloat(returnNumberIfNull(offerItem, "radius"));
			} catch (NumberFormatException e) {
				offerRadius = 0;
			}
			try {
				offerLat = Double.parseDouble(returnNumberIfNull(offerItem, "latitude"));
			} catch (NumberFormatException e) {
				offerLat = 0;
			}
			try {
				offerLong = Double.parseDouble(returnNumberIfNull(offerItem, "longitude"));
			} catch (NumberFormatException e) {
				offerLong = 0;
			}
			offerTitle = returnValueIfNull(offerItem, "offer_title");
			offerStore = returnValueIfNull(offerItem, "offer_store");
			offerDescription = returnValueIfNull(offerItem, "offer_description");
			offerExpiryDateString = returnValueIfNull(offerItem, "offer_expiration_date");
		} catch (JSONException e) {
			Log.d("offerItem", e.toString());
		}
	}

	/**
	 * Returns the value, or "" when the key is absent or holds the text "null" in any case.
	 */
	private String returnValueIfNull(JSONObject itemJson, String itemKey) throws JSONException {
		String returnValue = "";
		if (itemJson.has(itemKey)) {
			if (!itemJson.getString(itemKey).equalsIgnoreCase("null")) {
				returnValue = itemJson.getString(itemKey);
			}
		}
		return returnValue;
	}
	
	/**
	 * Works like returnValueIfNull but defaults to "0", so the caller's parse turns a missing or
	 * "null" value into zero instead of throwing.
	 */
	private String returnNumberIfNull(JSONObject itemJson, String itemKey) throws JSONException {
		String returnValue = "0";
		if (itemJson.has(itemKey)) {
			if (!itemJson.getString(itemKey).equalsIgnoreCase("null")) {
				returnValue = itemJson.getString(itemKey);
			}
		}
		return returnValue;
	}

	public String getOfferId() {
		return offerId;
	}

	public float getOfferRadius() {
		return offerRadius;
	}

	public double getOfferLat() {
		return offerLat;
	}

	public double getOfferLong() {
		return offerLong;
	}
	
	public String getOfferTitle() {
		return offerTitle;
	}

	public String getOfferStore() {
		return offerStore;
	}

	public String getOfferDescription() {
		return offerDescription;
	}

	public String getOfferExpiryDateString() {
		return offerExpiryDateString;
	}

	public RadarItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The types must match readFromParcel step for step: one float for the radius, then two
		// doubles for latitude and longitude, between the strings.
		parcel.writeString(offerId);
		parcel.writeFloat(offerRadius);
		parcel.writeDouble(offerLat);
		parcel.writeDouble(offerLong);
		parcel.writeString(offerTitle);
		parcel.writeString(offerStore);
		parcel.writeString(offerDescription);
		parcel.writeString(offerExpiryDateString);
	}

	public void readFromParcel(Parcel in) {
		offerId = in.readString();
		offerRadius = in.readFloat();
		offerLat = in.readDouble();
		offerLong = in.readDouble();
		offerTitle = in.readString();
		offerStore = in.readString();
		offerDescription = in.readString();
		offerExpiryDateString = in.readString();
	}

	public static final Creator<RadarItem> CREATOR = new Creator<RadarItem>() {

		@Override
		public RadarItem createFromParcel(Parcel in) {
			return new RadarItem(in);
		}

		@Override
		public RadarItem[] newArray(int size) {
			return new RadarItem[size];
		}

	};
}
