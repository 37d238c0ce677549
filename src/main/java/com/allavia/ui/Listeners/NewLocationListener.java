/*
 * Receives location updates and passes an acceptable one to a callback, then unregisters itself
 * and cancels the timer it was given. In mock mode each update is replaced by a fixed location
 * read from shared preferences; otherwise an update is accepted when the helper judges it better
 * than the previous update, which is recorded either way. The provider status callbacks only log.
 */
package com.allavia.ui.Listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.LocationCallBack;
import com.allavia.util.Util;

import java.util.Timer;

public class NewLocationListener implements LocationListener {

	private Location mLocation;
	private Timer locationTimer;
	private Context context;
	private LocationCallBack callBack;

	public NewLocationListener(Timer locationTimer, Context c, LocationCallBack callBack) {
		this.locationTimer = locationTimer;
		this.context = c;
		this.callBack = callBack;
	}

	public void onLocationChanged(final Location location) {
		
		//If app is running in mock location mode.
		if(context != null && AllaviaSession.getCurUserIsMockLocation(context)){
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing preferences and values that do not parse both end at the same default
            // coordinates.
            Double lat = 0.0, lon = 0.0;
            
            try{
                lat = Double.parseDouble(prefs.getString("spkey_loc_moc_lat", "40.766933"));
            }catch(Exception e){
                lat = 40.766933;
            }
            
            try{
                lon = Double.parseDouble(prefs.getString("spkey_loc_moc_lon", "-73.968925"));
            }catch(Exception e){
                lon = -73.968925;
            }
			
            Location loc = new Location("mock");
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            
			Util.LocationHelper.unregister(context, this);
			callBack.didReceiveNewLocation(loc);
			
			if(locationTimer != null)
				locationTimer.cancel();
			
		}else{

			// context must be non-null on this path, as it is used here without a check.
			LocationManager l = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);  
			//check if GPS is enabled.
			boolean isGPSEnabled = l.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Both branches apply the same test and delivery; they differ only in the log line.
			if(isGPSEnabled){ 
				if(Util.LocationHelper.isBetterLocation(location, mLocation)){
					Util.LocationHelper.unregister(context, this);
					callBack.didReceiveNewLocation(location);
					if(locationTimer != null)
						locationTimer.cancel();
				}
			}else{	//GPS isn't enabled then use WiFi.
				if(Util.LocationHelper.isBetterLocation(location, mLocation)){
					Util.LocationHelper.unregister(context, this);
					Log.d("LOCATION", "Did receive location from WiFi: " + location.toString());
					callBack.didReceiveNewLocation(location);
					if(locationTimer != null)
						locationTimer.cancel();
				}
			}
			// Recorded whether or not it was accepted, so the next update is compared with the
			// latest one rather than the last delivered one.
			mLocation = location;
		}
		
	}

	public void onProviderDisabled(String provider) {
		Log.d("LOCATION", "provider disabled: " + provider);
	}

	public void onProviderEnabled(String provider) {
		Log.d("LOCATION", "provider enabled: " + provider);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("LOCATION", "provider" + provider);
	}
}
