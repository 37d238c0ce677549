package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

/**
 * Part of the LocationClient stand-in (no Play Services here; the real library has no such class).
 * Receives the proximity alert of one geofence and, when the geofence asked for that transition,
 * sends the app's PendingIntent with the geofence id (LocationClient.EXTRA_GEOFENCE_ID) and
 * LocationManager.KEY_PROXIMITY_ENTERING filled in. Declared in the manifest as
 * {@code <receiver android:name="com.google.android.gms.location.GeofenceReceiver" android:exported="false" />}.
 */
public class GeofenceReceiver extends BroadcastReceiver {
	private static final String TAG = "GeofenceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		int transition = entering ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
		PendingIntent target = intent.getParcelableExtra(LocationClient.EXTRA_TARGET);
		if ((intent.getIntExtra(LocationClient.EXTRA_TRANSITION_TYPES, 0) & transition) == 0)
			return;

		Intent fillIn = new Intent();
		fillIn.putExtra(LocationClient.EXTRA_GEOFENCE_ID, intent.getData().getSchemeSpecificPart());
		fillIn.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering);
		try {
			target.send(context, 0, fillIn);
		} catch (PendingIntent.CanceledException e) {
			Log.w(TAG, "geofence target cancelled", e);
		}
	}
}
