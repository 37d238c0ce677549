package com.allavia.interfaces;

import android.location.Location;

/**
 * Receives the location found by NewLocationListener.
 */
public interface LocationCallBack {
	void didReceiveNewLocation(Location location);
}
