package com.allavia.radar;

import com.google.android.gms.location.Geofence;

/**
 * One offer's circle on the radar, kept until it is turned into a Geofence. The id is the offer
 * id, which ReceiveTransitionsIntentService gets back when the geofence fires.
 */
public class GeofenceObject {
	private final String mId;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final long mExpirationDuration;
	private final int mTransitionType;

	/**
	 * @param expiration milliseconds from now until the geofence expires
	 * @param transition Geofence.GEOFENCE_TRANSITION_* flags
	 */
	public GeofenceObject(String geofenceId, double latitude, double longitude, float radius, long expiration, int transition) {
		mId = geofenceId;
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mExpirationDuration = expiration;
		mTransitionType = transition;
	}

	public Geofence toGeofence() {
		return new Geofence.Builder()
				.setRequestId(mId)
				.setTransitionTypes(mTransitionType)
				.setCircularRegion(mLatitude, mLongitude, mRadius)
				.setExpirationDuration(mExpirationDuration)
				.build();
	}
}
