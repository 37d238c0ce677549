package com.google.android.gms.plus.model.people;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google+ person (no Play Services here): made by PlusClient from the signed-in
 * device account, so it has an id, a display name and a URL, and no nickname, tagline, image or
 * places.
 */
public class Person {

	public interface Image {
		String getUrl();
	}

	public interface PlacesLived {
		String getValue();

		boolean hasPrimary();

		boolean isPrimary();
	}

	private final String mId;
	private final String mDisplayName;
	private final String mUrl;

	public Person(String id, String displayName, String url) {
		mId = id;
		mDisplayName = displayName;
		mUrl = url;
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getNickname() {
		return null;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean hasTagline() {
		return false;
	}

	public String getTagline() {
		return null;
	}

	public boolean hasImage() {
		return false;
	}

	public Image getImage() {
		return null;
	}

	public boolean hasPlacesLived() {
		return false;
	}

	public List<PlacesLived> getPlacesLived() {
		return Collections.emptyList();
	}
}
