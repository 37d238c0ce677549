package com.localytics.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Localytics analytics library, which no package registry serves. It keeps and
 * uploads nothing: each call only writes to the log.
 */
public class LocalyticsSession {
	private static final String TAG = "LocalyticsSession";

	public LocalyticsSession(Context context) {
	}

	public void open() {
		Log.d(TAG, "open");
	}

	public void close() {
		Log.d(TAG, "close");
	}

	public void upload() {
		Log.d(TAG, "upload");
	}

	public void tagScreen(String screen) {
		Log.d(TAG, "tagScreen " + screen);
	}

	public void tagEvent(String event) {
		Log.d(TAG, "tagEvent " + event);
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		Log.d(TAG, "tagEvent " + event + " " + attributes);
	}
}
