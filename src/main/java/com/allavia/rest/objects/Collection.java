/*
 * Models a store collection parsed from a JSON object into string, boolean and float fields, and
 * implements Parcelable so it can pass between components. Most keys are read unconditionally and
 * some only when present. The nested images and other_locations arrays are kept as their JSON
 * text, not parsed into objects. The JSON constructor catches every exception, so parsing stops at
 * the first failing key and later fields keep their defaults. The Parcel constructor and
 * writeToParcel must list the fields in the same order, and neither includes the images list.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.allavia.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****************************************************************************************************************
 * For retrieving the custom object when doing a custom volley request.
 *
 * For implementing parcelable, the fields of the custom object must also be parcelable
 *
 * **************************************************************************************************************
 */
public class Collection implements Parcelable {
    private String id;
    private String collection_title_image_url;
    private String store_profile_image_url;
    private String store_image_url;
    private String collection_name;
    private String store_latitude;
    private String store_longitude;
    private boolean featured;
    private boolean cur_user_following;
    private String description;
    private String distance;
    /**
     * Neither constructor adds to this list, and it starts empty. It is package-visible, and
     * getImages hands out this same instance, so a caller's changes to the returned list appear
     * here.
     */
    ArrayList<CollectionRefactor> images = new ArrayList<>();
    private String person_user_id;
    private String store_address;
    private String url;
    private String city;
    private String store_hours;
    private String store_name;
    private String user_id;
    private String store_area;
    private String actual_city;
    private String store_phone;
    private String collection_id;
    private String chain_id;
    private boolean is_chain;
    private boolean has_offers;
    private boolean has_new_items;
    private String store_state;
    private String store_zip;
    /**
     * Holds the "images" array re-serialized as one JSON string, for example ["a","b"].
     * getFeaturedImages returns it.
     */
    private String store_images;
    /**
     * Holds the "other_locations" array as JSON text. getOtherLocations returns it.
     */
    private String store_locations;
    private String loves_received;
    private String num_followers;
    /**
     * Numeric form of the raw "distance" value. It stays 0.0 when the key is absent or parsing
     * stopped earlier.
     */
    private float floatDistance;

    /**
     * Sets only the store name. Every other field stays null, false or 0.0, and images stays
     * empty.
     */
    public Collection(String storeName)
    {
        store_name=storeName;
    }
    public Collection(JSONObject shopData) throws JSONException
    {
        try
        {
            // The read order matters. If a required key such as collection_name is missing,
            // getString throws, the catch below handles it, and every later field stays unset.
            this.id = shopData.getString("id");
            this.collection_title_image_url = shopData.getString("collection_title_image_url");
            this.store_profile_image_url=shopData.getString("store_profile_image_url");
            // These keys are read only when present: store_image_url, featured, store_state,
            // store_zip, images, other_locations, love_received and distance. All other keys are
            // required.
            if(shopData.has("store_image_url")){
                this.store_image_url = shopData.getString("store_image_url");
            }
            this.collection_name = shopData.getString("collection_name");
            this.store_latitude=shopData.getString("store_latitude");
            this.store_longitude = shopData.getString("store_longitude");
            if(shopData.has("featured"))
                this.featured = shopData.getString("featured").equals("1");
            this.cur_user_following = shopData.getString("cur_user_following").equals("1");
            this.description = shopData.getString("description");
            this.person_user_id = shopData.getString("person_user_id");
            this.store_address = shopData.getString("store_address");
            this.url = shopData.getString("url");
            this.city = shopData.getString("city");
            this.store_hours=shopData.getString("store_hours");
            this.store_name = shopData.getString("store_name");
            this.user_id = shopData.getString("user_id");
            this.store_area = shopData.getString("store_area");
            this.actual_city = shopData.getString("actual_city");
            this.store_phone = shopData.getString("store_phone");
            this.collection_id = shopData.getString("collection_id");
            this.chain_id = shopData.getString("chain_id");
            this.is_chain = shopData.getString("is_chain").equals("1");
            this.has_offers = shopData.getString("has_offers").equals("1");
            this.has_new_items = shopData.getString("has_new_items").equals("1");
            if(shopData.has("store_state")){
                this.store_state = shopData.getString("store_state");
            }
            // A zip of two characters or fewer is ignored. Example: "12" leaves store_zip null,
            // while "12345" is stored.
            if(shopData.has("store_zip") && shopData.getString("store_zip").length()>2){
                this.store_zip = shopData.getString("store_zip");
            }
            if(shopData.has("images")){
                JSONArray jsonArray = shopData.getJSONArray("images");
                // toString writes the array back in compact form, so any spacing in the server's
                // text is not kept.
                this.store_images = jsonArray.toString();
            }
            if(shopData.has("other_locations")){
                JSONArray jsonArray = shopData.getJSONArray("other_locations");
                this.store_locations = jsonArray.toString();
            }
            // The JSON key is singular, "love_received", while the field and getter use the plural
            // form.
            if(shopData.has("love_received")){
                this.loves_received = shopData.getString("love_received");
            }
            this.num_followers = shopData.getString("followers_count");
            if(shopData.has("distance")){
                // Both values come from the same raw text. Example: "1.5" gives floatDistance 1.5
                // and whatever text LocaleHelper formats. A non-numeric value makes parseFloat
                // throw after distance is already set, which leaves floatDistance at 0.0.
                this.distance = Util.LocaleHelper.getDistanceString(shopData.getString("distance"));
                this.floatDistance = Float.parseFloat(shopData.getString("distance"));
            }
        }
        catch(Exception e)
        {
            // The stack trace is only printed. Callers get a partly filled object, and the
            // declared JSONException never reaches them from this block.
            e.printStackTrace();
        }
    }
    public String getId() { return id; }

    public String getState() { return store_state; }

    public String getZip() { return store_zip; }

    public String getCollectionTitleImageUrl() { return collection_title_image_url; }

    public String getStoreProfileImageUrl() { return store_profile_image_url; }

    public String getCollectionName() { return collection_name; }

    public String getStoreLatitude() { return store_latitude; }

    public String getStoreLongitude() { return store_longitude; }

    public boolean getFeatured() { return featured; }

    public boolean getCurUserFollowing() { return cur_user_following; }

    /**
     * The follow flag is a mutable field, so its new value is written by writeToParcel and
     * survives parceling.
     */
    public void setCurUserFollowing(boolean x) { cur_user_following = x; }

    public String getDescription() { return description; }

    public String getDistance() { return distance;}

    public float getFloatDistance(){return floatDistance;}

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<CollectionRefactor> getImages(){ return images;}
    public String getPersonUserId() { return person_user_id; }

    public String getStorePhone(){ return store_phone; }

    public String getCity() { return city; }

    public String getStoreName() { return store_name; }

    public String getStoreAddress() { return store_address; }

    public String getUrl() { return url; }

    public String getStoreHours() { return store_hours; }

    public String getUserId() { return user_id; }

    public String getStore_image_url() { return store_image_url; }

    public String getStore_area() { return store_area; }

    public String getActual_city() { return actual_city; }

    public String getCollection_id() { return collection_id; }

    public String getChain_id() { return chain_id; }

    public boolean isIs_chain() { return is_chain; }

    public boolean isHas_offers() { return has_offers; }

    public boolean isHas_new_items() { return has_new_items; }

    public String getFeaturedImages() { return store_images; }

    public String getOtherLocations() { return store_locations;}

    public String getLovesReceived() { return loves_received; }

    public String getFollowers() { return num_followers; }

    /**********************************************************************************************************
     * The implementation of the parcelable interface
     */

    public static final Parcelable.Creator<Collection> CREATOR
            = new Parcelable.Creator<Collection>() {
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };
    /**
     * Private, so only CREATOR rebuilds from a Parcel. Booleans are read back as bytes compared
     * with 1, and floatDistance is read last, matching writeToParcel.
     */
    private Collection(Parcel in) {
        id = in.readString();
        collection_title_image_url = in.readString();
        store_profile_image_url = in.readString();
        store_image_url = in.readString();
        collection_name = in.readString();
        store_latitude = in.readString();
        store_longitude = in.readString();
        featured = in.readByte() == 1;
        cur_user_following = in.readByte() == 1;
        description = in.readString();
        distance = in.readString();
        person_user_id = in.readString();
        store_address = in.readString();
        url = in.readString();
        city = in.readString();
        store_hours = in.readString();
        store_name = in.readString();
        user_id = in.readString();
        store_area = in.readString();
        actual_city = in.readString();
        store_phone = in.readString();
        collection_id = in.readString();
        chain_id = in.readString();
        is_chain = in.readByte() == 1;
        has_offers = in.readByte() == 1;
        has_new_items = in.readByte() == 1;
        store_state = in.readString();
        store_zip = in.readString();
        store_images = in.readString();
        store_locations = in.readString();
        loves_received = in.readString();
        num_followers = in.readString();
        floatDistance = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order must mirror the Parcel constructor exactly. The images list is not written,
        // so a restored object starts with an empty list.
        parcel.writeString(id);
        parcel.writeString(collection_title_image_url);
        parcel.writeString(store_profile_image_url);
        parcel.writeString(store_image_url);
        parcel.writeString(collection_name);
        parcel.writeString(store_latitude);
        parcel.writeString(store_longitude);
        parcel.writeByte((byte) (featured ? 1 : 0));
        parcel.writeByte((byte) (cur_user_following ? 1 : 0));
        parcel.writeString(description);
        parcel.writeString(distance);
        parcel.writeString(person_user_id);
        parcel.writeString(store_address);
        parcel.writeString(url);
        parcel.writeString(city);
        parcel.writeString(store_hours);
        parcel.writeString(store_name);
        parcel.writeString(user_id);
        parcel.writeString(store_area);
        parcel.writeString(actual_city);
        parcel.writeString(store_phone);
        parcel.writeString(collection_id);
        parcel.writeString(chain_id);
        parcel.writeByte((byte) (is_chain ? 1 : 0));
        parcel.writeByte((byte) (has_offers ? 1 : 0));
        parcel.writeByte((byte) (has_new_items ? 1 : 0));
        parcel.writeString(store_state);
        parcel.writeString(store_zip);
        parcel.writeString(store_images);
        parcel.writeString(store_locations);
        parcel.writeString(loves_received);
        parcel.writeString(num_followers);
        parcel.writeFloat(floatDistance);
    }
}
