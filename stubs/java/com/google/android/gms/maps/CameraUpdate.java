package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Play Services maps camera move (no Play Services here): either a whole camera
 * position, or a new target and zoom that keep the current tilt and bearing.
 */
public final class CameraUpdate {
	private final CameraPosition mPosition;
	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(CameraPosition position, LatLng target, float zoom) {
		mPosition = position;
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition apply(CameraPosition current) {
		if (mPosition != null)
			return mPosition;
		return new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
	}
}
