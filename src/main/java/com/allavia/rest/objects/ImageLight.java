/*
 * Builds a lightweight image record from a JSON object and passes it between Android components as
 * a Parcelable. The JSON constructor reads four required string keys and an optional price. The
 * Parcel constructor restores the same six fields through readFromParcel, in the order
 * writeToParcel wrote them.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLight implements Parcelable {

	private String imageId;
	private String imageURLSmall;
	private String imageURL;
	private String brand;
	private String price;
	private String currency;

	/**
	 * If a required key is missing, getString throws and the exception is only logged. Fields
	 * assigned before that key keep their values, and the rest, including price, stay null.
	 */
	public ImageLight(JSONObject imageJson) {
		try {
			imageId = imageJson.getString("image_id");
			imageURLSmall = imageJson.getString("url_200");
			imageURL = imageJson.getString("url");
			brand = imageJson.getString("brand_name");
			price = "";
			if (imageJson.has("price")) {
				String priceValue = imageJson.getString("price");
				Double priceNet = 0.0;
				if (priceValue.length() > 0) {
					try {
						priceNet = Double.parseDouble(priceValue);
					} catch (Exception e) {
						priceNet = 0.0;
					}
				}
				// Only a positive parsed price is shown. A value of "0", an empty value or text
				// that does not parse leaves price as "" and currency null. The original text is
				// kept, so "12.50" stays "12.50", not 12.5.
				if (priceNet > 0) {
					// Example: price "12.50" with currency "USD" turns the currency into "$",
					// giving the price "$ 12.50". An empty currency falls back to "$".
					String currencyFixed = imageJson.getString("currency")
							.replace("USD", "$").replace("$USD", "$")
							.replace("US$", "$");
					if (currencyFixed.length() == 0) {
						currencyFixed = "$";
					}
					currency = currencyFixed;
					price = currencyFixed + " " + priceValue;
				}
			}
		} catch (JSONException e) {
			Log.d("storeJson", e.toString());
		}
	}

	public String getImageId() {
		return imageId;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public String getBrand() {
		return brand;
	}

	public String getImageURLSmall() {
		return imageURLSmall;
	}
	
	public String getImageURL() {
		return imageURL;
	}

	public static Creator<ImageLight> getCreator() {
		return CREATOR;
	}

	public ImageLight(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match readFromParcel field for field, since Parcel values carry no
		// names.
		parcel.writeString(imageId);
		parcel.writeString(price);
		parcel.writeString(currency);
		parcel.writeString(brand);
		parcel.writeString(imageURLSmall);
		parcel.writeString(imageURL);
	}

	public void readFromParcel(Parcel in) {
		imageId = in.readString();
		price = in.readString();
		currency = in.readString();
		brand = in.readString();
		imageURLSmall = in.readString();
		imageURL = in.readString();
	}

	public static final Creator<ImageLight> CREATOR = new Creator<ImageLight>() {

		@Override
		public ImageLight createFromParcel(Parcel in) {
			return new ImageLight(in);
		}

		@Override
		public ImageLight[] newArray(int size) {
			return new ImageLight[size];
		}

	};

}
