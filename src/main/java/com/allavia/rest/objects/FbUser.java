/*
 * Models a Facebook contact, built either from a JSON object or from a Parcel. The JSON
 * constructor reads each key only when it is present and turns flag strings into booleans. Setters
 * let callers flip the invited and following flags afterwards. writeToParcel and readFromParcel
 * share one field order, with the three flags stored as single bytes after the strings.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FbUser implements Parcelable {

	private String userName;
    private String userId;
	private String FBName;
	private String FBId;
	private boolean isFollowing;
    private boolean isInvited;
	private boolean isAllaviaUser;
	private String userPicture;

	/**
	 * A missing key leaves its field null or false instead of failing. A flag is true only for the
	 * exact string "1"; "0", "true" or any other text gives false. A JSONException stops parsing
	 * at the failing key and is only logged, so fields parsed before it keep their values.
	 */
	public FbUser(JSONObject userJson) {
		try {
            if (userJson.has("user_name"))
			    userName = userJson.getString("user_name");
            if (userJson.has("user_id"))
                userId = userJson.getString("user_id");
			if (userJson.has("name"))
				FBName = userJson.getString("name");
			if (userJson.has("facebook_id"))
				FBId = userJson.getString("facebook_id");
            if (userJson.has("cur_user_following"))
			    isFollowing = userJson.getString("cur_user_following").equals("1");
            if (userJson.has("cur_allavia_user"))
			    isAllaviaUser = userJson.getString("cur_allavia_user").equals("1");
            if (userJson.has("invited"))
                isInvited = userJson.getString("invited").equals("1");
            if (userJson.has("image_url"))
                userPicture = userJson.getString("image_url");
		} catch (JSONException e) {
			Log.d("userJson", e.toString());
		}

	}

    public String getUserName() {
        return userName;
    }
    
    public String getUserId() {
        return userId;
    }

	public String getFBName() {
		return FBName;
	}

	public String getFBId() {
		return FBId;
	}

    public boolean isInvited() {
        return isInvited;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isAllaviaUser() {
        return isAllaviaUser;
    }

	public String getUserPicture() {
		return userPicture;
	}

    public void setInvited(boolean isInvited) {
        this.isInvited = isInvited;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    /**
     * Android uses this to rebuild FbUser objects and arrays from a parcel; getCreator returns
     * this same instance.
     */
    public static final Parcelable.Creator<FbUser> CREATOR = new Parcelable.Creator<FbUser>() {
        public FbUser createFromParcel(Parcel in) {
            return new FbUser(in);
        }

        public FbUser[] newArray(int size) {
            return new FbUser[size];
        }
    };

    public static Parcelable.Creator<FbUser> getCreator() {
        return CREATOR;
    }

    public FbUser(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userName);
        parcel.writeString(userId);
        parcel.writeString(FBName);
        parcel.writeString(FBId);
        parcel.writeString(userPicture);
        parcel.writeByte((byte) (isFollowing ? 1 : 0));
        parcel.writeByte((byte) (isInvited ? 1 : 0));
        parcel.writeByte((byte) (isAllaviaUser ? 1 : 0));
    }

    /**
     * Reads in writeToParcel's order; a flag byte counts as true only when it equals 1.
     */
    public void readFromParcel(Parcel in) {
        userName = in.readString();
        userId = in.readString();
        FBName = in.readString();
        FBId = in.readString();
        userPicture = in.readString();
        isFollowing = in.readByte() == 1;
        isInvited = in.readByte() == 1;
        isAllaviaUser = in.readByte() == 1;
    }
}
