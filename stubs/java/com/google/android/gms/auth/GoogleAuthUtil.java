package com.google.android.gms.auth;

import java.io.IOException;
import java.security.SecureRandom;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Stand-in for the Play Services token fetcher (no Play Services and no Google sign-in here; a
 * plain stand-in, not a sign-in service). getToken gives, for a Google account on the device, a
 * random token made the first time and kept per account in the stand-in's own preferences; the
 * scope is not used. An account not on the device gets a GoogleAuthException.
 */
public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static final String PREFS_NAME = "gms_stub_auth";

	/**
	 * Works on any thread and never throws IOException or UserRecoverableAuthException here; Play
	 * Services throws IllegalStateException on the main thread, and those two on network failure
	 * or when consent is needed.
	 */
	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		boolean found = false;
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName))
				found = true;
		}
		if (!found)
			throw new GoogleAuthException("Unknown account");

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString("token_" + accountName, null);
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			prefs.edit().putString("token_" + accountName, token).commit();
		}
		return token;
	}
}
