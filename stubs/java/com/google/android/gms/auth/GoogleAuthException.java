package com.google.android.gms.auth;

/**
 * Stand-in for the Play Services auth failure (no Play Services here).
 */
public class GoogleAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}
