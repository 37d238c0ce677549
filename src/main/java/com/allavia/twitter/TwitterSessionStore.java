/*
 * Keeps the Twitter access token, its secret and the Twitter user id in a private
 * SharedPreferences file named "twitter". save and clear manage the token pair, isAuthentic checks
 * it, and the id is read and written on its own.
 */
package com.allavia.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class TwitterSessionStore {
	private static final String TOKEN = "token_key";
	private static final String TOKEN_SECRET = "token_secret";
	private static final String NAME = "twitter";
	private static final String TWITTER_ID = "twitter_id";

	/**
	 * Returns true only when both the token and the secret are stored and non-empty.
	 */
	public static boolean isAuthentic(Context context) {
		String token = TwitterSessionStore.getToken(context);
		String secret = TwitterSessionStore.getTokenSecret(context);
		
		if (token != null && secret != null && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
			return true;
		}
		
		return false;
	}

	/**
	 * commit writes synchronously and reports success. Any exception, such as a failure to open
	 * the preferences, leaves the result false.
	 */
	public static boolean save(Context context, String token, String tokenSecret) {
		boolean success = false;
		try {
			SharedPreferences.Editor ed = context
					.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();

			ed.putString(TOKEN, token);	
			ed.putString(TOKEN_SECRET, tokenSecret);

			// true if the data was saved
			success = ed.commit();
		} catch (Exception e) {
		}
		return success;
	}

	public static String getToken(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getString(TOKEN, null);
	}

	public static String getTokenSecret(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getString(TOKEN_SECRET, null);
	}

	/**
	 * Removes only the token pair. The stored Twitter id survives, so getTwitterId can still
	 * return a value after clear.
	 */
	public static boolean clear(Context context) {
		SharedPreferences.Editor ed = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE).edit();

		ed.remove(TOKEN);
		ed.remove(TOKEN_SECRET);
		
		return ed.commit();
	}
	
	public static String getTwitterId(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getString(TWITTER_ID, null);
	}
	
	public static void setTwitterId(Context context, String twitterId) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(TWITTER_ID,  twitterId).commit();
	}
}
