/*
 * Turns one JSON notification event into display fields for a mailbox list and passes it between
 * Android components as a Parcelable. Every key is read through the getString helper, which
 * tolerates missing keys, and the time is formatted by Util.TimeHelper before it is stored. The
 * event type picks a localized sentence and an icon resource. The source JSON is held in eventJson
 * but not written to the parcel, so an item rebuilt from a parcel has eventJson null and carries
 * only the derived strings and icon id.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.allavia.R;
import com.allavia.Allavia;
import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MailboxItem implements Parcelable {

	private String eventUserName;
	private String eventUserName2;
	private String eventUserID;
	private String eventType;
	private String eventUserImageURL;
	private String eventImageId;
	private String eventImageURL;
	private String eventBrandName;
	private String eventStoreName;
	private String eventComment;
	private String eventTime;
	private String eventText;
	private int iconId;
	private JSONObject eventJson;

	public MailboxItem(JSONObject eventJson) {
		this.eventJson = eventJson;
		try {
			eventUserName = getString("user_name");
			// The second name passes through Util.LocaleHelper.appendNameSuffix before it is
			// stored. In eventText it appears only in the "comment2" sentence.
			eventUserName2 = Util.LocaleHelper.appendNameSuffix(getString("user_name2"));
			eventUserID = getString("user_id");
			eventType = getString("what");
			eventUserImageURL = getString("profile_image_url");
			eventImageId = getString("id");
			eventImageURL = getString("image_200_url");
			eventBrandName = getString("brand_name");
			eventStoreName = getString("store_name");
			eventTime = Util.TimeHelper.timeElapsed(getString("time"), true);
			eventComment = getString("comment_text");
			// Type matching ignores case, so "Like" and "LIKE" both select the like text. The
			// sentence is built from a resource string at construction, using the app context's
			// current configuration, and stored as plain text. A later locale change does not
			// update items that already exist.
			if (eventType.equalsIgnoreCase("like")) {
				eventText = String.format(Allavia.getAppContext().getString(
						R.string.mailbox_like), eventUserName);
				iconId = R.drawable.comment_wants;
			} else if (eventType.equalsIgnoreCase("follower")) {
				eventText = String.format(Allavia.getAppContext().getString(
						R.string.mailbox_follower), eventUserName);
				iconId = R.drawable.comment_following;
			} else if (eventType.equalsIgnoreCase("comment")) {
				eventText = String.format(Allavia.getAppContext().getString(
						R.string.mailbox_comment), eventUserName);
				iconId = R.drawable.comment_commented;
			} else if (eventType.equalsIgnoreCase("comment2")) {
				eventText = String.format(Allavia.getAppContext().getString(
						R.string.mailbox_comment2), eventUserName, eventUserName2);
				iconId = R.drawable.comment_commented;
			} else {
				eventText = String.format(Allavia.getAppContext().getString(
						R.string.mailbox_unknown), eventUserName);
				iconId = R.drawable.comment_wants;
			}
		} catch (JSONException e) {
			Log.d("eventJson", e.toString());
		}
	}

	/**
	 * Returns "" when the key is absent or eventJson is null, so a missing key yields an empty
	 * string instead of a JSONException.
	 */
	private String getString(String key) throws JSONException{
		return (eventJson != null && eventJson.has(key)) ? eventJson.getString(key) : "";
	}
	
	public String getEventUserName() {
		return eventUserName;
	}
	
	public String getEventUserName2() {
		return eventUserName2;
	}
	
	public String getEventUserID() {
		return eventUserID;
	}

	public String getEventType() {
		return eventType;
	}

	public String getEventUserImageURL() {
		return eventUserImageURL;
	}

	public String getEventImageId() {
		return eventImageId;
	}

	public String getEventImageURL() {
		return eventImageURL;
	}

	public String getEventBrandName() {
		return eventBrandName;
	}

	public String getEventStoreName() {
		return eventStoreName;
	}

	public String getEventTime() {
		return eventTime;
	}

	public String getEventComment() {
		return eventComment;
	}

	public int getIconId() {
		return iconId;
	}

	public String getEventText() {
		return eventText;
	}

	public MailboxItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The field order here must mirror readFromParcel exactly, with iconId last as an int.
		parcel.writeString(eventUserName);
		parcel.writeString(eventUserName2);
		parcel.writeString(eventUserID);
		parcel.writeString(eventType);
		parcel.writeString(eventUserImageURL);
		parcel.writeString(eventImageId);
		parcel.writeString(eventImageURL);
		parcel.writeString(eventBrandName);
		parcel.writeString(eventStoreName);
		parcel.writeString(eventTime);
		parcel.writeString(eventComment);
		parcel.writeString(eventText);
		parcel.writeInt(iconId);
	}

	public void readFromParcel(Parcel in) {
		eventUserName = in.readString();
		eventUserName2 = in.readString();
		eventUserID = in.readString();
		eventType = in.readString();
		eventUserImageURL = in.readString();
		eventImageId = in.readString();
		eventImageURL = in.readString();
		eventBrandName = in.readString();
		eventStoreName = in.readString();
		eventTime = in.readString();
		eventComment = in.readString();
		eventText = in.readString();
		iconId = in.readInt();
	}

	public static final Creator<MailboxItem> CREATOR = new Creator<MailboxItem>() {

		@Override
		public MailboxItem createFromParcel(Parcel in) {
			return new MailboxItem(in);
		}

		@Override
		public MailboxItem[] newArray(int size) {
			return new MailboxItem[size];
		}

	};
}
