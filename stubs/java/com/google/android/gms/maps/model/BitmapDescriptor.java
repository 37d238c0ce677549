package com.google.android.gms.maps.model;

/**
 * Stand-in for the Play Services maps marker image (no Play Services here): either a drawable
 * resource id or the hue of the default marker.
 */
public final class BitmapDescriptor {
	final int mResourceId;
	final float mHue;

	BitmapDescriptor(int resourceId, float hue) {
		mResourceId = resourceId;
		mHue = hue;
	}
}
