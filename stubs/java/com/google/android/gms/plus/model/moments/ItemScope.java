package com.google.android.gms.plus.model.moments;

/**
 * Stand-in for the Google+ moment target (no Play Services here): keeps its URL.
 */
public class ItemScope {
	private final String mUrl;

	private ItemScope(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public static class Builder {
		private String mUrl;

		public Builder setUrl(String url) {
			mUrl = url;
			return this;
		}

		public ItemScope build() {
			return new ItemScope(mUrl);
		}
	}
}
