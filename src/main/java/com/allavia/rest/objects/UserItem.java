/*
 * Builds a user list entry from a JSON object and passes it between components as a Parcelable.
 * Callers can change the follow state afterwards through setFollow. writeToParcel and
 * readFromParcel must keep the same field order.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserItem implements Parcelable {
	private String userName;
	private String userPicture;
	private String userId;
	private boolean isFollowing;
	private String lovesReceived;
	
	public UserItem(JSONObject userJson) {
		try {		
			this.userName = userJson.getString("user_name");
			
			// The picture comes from the first key present among "user_image_url", "url" and
			// "user_image". With none of them, userPicture stays null.
			if (userJson.has("user_image_url")) {
				this.userPicture = userJson.getString("user_image_url");
			} else if (userJson.has("url")) {
				this.userPicture = userJson.getString("url");
			} else if (userJson.has("user_image")) {
				this.userPicture = userJson.getString("user_image");
			}
			
			this.userId = userJson.getString("user_id");
			// The follow state is true only when the value is the string "1". If neither
			// "cur_user_follower" nor "cur_user_following" exists, getString throws and the catch
			// logs it, so isFollowing stays false and lovesReceived stays null.
			if (userJson.has("cur_user_follower")) {
				this.isFollowing = userJson.getString("cur_user_follower").equals("1");
			} else {
				this.isFollowing = userJson.getString("cur_user_following").equals("1");
			}
						
			if (userJson.has("love_received")) {
				this.lovesReceived = userJson.getString("love_received");
			}
			
		} catch (JSONException e) {
			Log.d("userJson", e.toString());
		}
	}
	
	public String getUserName () {
		return userName;
	}
	
	public String getUserPicture () {
		return userPicture;
	}
	
	public String getUserId () {
		return userId;
	}
	
	public boolean getFollowing () {
		return isFollowing;
	}
	
	public void setFollow(boolean b) {
		isFollowing = b;
	}
	
	public String getLovesReceived() {
		return lovesReceived;
	}
	
	//parceable methods
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<UserItem> CREATOR = new Parcelable.Creator<UserItem>() {
		public UserItem createFromParcel(Parcel in) {
			return new UserItem(in);
		}

		public UserItem[] newArray(int size) {
			return new UserItem[size];
		}
	};
	
	//constructor for parceling
	public UserItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.userName);
		parcel.writeString(this.userPicture);
		parcel.writeString(this.userId);
		// The boolean travels as one byte, 1 for true and 0 for false, and readFromParcel maps it
		// back by comparing with 1.
		parcel.writeByte((byte) (this.isFollowing ? 1 : 0));
		parcel.writeString(this.lovesReceived);
	}
	
	public void readFromParcel(Parcel in) {
		this.userName = in.readString();
		this.userPicture = in.readString();
		this.userId = in.readString();
		this.isFollowing = in.readByte() == 1;
		this.lovesReceived = in.readString();
	}
}
