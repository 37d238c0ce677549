package com.google.android.gms.maps.model;

/**
 * Stand-in for the Play Services maps marker image factory (no Play Services here).
 */
public final class BitmapDescriptorFactory {
	public static final float HUE_BLUE = 240.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0, hue);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, 0);
	}
}
