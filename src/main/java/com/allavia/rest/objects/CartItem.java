/*
 * Represents one shopping-cart line parsed from a JSON object and implements Parcelable so it can
 * pass between components. Every value is kept as a string, including quantity and price. Each key
 * is read through returnValueIfNull, which turns an absent key or the text "null" into a blank
 * string, so a missing key leaves blank text rather than a null field. writeToParcel and
 * readFromParcel list all twelve fields in the same order, and the parcel format depends on that
 * order.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CartItem implements Parcelable {
    private String sku;
    private String quantity;
    private String maxQuantity;
    private String price;
    private String size;
    private String url_200;
    private String brand_name;
    private String store_name;
    private String description;
    private String otherSizes;
    private String currency;
    private String imageId;

    /**
     * Key names differ from field names in places: quantity comes from "qty", maxQuantity from
     * "maxQty", description from "name" and otherSizes from "sizes".
     */
    public CartItem(JSONObject cartItemJson) {
        try {
            this.sku = returnValueIfNull(cartItemJson, "sku");
            this.quantity = returnValueIfNull(cartItemJson, "qty");
            this.maxQuantity = returnValueIfNull(cartItemJson, "maxQty");
            this.price = returnValueIfNull(cartItemJson, "price");
            this.size = returnValueIfNull(cartItemJson, "size");
            this.url_200 = returnValueIfNull(cartItemJson, "url_200");
            this.brand_name = returnValueIfNull(cartItemJson, "brand_name");
            this.store_name = returnValueIfNull(cartItemJson,"store_name");
            this.description = returnValueIfNull(cartItemJson,"name");
            this.otherSizes = returnValueIfNull(cartItemJson,"sizes");
            this.currency = returnValueIfNull(cartItemJson,"currency");
            this.imageId = returnValueIfNull(cartItemJson,"image_id");
        } catch (JSONException e) {
            Log.d("cartItemJson", e.toString());
        }
    }

    //return blank string if value is not available
    private String returnValueIfNull(JSONObject itemJson, String itemKey) throws JSONException {
        String returnValue = "";
        // "null" is matched case-insensitively, so a JSON null, which Android's getString renders
        // as "null", becomes blank, and so does a literal "NULL". Example: {"qty":"2"} yields "2",
        // and a missing qty yields blank.
        if (itemJson.has(itemKey) && !itemJson.getString(itemKey).equalsIgnoreCase("null"))
            returnValue = itemJson.getString(itemKey);
        return returnValue;
    }

    public String getSku() { return sku; }

    public String getQuantity() { return quantity; }

    public String getMaxQuantity() { return maxQuantity; }

    public String getPrice() { return price; }

    public String getSize() { return size; }

    public String getUrl_200() { return url_200; }

    public String getBrand_name() { return brand_name; }

    public String getStore_name() { return store_name; }

    public String getDescription() { return description; }

    public String getOtherSizes() { return otherSizes; }

    /**
     * Falls back to "$" when currency is null or has zero length. A blank value is what the JSON
     * constructor stores when the "currency" key is absent or null.
     */
    public String getCurrency(){
        if(currency != null && currency.length() != 0)
            return currency;
        else
            return "$";
    }

    public String getImageId() { return imageId; }

    /**********************************************************************************************************
     * The implementation of the parcelable interface
     */

    public static final Creator<CartItem> CREATOR
            = new Creator<CartItem>() {
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    /**
     * CREATOR uses this constructor. Any new field must be added to writeToParcel and
     * readFromParcel at the same position.
     */
    public CartItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Parcel values carry no names, so this sequence must match readFromParcel exactly. One
        // field out of place shifts every later string into the wrong field.
        parcel.writeString(sku);
        parcel.writeString(quantity);
        parcel.writeString(maxQuantity);
        parcel.writeString(price);
        parcel.writeString(size);
        parcel.writeString(url_200);
        parcel.writeString(brand_name);
        parcel.writeString(store_name);
        parcel.writeString(description);
        parcel.writeString(otherSizes);
        parcel.writeString(currency);
        parcel.writeString(imageId);
    }

    public void readFromParcel(Parcel in) {
        sku = in.readString();
        quantity = in.readString();
        maxQuantity = in.readString();
        price = in.readString();
        size = in.readString();
        url_200 = in.readString();
        brand_name = in.readString();
        store_name = in.readString();
        description = in.readString();
        otherSizes = in.readString();
        currency = in.readString();
        imageId = in.readString();
    }
}
