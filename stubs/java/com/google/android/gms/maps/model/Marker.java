package com.google.android.gms.maps.model;

/**
 * Stand-in for the Play Services maps marker (no Play Services here): made by GoogleMap.addMarker
 * from its MarkerOptions; position and visibility can change afterwards.
 */
public final class Marker {
	private final MarkerOptions mOptions;
	private LatLng mPosition;
	private boolean mVisible;

	public Marker(MarkerOptions options) {
		mOptions = options;
		mPosition = options.getPosition();
		mVisible = options.isVisible();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}
}
