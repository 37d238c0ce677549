/*
 * Holds a reduced set of store fields parsed from a JSON object, enough to show a store and place
 * it on a map, and implements Parcelable. The JSON constructor prefers actual_city over city when
 * actual_city is non-blank, and formats distance through Util.LocaleHelper. getLatLng parses the
 * stored coordinate strings on demand. equals compares instances by store name through a prefix
 * helper rather than by every field.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionLight  implements Parcelable{
    private String storeName;
    private String storePicture;
    private String storePersonId;
    private String storeCollectionId;
    private String storeLat;
    private String storeLong;
    private String storeCity;
    private String storeDistance;
    private boolean cur_user_following;

    /**
     * Sets only the name. This is enough for equals, which reads nothing but storeName, so such an
     * instance can serve as a lookup key by name.
     */
    public CollectionLight(String storeName){
        this.storeName=storeName;
    }
    /**
     * A JSONException from a required key is only logged. Fields after the failing key stay null
     * or false.
     */
    public CollectionLight(JSONObject storeJson){
        try {
            this.storeName = storeJson.getString("store_name");
            if(storeJson.has("store_profile_image_url"))
                this.storePicture = storeJson.getString("store_profile_image_url");
            this.storePersonId = storeJson.getString("person_user_id");
            // The JSON "id" becomes the collection id, while person_user_id becomes storePersonId.
            this .storeCollectionId = storeJson.getString("id");
            this.storeLat = storeJson.getString("store_latitude");
            this.storeLong = storeJson.getString("store_longitude");
            // Example: actual_city "" falls back to city, while actual_city "Springfield" is used
            // as is. A missing city key throws once this branch is taken.
            if(storeJson.has("actual_city") && storeJson.getString("actual_city").length()>0){
                this.storeCity = storeJson.getString("actual_city");
            }else{
                this.storeCity = storeJson.getString("city");
            }
            // Only the exact string "1" counts as following.
            this.cur_user_following = storeJson.getString("cur_user_following").equals("1");
            if(storeJson.has("distance")) {
                this.storeDistance = Util.LocaleHelper.getDistanceString(storeJson.getString("distance"));
            }
        } catch (JSONException e) {
            Log.d("storeJson",e.toString());
        }
    }

    public String getStoreName() { return this.storeName;}

    public String getStorePicture() { return this.storePicture;}

    public String getStorePersonId() {return this.storePersonId;}

    public String getStoreCollectionId() {return this.storeCollectionId;}

    public String getStoreLat() { return this.storeLat;}

    public String getStoreLong() { return this.storeLong;}

    public String getStoreCity() { return this.storeCity;}

    public String getStoreDistance() {return this.storeDistance;}

    public boolean getCur_user_following() { return this.cur_user_following; }

    public void setCurUserFollowing(boolean isFollowing){
        this.cur_user_following = isFollowing;
    }

    /**
     * Coordinates are parsed on every call. A null or non-numeric latitude or longitude, such as
     * "abc", is caught and yields null, so callers must handle a null result.
     */
    public LatLng getLatLng()
    {
        try {
            return new LatLng(Double.parseDouble(storeLat), Double.parseDouble(storeLong));
        }catch (Exception e){
            return null;
        }
    }

    /**********************************************************************************************************
     * The implementation of the parcelable interface
     */

    public static final Creator<CollectionLight> CREATOR
            = new Creator<CollectionLight>() {
        public CollectionLight createFromParcel(Parcel in) {
            return new CollectionLight(in);
        }
        public CollectionLight[] newArray(int size) {
            return new CollectionLight[size];
        }
    };

    /**
     * CREATOR uses this constructor. It reads the fields in the order writeToParcel wrote them.
     */
    public CollectionLight(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(storeName);
        parcel.writeString(storePicture);
        parcel.writeString(storePersonId);
        parcel.writeString(storeCollectionId);
        parcel.writeString(storeLat);
        parcel.writeString(storeLong);
        parcel.writeString(storeCity);
        parcel.writeString(storeDistance);
        // The follow flag is stored as one byte, 1 or 0, to match the readByte() == 1 test in
        // readFromParcel.
        parcel.writeByte((byte) (cur_user_following ? 1 : 0));
    }

    public void readFromParcel(Parcel in) {
        storeName = in.readString();
        storePicture = in.readString();
        storePersonId = in.readString();
        storeCollectionId = in.readString();
        storeLat = in.readString();
        storeLong = in.readString();
        storeCity = in.readString();
        storeDistance = in.readString();
        cur_user_following = in.readByte() == 1;
    }

    @Override
    public boolean equals(Object obj){
        // The argument is cast without a type check, so passing null or an object of another type
        // throws instead of returning false.
        CollectionLight storeLightObj = (CollectionLight) obj;
        // The other object's name is passed first, this object's name second, with the flag true.
        // List lookups such as contains or indexOf therefore match entries through that helper's
        // name test, not by id.
        return Util.TextHelper.startsWith(storeLightObj.storeName, this.storeName,true);
    }

}
