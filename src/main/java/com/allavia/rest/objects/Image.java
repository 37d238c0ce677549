/*
 * Parses one image post from a JSON object into string fields and boolean flags covering image
 * sizes, owner, store, price, likes and e-commerce data, and passes it between components as a
 * Parcelable. The JSON constructor requires a core set of keys and throws if any is missing, while
 * optional keys fall back to null, "" or false. Currency is normalised during parsing, and the two
 * nested arrays are kept as their JSON text. writeToParcel and readFromParcel mirror each other
 * field for field, with booleans packed as bytes.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Parcelable {
	
	private String image_id;
	private String url_200;
	private String url_400;
	private String url_600;
	private String alternate_images;
	private String  image_url;
	private String  brand_name;
	private String  price;
	private String  store_name;
	private String  store_distance;
	private String  user_name;
	private String more_title;
	private Boolean cur_user_followed;
	private Boolean cur_user_liked;
	private Boolean cur_user_owns;
	private String  number_of_likes;
	private String  description;
	private String store_latitude;
	private String store_longitude;
	private String store_city;
	private String ecommerce_url;
	private String user_url;
	private String user_id;
	private String currency;
	private String ecommerce_data;
	private String nearbyUserId;
	private boolean in_stock;
	private boolean is_ecommerce;
	private boolean isStore;
	private boolean hasNearby;
	private String imageType;

	/**
	 * Keys read directly with getString or getJSONArray, such as "id", "images", "description" and
	 * "like_count", are mandatory: if one is missing, the JSONException leaves the constructor and
	 * no Image is made. Flags count as true only for the exact string "1".
	 */
	public Image(JSONObject image) throws JSONException {
		image_id = image.getString("id");
		url_200 = image.getString("url_200");
		url_400 = image.getString("url_400");
		url_600 = image.getString("url_600");
		// The alternate images, and further down the e-commerce array, are stored as JSON text, so
		// callers must parse them again to use them.
		alternate_images = image.getJSONArray("images").toString();
		image_url = image.getString("url");
		user_name = image.getString("user_name");
		brand_name = image.getString("brand_name");
		store_name = image.getString("store_name");
		price = image.getString("price");
		store_city = image.getString("city");
		cur_user_followed = image.getString("cur_user_followed").equals("1");
		cur_user_liked = image.getString("cur_user_liked").equals("1");
		user_id = image.getString("user_id");
        isStore = image.getString("is_store").equals("1");
		if (image.has("currency")) {
			// Both replacements run in order: "USD" becomes "$", while "US$" is left alone by the
			// first call and becomes "$" in the second. An empty string ends up as "$". When the
			// key is absent, currency stays null.
			String currencyFixed = image.getString("currency").replace("USD", "$").replace("US$", "$");
			if (currencyFixed.length() == 0)
				currencyFixed = "$";
			currency = currencyFixed;
		}
		// Unlike most optional keys, a missing moreTitle gives "" rather than null.
		if(image.has("moreTitle")) {
			more_title = image.getString("moreTitle");
		} else {
			more_title = "";
		}
		// hasNearby falls back to false, while nearbyUserId and imageType stay null when their
		// keys are absent.
		if(image.has("hasNearby"))
			hasNearby = image.getString("hasNearby").equals("1");
		else
			hasNearby = false;
		if(image.has("nearbyUserId"))
			nearbyUserId = image.getString("nearbyUserId");
		if(image.has("imageType"))
			imageType = image.getString("imageType");

		description = image.getString("description");
		if (image.has("distance"))
			store_distance = image.getString("distance");
		
		if (image.has("cur_user_owns"))
			cur_user_owns = image.getString("cur_user_owns").equals("1");
		else
			cur_user_owns = false;
		number_of_likes = image.getString("like_count");
		store_latitude = image.getString("store_latitude");
		store_longitude = image.getString("store_longitude");
		ecommerce_url = image.getString("ecommerce_url");
        if (image.has("user_image_url"))
		    user_url = image.getString("user_image_url");
        if(image.has("ecommerce"))
            ecommerce_data = image.getJSONArray("ecommerce").toString();
        // is_ecommerce records only that "instock" was present, whatever its value; with "instock"
        // = "0" the item is e-commerce but not in stock.
        if(image.has("instock")) {
            in_stock = image.getString("instock").equals("1");
            is_ecommerce = true;
        }
        else
            is_ecommerce = false;
	}
	
	public String getImage_id() {
		return image_id;
	}
	
	public String getUrl_200() {
		return url_200;
	}
	
	public String getUrl_600() {
		return url_600;
	}

    public String getAlternateImages() {
        return alternate_images;
    }

    public String getNearbyId() {
        return nearbyUserId;
    }

	public String getBrand_name() {
		return brand_name;
	}
	
	public String getPrice() {
		return price;
	}
	
	public String getStore_name() {
        // Turns the literal text "null" into an empty string; any other value passes through
        // unchanged.
        return store_name.equals("null") ? "" : store_name;
	}
	
	public String getUser_name() {
		return user_name;
	}

	public String getMore_Title() { return more_title; }
	
	public boolean getCur_user_followed() {
		return cur_user_followed;
	}
	
	public void setCur_user_followed(boolean follow) {
	   cur_user_followed = follow;	
	}
	
	public String getUser_id() {
		return user_id;
	}
	
	public Boolean getCur_user_liked() {
		return cur_user_liked;
	}
	
	public String getNumber_of_likes() {
		return number_of_likes;
	}
	
	public String getUrl_400() {
		return url_400;
	}
	
	public String getStoreLatitude() {
		return store_latitude;
	}
	
	public String getStoreLongitude() {
		return store_longitude;
	}
	
	public String getECommerceUrl() {
		return ecommerce_url;
	}
	
	public String getUserUrl() {
		return user_url;
	}

	public String getStore_city() {
		return store_city;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getCurrency() {
		return currency;
	}
	
	public String getStore_distance() {
		return store_distance;
	}

	public String getDescription() {
		return description;
	}
	
	public boolean getOwn() {
		return cur_user_owns;
	}

	public String getEcommerceData() {
		return ecommerce_data;
	}

	public boolean getInStock() {
		return in_stock;
	}

	public boolean hasNearby() {
		return hasNearby;
	}

	public boolean getIsEcommerce() {
		return is_ecommerce;
	}

    public boolean isStore() {
        return isStore;
    }

    public String getImageType() {return imageType;}

    /**
     * Android reads this static field by name to rebuild Image objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<Image> CREATOR
    = new Parcelable.Creator<Image>() {
	public Image createFromParcel(Parcel in) {
	    return new Image(in);
	}
	
	public Image[] newArray(int size) {
	    return new Image[size];
	}
	};
	
	public Image(Parcel in) {
	    readFromParcel(in);
	}
	
	/**
	 * Reads 31 values in exactly writeToParcel's order. A flag byte counts as true only when it
	 * equals 1, and any mismatch in order or type shifts every later field.
	 */
	public void readFromParcel(Parcel in) {
	image_id = in.readString();
	url_200 = in.readString();
	url_400 = in.readString();
	url_600 = in.readString();
	image_url = in.readString();
	brand_name = in.readString();
	currency = in.readString();
	description = in.readString();
	price = in.readString();
	store_name = in.readString();
	store_distance = in.readString();
	user_name = in.readString();
	cur_user_followed = in.readByte() == 1;
	cur_user_liked = in.readByte() == 1;
	cur_user_owns = in.readByte() == 1;
	number_of_likes = in.readString();
	store_latitude = in.readString();
	store_longitude = in.readString();
	store_city = in.readString();
	ecommerce_url = in.readString();
	user_url = in.readString();
	user_id = in.readString();
	ecommerce_data = in.readString();
	in_stock = in.readByte() == 1;
	is_ecommerce = in.readByte() == 1;
    alternate_images = in.readString();
	more_title = in.readString();
	hasNearby = in.readByte() == 1;
	nearbyUserId = in.readString();
	imageType = in.readString();
	isStore = in.readByte() == 1;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int i) {
	parcel.writeString(image_id);
	parcel.writeString(url_200);
	parcel.writeString(url_400);
	parcel.writeString(url_600);
	parcel.writeString(image_url);
	parcel.writeString(brand_name);
	parcel.writeString(currency);
	parcel.writeString(description);
	parcel.writeString(price);
	parcel.writeString(store_name);
	parcel.writeString(store_distance);
	parcel.writeString(user_name);
	parcel.writeByte((byte) (cur_user_followed ? 1: 0));
	parcel.writeByte((byte) (cur_user_liked ? 1: 0));
	parcel.writeByte((byte) (cur_user_owns ? 1: 0));
	parcel.writeString(number_of_likes);
	parcel.writeString(store_latitude);
	parcel.writeString(store_longitude);
	parcel.writeString(store_city);
	parcel.writeString(ecommerce_url);
	parcel.writeString(user_url);
	parcel.writeString(user_id);
	parcel.writeString(ecommerce_data);
	parcel.writeByte((byte) (in_stock ? 1: 0));
	parcel.writeByte((byte) (is_ecommerce ? 1: 0));
    parcel.writeString(alternate_images);
	parcel.writeString(more_title);
	parcel.writeByte((byte) (hasNearby ? 1: 0));
	parcel.writeString(nearbyUserId);
	parcel.writeString(imageType);
	parcel.writeByte((byte) (isStore ? 1: 0));
	}
}
