package com.google.android.gms.location;

/**
 * Stand-in for the Play Services geofence (no Play Services here): a circle with an id, an
 * expiration and the transitions to report. LocationClient reads its fields.
 */
public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1L;

	final String mRequestId;
	final double mLatitude;
	final double mLongitude;
	final float mRadius;
	final long mExpirationDuration;
	final int mTransitionTypes;

	private Geofence(Builder builder) {
		mRequestId = builder.mRequestId;
		mLatitude = builder.mLatitude;
		mLongitude = builder.mLongitude;
		mRadius = builder.mRadius;
		mExpirationDuration = builder.mExpirationDuration;
		mTransitionTypes = builder.mTransitionTypes;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public static final class Builder {
		private String mRequestId;
		private double mLatitude;
		private double mLongitude;
		private float mRadius;
		private long mExpirationDuration = NEVER_EXPIRE;
		private int mTransitionTypes;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			return this;
		}

		/**
		 * Milliseconds from now, or NEVER_EXPIRE.
		 */
		public Builder setExpirationDuration(long durationMillis) {
			mExpirationDuration = durationMillis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			mTransitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Nothing is checked here. Play Services' build() throws IllegalArgumentException when the
		 * request id, region, transition types or expiration is unset, and it has no NEVER_EXPIRE
		 * default.
		 */
		public Geofence build() {
			return new Geofence(this);
		}
	}
}
