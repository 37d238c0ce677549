/*
 * Builds a store record from a server JSON object and carries it between Android components as a
 * Parcelable. The JSON constructor fills the fields once, and the getters and getStoreArea read
 * them. writeToParcel and readFromParcel must use the same field order so that CREATOR can rebuild
 * an instance from a parcel.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Store implements Parcelable {
	private String storeName;
	private String storePicture;
	private String storeId;
	private String storePersonId;
	private String storeLat;
	private String storeLong;
	private String storeAddress;
	private String storeCity;
	private String storeDistance;
	private String storeState;
	private String storePhone;
	
	/**
	 * Required keys are read with getString, so a missing one throws JSONException. The catch only
	 * logs it, which leaves the fields assigned before the failure set and every later field null.
	 * For example, if "store_phone" is absent, every other field is filled and storePhone stays
	 * null.
	 */
	public Store(JSONObject storeJson) {
		try {		
			this.storeName = storeJson.getString("store_name");
			if(storeJson.has("collection_title_image_url"))
				this.storePicture = storeJson.getString("collection_title_image_url");
			if(storeJson.has("store_id"))
				this.storeId = storeJson.getString("store_id");
			this.storePersonId = storeJson.getString("person_user_id");
			this.storeLat = storeJson.getString("store_latitude");
			this.storeLong = storeJson.getString("store_longitude");
			this.storeAddress = storeJson.getString("store_address");
			
			// An "actual_city" that is present but empty falls back to "city", so storeCity takes
			// actual_city only when it has text.
			if (storeJson.has("actual_city") && storeJson.getString("actual_city").length() > 0) {
				this.storeCity = storeJson.getString("actual_city");
			} else {
				this.storeCity = storeJson.getString("city");
			}
			
			if(storeJson.has("distance")) {
				// The raw "distance" value is formatted by Util.LocaleHelper before it is stored,
				// so getStoreDistance returns the formatted text, or null when the key is absent.
				this.storeDistance = Util.LocaleHelper.getDistanceString(storeJson.getString("distance"));
			}			
			
			this.storeState = storeJson.getString("store_state");
			this.storePhone = storeJson.getString("store_phone");
			
			
		} catch (JSONException e) {
			Log.d("storeJson", e.toString());
		}
	}
	
	public String getStoreName () {
		return storeName;
	}
	
	public String getStorePicture () {
		return storePicture;
	}
	
	public String getStoreId () {
		return storeId;
	}
	
	public String getStorePersonId () {
		return storePersonId;
	}
	
	public String getStoreLat () {
		return storeLat;
	}
	
	public String getStoreLong () {
		return storeLong;
	}
	
	public String getStoreAddress () {
		return storeAddress;
	}
	
	public String getStorePhone () {
		return storePhone;
	}
	
	public String getStoreCity () {
		return storeCity;
	}
	
	public String getStoreState () {
		return storeState;
	}
	
	public String getStoreDistance() {
		return storeDistance;
	}
		
	/**
	 * Joins city and state with a comma: city "Austin" and state "TX" give "Austin, TX", while a
	 * null or empty state yields the city alone.
	 */
	public String getStoreArea() {
		String area = storeCity;
		
		if (storeState != null && !storeState.isEmpty()) {
			area += ", " + storeState;
		}
			
		return area;
	}
	
	//parceable methods
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
		public Store createFromParcel(Parcel in) {
			return new Store(in);
		}

		public Store[] newArray(int size) {
			return new Store[size];
		}
	};
	
	//constructor for parceling
	public Store(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.storeName);
		parcel.writeString(this.storePicture);
		parcel.writeString(this.storeId);
		parcel.writeString(this.storePersonId);
		parcel.writeString(this.storeLat);
		parcel.writeString(this.storeLong);
		parcel.writeString(this.storeAddress);
	}
	
	public void readFromParcel(Parcel in) {
		this.storeName = in.readString();
		this.storePicture = in.readString();
		this.storeId = in.readString();
		this.storePersonId = in.readString();
		this.storeLat = in.readString();
		this.storeLong = in.readString();
		this.storeAddress = in.readString();
	}
}
