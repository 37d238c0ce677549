/*
 * Describes a store location, with its name, coordinates and address parts all kept as strings. It
 * is built from JSON, from three values plus setters, or from a Parcel. getJSONObject turns it
 * back into JSON under the same keys the JSON constructor reads, and the parcel methods share one
 * fixed field order.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareStore implements Parcelable {

	private String storeName;
	private String storeLat;
	private String storeLong;
	private String storeAddress;
	private String storeCity;
	private String storeState;
	private String storeCountry;

	/**
	 * Every key is read with getString and no presence check, so the first missing key throws;
	 * that is logged and the remaining fields stay null. For example, with "state" absent, name
	 * through city are set while state and country stay null.
	 */
	public FoursquareStore(JSONObject storeJson) {
		try {
			storeName = storeJson.getString("name");
			storeLat = storeJson.getString("lat");
			storeLong = storeJson.getString("lng");
			storeAddress = storeJson.getString("address");
			storeCity = storeJson.getString("city");
			storeState = storeJson.getString("state");
			storeCountry = storeJson.getString("country");
		} catch (JSONException e) {
			Log.d("storeJson", e.toString());
		}

	}

	/**
	 * org.json removes the mapping when a value is put as null, so unset fields, such as those the
	 * three-argument constructor leaves out, are absent from the result rather than present as
	 * null.
	 */
	public JSONObject getJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("name", storeName);
			obj.put("lat", storeLat);
			obj.put("lng", storeLong);
			obj.put("address", storeAddress);
			obj.put("city", storeCity);
			obj.put("state", storeState);
			obj.put("country", storeCountry);
		} catch(JSONException e) {
			Log.d("DefaultListItem.toString JSONException", e.toString());
		}
		return obj;
	}

	/**
	 * Only name, latitude and address are set here; longitude, city, state and country stay null
	 * until their setters run.
	 */
	public FoursquareStore(String storeName, String storeLat, String storeAddress) {
		this.storeName = storeName;
		this.storeLat = storeLat;
		this.storeAddress = storeAddress;
	}
	
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	
	public void setStoreLat(String storeLat) {
		this.storeLat = storeLat;
	}
	
	public void setStoreLong(String storeLong) {
		this.storeLong = storeLong;
	}
	
	public void setStoreAddress(String storeAddress) {
		this.storeAddress = storeAddress;
	}
	
	public void setStoreCity(String storeCity) {
		this.storeCity = storeCity;
	}
	
	public void setStoreState(String storeState) {
		this.storeState = storeState;
	}
	
	public void setStoreCountry(String storeCountry) {
		this.storeCountry = storeCountry;
	}

	public String getStoreName() {
		return storeName;
	}
	
	public String getStoreLat() {
		return storeLat;
	}
	
	public String getStoreLong() {
		return storeLong;
	}

    public String getStoreAddress() {
        return storeAddress;
    }
	
	public String getStoreCity() {
		return storeCity;
	}
	
	public String getStoreState() {
		return storeState;
	}
	
	public String getStoreCountry() {
		return storeCountry;
	}

	  public static final Parcelable.Creator<FoursquareStore> CREATOR
	    = new Parcelable.Creator<FoursquareStore>() {
	public FoursquareStore createFromParcel(Parcel in) {
	    return new FoursquareStore(in);
	}
	
	public FoursquareStore[] newArray(int size) {
	    return new FoursquareStore[size];
	}
	};
	
	public FoursquareStore(Parcel in) {
	    readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(storeName);
		parcel.writeString(storeLat);
		parcel.writeString(storeLong);
		parcel.writeString(storeAddress);
		parcel.writeString(storeCity);
		parcel.writeString(storeState);
		parcel.writeString(storeCountry);
	}
	
	public void readFromParcel(Parcel in) {
		storeName = in.readString();
        storeLat = in.readString();
        storeLong = in.readString();
        storeAddress = in.readString();
		storeCity = in.readString();
        storeState = in.readString();
        storeCountry = in.readString();
	}
}
