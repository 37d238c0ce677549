package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the Google+ share dialog builder (no Play Services here): the intent it builds is a
 * plain ACTION_SEND of the text and the content URL, carrying the content deep link id in
 * EXTRA_DEEP_LINK_ID, which getDeepLinkId reads back.
 */
public final class PlusShare {
	/** The stand-in's own extra for a deep link id. */
	public static final String EXTRA_DEEP_LINK_ID = "com.google.android.gms.plus.EXTRA_DEEP_LINK_ID";

	/**
	 * The deep link id an intent carries, or null.
	 */
	public static String getDeepLinkId(Intent intent) {
		return intent == null ? null : intent.getStringExtra(EXTRA_DEEP_LINK_ID);
	}

	public static class Builder {
		private CharSequence mText;
		private Uri mContentUrl;
		private Uri mCallToActionUrl;
		private String mDeepLinkId;
		private String mTitle;

		/**
		 * The client is not used: sharing goes through any app that takes ACTION_SEND.
		 */
		public Builder(Activity activity, PlusClient plusClient) {
		}

		public Builder setText(CharSequence text) {
			mText = text;
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mContentUrl = uri;
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
			// The description and thumbnail are ignored here, while Play Services uses them for
			// the shared post's preview.
			mDeepLinkId = deepLinkId;
			mTitle = title;
			return this;
		}

		/**
		 * The URL is shared when no content URL is set; the label and deep link id are not used.
		 */
		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			mCallToActionUrl = uri;
			return this;
		}

		public Intent getIntent() {
			Uri url = mContentUrl != null ? mContentUrl : mCallToActionUrl;
			String text = mText == null ? "" : mText.toString();
			if (url != null)
				text = TextUtils.isEmpty(text) ? url.toString() : text + " " + url;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			if (mTitle != null)
				intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
			if (mDeepLinkId != null)
				intent.putExtra(EXTRA_DEEP_LINK_ID, mDeepLinkId);
			return intent;
		}
	}
}
