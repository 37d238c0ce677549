package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for the Play Services location client (no Play Services here). connect() always
 * succeeds. Geofences are handed on to android.location.LocationManager proximity alerts, one alert
 * per geofence, each firing GeofenceReceiver, which passes the transition on to the PendingIntent
 * given to addGeofences. That PendingIntent then gets two extras filled in:
 * LocationManager.KEY_PROXIMITY_ENTERING (true on entry, false on exit) and EXTRA_GEOFENCE_ID (the
 * request id); getGeofenceTransition and getTriggeringGeofences read them back. The PendingIntent
 * must be mutable for the extras to be filled in. The manifest must declare
 * {@code <receiver android:name="com.google.android.gms.location.GeofenceReceiver" android:exported="false" />}.
 */
public class LocationClient implements GooglePlayServicesClient {

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	/** Extra with the id of the geofence that fired, on the intent the app's PendingIntent delivers. */
	public static final String EXTRA_GEOFENCE_ID = "com.google.android.gms.location.EXTRA_GEOFENCE_ID";
	static final String EXTRA_TRANSITION_TYPES = "com.google.android.gms.location.EXTRA_TRANSITION_TYPES";
	static final String EXTRA_TARGET = "com.google.android.gms.location.EXTRA_TARGET";

	private static final int STATUS_SUCCESS = 0;
	private static final String PREFS_NAME = "gms_stub_location";
	private static final String PREF_FENCE_IDS = "fence_ids";

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private boolean mConnecting;
	private boolean mConnected;

	/**
	 * connectionFailedListener is never kept or called here, as connect() cannot fail; the real
	 * client reports failures through it, such as Play Services being missing.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener connectionFailedListener) {
		mContext = context.getApplicationContext();
		mCallbacks = callbacks;
	}

	/**
	 * Connects at once; onConnected follows on the main thread.
	 */
	@Override
	public void connect() {
		if (mConnected || mConnecting)
			return;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// disconnect() before this ran cancels the connection.
				if (!mConnecting)
					return;
				mConnecting = false;
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	/**
	 * Calls no callback, like the real client on a requested disconnect.
	 */
	@Override
	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Registers one proximity alert per geofence whose expiration has not passed, replacing one
	 * with the same request id, then reports status 0 with all the request ids.
	 */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
		// No connection is needed here, while the real client throws IllegalStateException when
		// not connected. There is also no limit of 100 geofences per app, and the listener runs
		// before this returns rather than later.
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		List<String> fenceIds = readFenceIds();
		String[] requestIds = new String[geofences.size()];
		for (int i = 0; i < geofences.size(); i++) {
			Geofence fence = geofences.get(i);
			requestIds[i] = fence.getRequestId();
			// A negative duration other than NEVER_EXPIRE means the fence has already expired.
			if (fence.mExpirationDuration < 0 && fence.mExpirationDuration != Geofence.NEVER_EXPIRE)
				continue;
			Intent alertIntent = alertIntent(fence.getRequestId());
			alertIntent.putExtra(EXTRA_TRANSITION_TYPES, fence.mTransitionTypes);
			alertIntent.putExtra(EXTRA_TARGET, pendingIntent);
			PendingIntent alert = PendingIntent.getBroadcast(mContext, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag());
			// An older alert under the same id may have another circle.
			locationManager.removeProximityAlert(alert);
			locationManager.addProximityAlert(fence.mLatitude, fence.mLongitude, fence.mRadius, fence.mExpirationDuration, alert);
			if (!fenceIds.contains(fence.getRequestId()))
				fenceIds.add(fence.getRequestId());
		}
		writeFenceIds(fenceIds);
		listener.onAddGeofencesResult(STATUS_SUCCESS, requestIds);
	}

	/**
	 * Removes every geofence added through this stand-in (the app adds all of its geofences with
	 * one PendingIntent), then reports status 0.
	 */
	public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener) {
		// As in addGeofences, no connection is needed and the listener runs before this returns.
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		for (String id : readFenceIds()) {
			PendingIntent alert = PendingIntent.getBroadcast(mContext, 0, alertIntent(id), PendingIntent.FLAG_NO_CREATE | mutableFlag());
			if (alert != null) {
				locationManager.removeProximityAlert(alert);
				alert.cancel();
			}
		}
		writeFenceIds(new ArrayList<String>());
		listener.onRemoveGeofencesByPendingIntentResult(STATUS_SUCCESS, pendingIntent);
	}

	/**
	 * GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT for an intent delivered by a geofence,
	 * -1 for any other intent.
	 */
	public static int getGeofenceTransition(Intent intent) {
		if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING))
			return -1;
		return intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
				? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
	}

	/**
	 * The geofence that fired (only its request id is known), or null for an intent not delivered
	 * by a geofence.
	 */
	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		String id = intent.getStringExtra(EXTRA_GEOFENCE_ID);
		if (id == null)
			return null;
		List<Geofence> fences = new ArrayList<Geofence>();
		// Built with only an id, which the Builder here accepts; Play Services' Builder would
		// reject it.
		fences.add(new Geofence.Builder().setRequestId(id).build());
		return fences;
	}

	/**
	 * The alert intent of one geofence: its data Uri "geofence:<id>" tells the alerts apart and
	 * carries the id to GeofenceReceiver.
	 */
	private Intent alertIntent(String requestId) {
		Intent intent = new Intent(mContext, GeofenceReceiver.class);
		intent.setData(Uri.fromParts("geofence", requestId, null));
		return intent;
	}

	/**
	 * LocationManager fills KEY_PROXIMITY_ENTERING into the alert, so it must be mutable.
	 */
	private static int mutableFlag() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
	}

	private List<String> readFenceIds() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		List<String> ids = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(prefs.getString(PREF_FENCE_IDS, "[]"));
			for (int i = 0; i < array.length(); i++)
				ids.add(array.getString(i));
		} catch (JSONException e) {
			// An unreadable list counts as empty.
		}
		return ids;
	}

	private void writeFenceIds(List<String> ids) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(PREF_FENCE_IDS, new JSONArray(ids).toString()).commit();
	}
}
