package com.allavia;

/**
 * Constants handed to PlusClientFragment when it builds the Google+ client.
 */
public class AllaviaConstants {

	/** Moment types the app writes (ImageDetailActivity writes a WantActivity). */
	public static final String[] GOOGLEPLUS_visibleActivities = {
		"http://schemas.google.com/WantActivity"
	};

	public static final String[] GOOGLEPLUS_scopes = {
		"https://www.googleapis.com/auth/plus.login"
	};
}
