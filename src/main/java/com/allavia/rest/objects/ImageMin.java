/*
 * Parses a JSON image record into display-ready strings and flags and passes it between Android
 * components as a Parcelable. Text fields go through getDecoded to undo URL encoding, and the
 * price gets a currency prefix only when it is positive. writeToParcel and readFromParcel must
 * list the fields in the same order. set_user_liked is the only mutator, for changing the like
 * flag after construction.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMin implements Parcelable {

	private String image_id;
	private String url_full;
	private String url_200;
	private String url_400;
	private String url_600;
	private String brand_name;
	private String price;
	private String store_name;
	private String store_address;
	private String description;
	private String ecommerceData;
	private boolean cur_user_liked;
	private boolean has_ecommerce;

	/**
	 * The required keys are "id", the three sized urls, brand_name and cur_user_liked. If one is
	 * missing, getString throws and the exception is only logged, so every field assigned after it
	 * stays null or false.
	 */
	public ImageMin(JSONObject imagemin) {
		try {
			image_id = imagemin.getString("id");
			url_200 = imagemin.getString("url_200");
			url_400 = imagemin.getString("url_400");
			url_600 = imagemin.getString("url_600");
			
			// When the record has no "url" key, url_full reuses the url_600 value.
			if(imagemin.has("url"))
				url_full = imagemin.getString("url");
			else
				url_full = imagemin.getString("url_600");
			
			brand_name = getDecoded(imagemin.getString("brand_name"));
            // Optional text fields stay null when their key is absent, unlike brand_name, which
            // getDecoded turns into "" at worst.
            if(imagemin.has("store_name")) 
            	store_name = getDecoded(imagemin.getString("store_name"));
            if(imagemin.has("store_address")) 
            	store_address = getDecoded(imagemin.getString("store_address"));
            if(imagemin.has("ecommerce")) 
            	ecommerceData = getDecoded(imagemin.getString("ecommerce"));
            if(imagemin.has("description")) 
            	description = getDecoded(imagemin.getString("description"));
            // Only the presence of "instock" counts; its value is never read.
            this.has_ecommerce = imagemin.has("instock");
            // Liked only for the exact string "1"; "true" or "0" both give false.
            this.cur_user_liked = imagemin.getString("cur_user_liked").equals("1");

			this.price = "";
			if (imagemin.has("price")) {
				String priceValue = imagemin.getString("price");
				Double priceNet = 0.0;
				if (priceValue.length() > 0) {
					try {
						priceNet = Double.parseDouble(priceValue);
					} catch (Exception e) {
						priceNet = 0.0;
					}
				}

				// A positive parse is required, and the original text is kept. For example, "9.99"
				// with currency "USD" gives "$ 9.99", while "0" or "abc" leaves price as "".
				if (priceNet > 0) {
					String currency = imagemin.getString("currency")
							.replace("USD", "$").replace("$USD", "$")
							.replace("US$", "$");
					if (currency.length() == 0) {
						currency = "$";
					}
					this.price = currency + " " + priceValue;
				}
			}

		} catch (JSONException e) {
			Log.d("Imagemin", e.toString());
		}

	}

	/**
	 * Returns "" for null, for empty text, or for the literal text "null" in any case. Otherwise
	 * it returns the UTF-8 URL-decoded text, so "Caf%C3%A9+Bar" becomes "Café Bar". A malformed
	 * escape is logged and also yields "".
	 */
	protected static String getDecoded(String string) {
		String temp = "";
		try {
			if (!TextUtils.isEmpty(string) && !string.equalsIgnoreCase("null")) {
				temp = URLDecoder.decode(string, "UTF-8");
			}
		} catch (Exception e) {
			Log.e("URL DECODE ERROR", e.toString());
		}
		return temp;
	}

	public String getImage_id() {
		return image_id;
	}

	public String getUrl_200() {
		return url_200;
	}

	public String getUrl_400() {
		return url_400;
	}

	public String getUrl_600() {
		return url_600;
	}

	public String getUrl_full() {
		return url_full;
	}

	public String getBrand_name() {
		return brand_name;
	}

	public String getPrice() {
		return price;
	}

	public String getStore_name() {
		return store_name;
	}
	
	public String getStore_address() {
		return store_address;
	}

	public String getDescription() {
		return description;
	}

	public String getEcommerceData() {
		return ecommerceData;
	}
	
	public boolean get_user_liked() {
		return cur_user_liked;
	}
	
	public boolean get_has_ecommerce() {
		return has_ecommerce;
	}

	public void set_user_liked(boolean v) {
		this.cur_user_liked = v;
	}

	public ImageMin(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(image_id);
		parcel.writeString(url_full);
		parcel.writeString(url_200);
		parcel.writeString(url_400);
		parcel.writeString(url_600);
		parcel.writeString(brand_name);
		parcel.writeString(price);
		parcel.writeString(store_name);
		parcel.writeString(store_address);
		// Each boolean travels as one byte, 1 or 0. readFromParcel treats any byte other than 1 as
		// false.
		parcel.writeByte((byte) (cur_user_liked ? 1 : 0));
		parcel.writeByte((byte) (has_ecommerce ? 1 : 0));
		parcel.writeString(description);
		parcel.writeString(ecommerceData);
	}

	public void readFromParcel(Parcel in) {
		image_id = in.readString();
		url_full = in.readString();
		url_200 = in.readString();
		url_400 = in.readString();
		url_600 = in.readString();
		brand_name = in.readString();
		price = in.readString();
		store_name = in.readString();
		store_address = in.readString();
		cur_user_liked = in.readByte() == 1 ? true : false;
		has_ecommerce = in.readByte() == 1 ? true : false;
		description = in.readString();
		ecommerceData = in.readString();
	}

	public static final Creator<ImageMin> CREATOR = new Creator<ImageMin>() {

		@Override
		public ImageMin createFromParcel(Parcel in) {
			return new ImageMin(in);
		}

		@Override
		public ImageMin[] newArray(int size) {
			return new ImageMin[size];
		}

	};
}
