package com.google.android.gms.maps;

/**
 * Stand-in for the Play Services maps UI settings (no Play Services here): keeps what is set.
 */
public final class UiSettings {
	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButtonEnabled;
	}
}
