package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the Play Services map (no Play Services here; nothing is drawn). It keeps the
 * markers, the camera position and the settings and listeners that are set, so a caller can read
 * them back. A camera move reports the new position to the camera change listener on the main
 * thread; a tap on the map view reports the camera target to the map click listener.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mIndoorEnabled = true;
	private boolean mMyLocationEnabled;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMapClickListener mOnMapClickListener;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public void setIndoorEnabled(boolean enabled) {
		mIndoorEnabled = enabled;
	}

	public boolean isIndoorEnabled() {
		return mIndoorEnabled;
	}

	/**
	 * No permission check here, unlike Play Services, which throws a SecurityException when the
	 * app lacks location permission.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * Stand-in only: the markers added since the last clear().
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	public void clear() {
		mMarkers.clear();
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		// The zoom is kept as given here, while Play Services clamps it to the map's minimum and
		// maximum zoom levels.
		mCameraPosition = update.apply(mCameraPosition);
		final CameraPosition position = mCameraPosition;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null)
					mOnCameraChangeListener.onCameraChange(position);
			}
		});
	}

	/**
	 * Moves at once; nothing is animated.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	/**
	 * Stand-in only: the listener set, so a caller can act as a tap on an info window.
	 */
	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return mOnInfoWindowClickListener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	/**
	 * A tap on the map view, reported at the camera target.
	 */
	void performMapClick() {
		if (mOnMapClickListener != null)
			mOnMapClickListener.onMapClick(mCameraPosition.target);
	}
}
