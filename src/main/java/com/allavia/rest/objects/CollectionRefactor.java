/*
 * Holds one collection item with its image urls, price, store details and social counters, and
 * passes it between Android components as a Parcelable. Instances are rebuilt from a Parcel by the
 * private constructor through CREATOR, which reads fields in the exact order writeToParcel emits
 * them. Getters expose the values, and the following, like and comment counters have setters so
 * callers can change them in place. getTinyUrl picks the first sized image url that has content.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CollectionRefactor implements Parcelable {
    private String id;
    private String url;
    private String url_200;
    private String url_400;
    private String url_600;
    private String half_url;
    private String price;
    private String brand_name;
    private int cur_user_following;
    private String user_id;
    private String store_name;
    private String distance;
    private String upload_time;
    private String store_web;
    private int like_count;
    private String like_user_names;
    private String user_image_url;
    private String user_name;
    private int cur_user_liked;
    private int comment_count;
    private String currency;
    private String store_latitude;
    private String store_longitude;
    private String description;

    public String getId() { return id; }

    public String getUrl() { return url; }

    // smallest available image, falling back to the full url
    public String getTinyUrl() {
        // TextUtils.isEmpty treats null and "" alike as missing, so with url_200 = "" and url_400
        // = "b.jpg" the result is "b.jpg"; when all three sized urls are empty, the full url is
        // returned even if it is null too.
        if(!TextUtils.isEmpty(url_200))
            return url_200;
        else if(!TextUtils.isEmpty(url_400))
            return url_400;
        else if(!TextUtils.isEmpty(url_600))
            return url_600;
        else
            return url;
    }

    public String getPrice() { return price; }

    public String getBrandName() { return brand_name; }

    public int getCurUserFollowing() { return cur_user_following; }

    public void setCurUserFollowing(int following) { cur_user_following = following; }

    public String getUserId() { return user_id; }

    /**
     * A null store name is replaced by "" and stored back in the field, so callers never get null
     * and later calls return the same "" without rechecking.
     */
    public String getStoreName() { if (store_name == null) {store_name = "";} return store_name; }

    public String getDistance() { return distance; }

    public String getUploadTime() { return upload_time; }

    public String getStoreWeb() { return store_web; }

    public int getLikeCount() { return like_count; }

    public void setLikeCount(int likeCount) { like_count = likeCount; }

    public String getLikeUserNames() { return like_user_names; }

    public String getUserImageUrl() { return user_image_url; }

    public String getUserName() { return user_name; }

    public int getCurUserLiked() { return cur_user_liked; }

    public void setCurUserLiked(int curUserLiked) { cur_user_liked = curUserLiked; }

    public int getCommentCount() { return comment_count; }

    public String getCurrency() { return currency; }

    public void setCommentCount(int commentCount) { comment_count = commentCount; }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    public double getStoreLatitude() { return 0; }

    public double getStoreLongitude() { return 0; }

    public String getUrl400() { return url_400; }

    public String getDescription() {
        return description;
    }

    /**
     * Writes fields in a fixed order that the private Parcel constructor reads back one to one.
     * Adding, removing or reordering a write here without the same change there shifts every later
     * value into the wrong field. Ints and strings use separate calls, so their types must line up
     * as well.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(url);
        out.writeString(half_url);
        out.writeString(price);
        out.writeString(brand_name);
        out.writeInt(cur_user_following);
        out.writeString(user_id);
        out.writeString(store_name);
        out.writeString(distance);
        out.writeString(upload_time);
        out.writeString(store_web);
        out.writeInt(like_count);
        out.writeString(like_user_names);
        out.writeString(user_image_url);
        out.writeString(user_name);
        out.writeInt(cur_user_liked);
        out.writeInt(comment_count);
        out.writeString(currency);
        out.writeString(store_latitude);
        out.writeString(store_longitude);
        out.writeString(description);
    }

    /**
     * Required by the Parcelable contract; Android finds this static field by name to rebuild
     * single instances and arrays when a parcel is read.
     */
    public static final Parcelable.Creator<CollectionRefactor> CREATOR = new Parcelable.Creator<CollectionRefactor>() {
        public CollectionRefactor createFromParcel(Parcel in) {
            return new CollectionRefactor(in);
        }

        public CollectionRefactor[] newArray(int size) {
            return new CollectionRefactor[size];
        }
    };

    /**
     * Private, so the only way to get an instance from a parcel is through CREATOR; each read must
     * mirror writeToParcel exactly in order and type.
     */
    private CollectionRefactor(Parcel in) {
        id = in.readString();
        url = in.readString();
        half_url = in.readString();
        price = in.readString();
        brand_name = in.readString();
        cur_user_following = in.readInt();
        user_id = in.readString();
        store_name = in.readString();
        distance = in.readString();
        upload_time = in.readString();
        store_web = in.readString();
        like_count = in.readInt();
        like_user_names = in.readString();
        user_image_url = in.readString();
        user_name = in.readString();
        cur_user_liked = in.readInt();
        comment_count = in.readInt();
        currency = in.readString();
        store_latitude = in.readString();
        store_longitude = in.readString();
        description = in.readString();
    }
}
