package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash reporting library, which no package registry serves. It sends
 * nothing anywhere: each call only writes to the log.
 */
public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	/**
	 * apiKey is ignored and nothing starts, unlike BugSense, which then reports crashes under that
	 * key.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "initAndStartSession");
	}

	public static void setUserIdentifier(String userIdentifier) {
		Log.d(TAG, "setUserIdentifier " + userIdentifier);
	}

	public static void closeSession(Context context) {
		Log.d(TAG, "closeSession");
	}

	public static void sendException(Exception e) {
		Log.w(TAG, "sendException", e);
	}

	public static void addCrashExtraData(String key, String value) {
		Log.d(TAG, "addCrashExtraData " + key);
	}

	public static void removeCrashExtraData(String key) {
		Log.d(TAG, "removeCrashExtraData " + key);
	}
}
