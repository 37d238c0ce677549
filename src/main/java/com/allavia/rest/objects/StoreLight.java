/*
 * Builds a lightweight store entry from a JSON object that uses collection field names, and passes
 * it between components as a Parcelable. Its four strings must be written and read in the same
 * order.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

//really generic store without lat and long
public class StoreLight implements Parcelable {
	private String storeName;
	private String storePicture;
	private String storeId;
	private String storeCollectionId;
	
	/**
	 * The store id comes from "person_user_id" and the collection id from "id". A missing key
	 * throws, the catch logs it, and that field and every field after it stay null.
	 */
	public StoreLight(JSONObject storeJson) {
		try {		
			this.storeName = storeJson.getString("collection_name");
			this.storePicture = storeJson.getString("profile_image_url");
			this.storeId = storeJson.getString("person_user_id");
			this.storeCollectionId =  storeJson.getString("id");
			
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
	
	public String getStoreCollectionId () {
		return storeCollectionId;
	}
	
	//parceable methods
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<StoreLight> CREATOR = new Parcelable.Creator<StoreLight>() {
		public StoreLight createFromParcel(Parcel in) {
			return new StoreLight(in);
		}

		public StoreLight[] newArray(int size) {
			return new StoreLight[size];
		}
	};
	
	//constructor for parceling
	public StoreLight(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.storeName);
		parcel.writeString(this.storePicture);
		parcel.writeString(this.storeId);
		parcel.writeString(this.storeCollectionId);
	}
	
	public void readFromParcel(Parcel in) {
		this.storeName = in.readString();
		this.storePicture = in.readString();
		this.storeId = in.readString();
		this.storeCollectionId = in.readString();
	}
}
