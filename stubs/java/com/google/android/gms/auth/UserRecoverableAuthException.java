package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for the Play Services auth failure that the user can resolve through an activity (no
 * Play Services here).
 */
public class UserRecoverableAuthException extends GoogleAuthException {
	private static final long serialVersionUID = 1L;

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
