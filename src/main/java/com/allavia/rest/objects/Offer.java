/*
 * Maps one JSON offer onto string fields and passes it between Android components as a Parcelable.
 * Every field goes through returnValueIfNull, so absent keys and JSON "null" become "". Only
 * distance is reformatted, through Util.LocaleHelper.getDistanceString. Unlike the other JSON
 * constructors here, this one declares JSONException instead of catching it, so the caller handles
 * a bad record.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer implements Parcelable {

	private String offerId;
	private String latitude;
	private String longitude;
	private String offer_title;
	private String offer_store;
	private String offer_description;
	private String distance;
	private String offer_subtitle;
	private String expires;
	private String store_address;
	private String url;
	private String storeProfileUrl;
	private String city;
	private String storeProfileId;

	/**
	 * Some JSON keys differ from the field names: url comes from "top_url", storeProfileUrl from
	 * "store_profile_image" and storeProfileId from "person_user_id".
	 */
	public Offer(JSONObject offer) throws JSONException {
		this.offerId = returnValueIfNull(offer, "id");
		this.latitude = returnValueIfNull(offer, "latitude");
		this.longitude = returnValueIfNull(offer, "longitude");
		this.offer_title = returnValueIfNull(offer, "offer_title");
		this.offer_store = returnValueIfNull(offer, "offer_store");
		this.offer_description = returnValueIfNull(offer, "offer_description");
		// The raw distance, or "" when it is missing, is formatted before it is stored. The parcel
		// therefore carries the formatted text, and the Parcel constructor does not format it
		// again.
		this.distance = Util.LocaleHelper.getDistanceString(returnValueIfNull(offer, "distance"));
		this.offer_subtitle = returnValueIfNull(offer, "offer_subtitle");
		this.expires = returnValueIfNull(offer, "expires");
		this.store_address = returnValueIfNull(offer, "store_address");
		this.url = returnValueIfNull(offer, "top_url");
		this.storeProfileUrl = returnValueIfNull(offer, "store_profile_image");
		this.city = returnValueIfNull(offer, "city");
		this.storeProfileId = returnValueIfNull(offer, "person_user_id");
	}

	/**
	 * Returns the value when it is present. An absent key, or the text "null" compared without
	 * regard to case, gives "". Example: {"city":"NULL"} gives "" for "city".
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

	public String getOfferId() {
		return this.offerId;
	}

	public String getLatitude() {
		return this.latitude;
	}

	public String getLongitude() {
		return this.longitude;
	}

	public String getOffer_title() {
		return this.offer_title;
	}

	public String getOffer_store() {
		return this.offer_store;
	}

	public String getOffer_description() {
		return this.offer_description;
	}

	public String getDistance() {
		return this.distance;
	}

	public String getOffer_subtitle() {
		return this.offer_subtitle;
	}

	public String getExpires() {
		return this.expires;
	}

	public String getStore_address() {
		return this.store_address;
	}

	public String getUrl() {
		return this.url;
	}

	public String getStoreProfileUrl() {
		return this.storeProfileUrl;
	}

	public static Creator<Offer> getCreator() {
		return CREATOR;
	}

	public String getCity() {
		return this.city;
	}

	public String getStoreProfileId() {
		return this.storeProfileId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// offer_subtitle is written after storeProfileUrl rather than in declaration order. The
		// Parcel constructor reads it at the same position, so both lists must change together.
		parcel.writeString(this.offerId);
		parcel.writeString(this.latitude);
		parcel.writeString(this.longitude);
		parcel.writeString(this.offer_title);
		parcel.writeString(this.offer_store);
		parcel.writeString(this.offer_description);
		parcel.writeString(this.distance);
		parcel.writeString(this.expires);
		parcel.writeString(this.store_address);
		parcel.writeString(this.url);
		parcel.writeString(this.storeProfileUrl);
		parcel.writeString(this.offer_subtitle);
		parcel.writeString(this.city);
		parcel.writeString(this.storeProfileId);
	}

	/**
	 * Private, so parcels are unpacked only through CREATOR. Values come back in write order, with
	 * no "null" filtering.
	 */
	private Offer(Parcel in) {
		this.offerId = in.readString();
		this.latitude = in.readString();
		this.longitude = in.readString();
		this.offer_title = in.readString();
		this.offer_store = in.readString();
		this.offer_description = in.readString();
		this.distance = in.readString();
		this.expires = in.readString();
		this.store_address = in.readString();
		this.url = in.readString();
		this.storeProfileUrl = in.readString();
		this.offer_subtitle = in.readString();
		this.city = in.readString();
		this.storeProfileId = in.readString();
	}

	public static final Creator<Offer> CREATOR = new Creator<Offer>() {

		@Override
		public Offer createFromParcel(Parcel in) {
			return new Offer(in);
		}

		@Override
		public Offer[] newArray(int size) {
			return new Offer[size];
		}

	};
}
