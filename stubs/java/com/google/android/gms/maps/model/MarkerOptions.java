package com.google.android.gms.maps.model;

/**
 * Stand-in for the Play Services maps marker options (no Play Services here): keeps what is set.
 */
public final class MarkerOptions {
	/**
	 * Only six settings are kept; the Maps library's class also has anchor, alpha, rotation, flat
	 * and zIndex.
	 */
	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private String mTitle;
	private String mSnippet;
	private boolean mVisible = true;
	private boolean mDraggable;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		mSnippet = snippet;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		mVisible = visible;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		mDraggable = draggable;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public boolean isDraggable() {
		return mDraggable;
	}
}
