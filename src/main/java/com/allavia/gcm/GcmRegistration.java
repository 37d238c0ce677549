/*
 * Registers the device for GCM push messages and reports the registration id to the Allavia
 * backend through Endpoints, with the time zone offset and push mode. The id is cached in default
 * SharedPreferences together with the app versionCode, and it is treated as missing once the
 * versionCode changes. register either reuses the cached id or obtains a new one on a background
 * thread, which sends it and then stores it. The static fields hold the last context, GCM instance
 * and id that these methods share.
 */
package com.allavia.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.allavia.auth.AllaviaSession;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistration {
    private static final String TAG = "GcmRegistration";

    /**
     * Shared by every method; sendRegistrationIdToBackend reads it, so it must be assigned before
     * that call.
     */
    private static String regid;
    private static GoogleCloudMessaging gcm;
    private static Context context;

    public static void register(Context c) {
        context = c;

        gcm = GoogleCloudMessaging.getInstance(context);

        regid = getRegistrationId(context);

        // An empty id means none was stored or the app version changed, so a fresh registration is
        // needed.
        if (regid.isEmpty()) {
            registerInBackground();
        } else {
            sendRegistrationIdToBackend();
        }
    }

    public static void unRegister(Context c) {
        context = c;

        gcm = GoogleCloudMessaging.getInstance(context);

        regid = getRegistrationId(context);

        if (!regid.isEmpty()) {
            // The backend config is deleted only for a valid cached id; no listeners are passed.
            Endpoints.deletePushConfig(regid, null, null);
        }
    }

    private static String getRegistrationId(Context context) {
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String registrationId = mPrefs.getString("spkey_registrationId", "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = mPrefs.getInt("spkey_app_version", Integer.MIN_VALUE);
        // A missing stored version reads as Integer.MIN_VALUE, so the id is discarded unless the
        // current versionCode equals that value.
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /*
     * Registers the application with GCM servers asynchronously,
     * stores the registration ID and app version on preferences.
     */
    private static void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // The context set by register is reused here if the GCM instance is not set.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // Assigning the static field first lets sendRegistrationIdToBackend send this
                    // new id.
                    regid = gcm.register("YOUR_GCM_SENDER_ID");

                    msg = "Device registered, registration ID=" + regid;

                    // Send the registration ID to the server so it can
                    // push messages to this device.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    // On IOException nothing is stored, so the next call to register tries again.
                    msg = "Error :" + ex.getMessage();
                    // If there is an error, don't just keep trying to register.
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, msg);
            }
        }.execute(null, null, null);
    }

    public static void sendRegistrationIdToBackend() {
        // Without a valid session nothing is sent; the stored id stays cached for a later call.
        if (AllaviaSession.isValid(context)) {
            TimeZone tz = TimeZone.getDefault();
            // Raw offset in minutes, ignoring daylight saving; for example a +05:30 zone gives
            // 19800000 ms, which becomes 330.
            long timeOffset = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset());
            int pushMode = AllaviaSession.getPushSettings(context);

            Endpoints.uploadPushConfig(regid, Long.toString(timeOffset), Integer.toString(pushMode), new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The status is logged only when Rest reports no server error and the
                        // field is present.
                        if (!Rest.hasServerError(response)) {
                            if (response.has("status")) {
                                Log.d("PUSH", response.getString("status"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            },

            // ErrorListener
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                }
            });
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int appVersion = getAppVersion(context);

        Log.i(TAG, "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("spkey_registrationId", regId);
        editor.putInt("spkey_app_version", appVersion);
        // commit writes synchronously, which is acceptable here because this runs on the
        // background thread.
        editor.commit();
    }
}
