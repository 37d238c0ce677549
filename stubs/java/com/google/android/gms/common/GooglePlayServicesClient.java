package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for the Play Services client interface (no Play Services here), with its two callback
 * interfaces.
 */
public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	void connect();

	void disconnect();

	boolean isConnected();
}
