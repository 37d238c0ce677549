package com.google.android.gms.gcm;

import java.io.IOException;
import java.security.SecureRandom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Stand-in for the Play Services cloud messaging client (no Play Services and no push server
 * here). register() gives a registration id made for this install: random, kept in the stand-in's
 * own preferences. No message ever arrives through it.
 */
public class GoogleCloudMessaging {
	private static final String PREFS_NAME = "gms_stub_gcm";
	private static final String PREF_REGISTRATION_ID = "registration_id";

	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging(context);
		return sInstance;
	}

	/**
	 * The sender ids are not used: one install has one id.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_REGISTRATION_ID, null);
		if (id == null) {
			byte[] bytes = new byte[48];
			new SecureRandom().nextBytes(bytes);
			id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			prefs.edit().putString(PREF_REGISTRATION_ID, id).commit();
		}
		return id;
	}
}
