/*
 * Keeps the signed-in state in a flag in the default preferences. The flag is set on every
 * successful connection and cleared on sign-out or on a failed connection. signIn records a
 * request code and connects; a failure that has a resolution opens the resolution screen under
 * that code, and handleOnActivityResult connects again on success. The flow ends in onConnected or
 * in signInFailed, and both reset the request code.
 */
package com.allavia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

/**
 * A retained fragment without a view that holds the Google+ client of its activity and signs in
 * and out with it. The hosting activity implements OnSignInListener and hears every result. A
 * sign-in lasts until signOut(): the fragment connects again whenever it starts, so onSignedIn can
 * also come without a sign-in request.
 */
public class PlusClientFragment extends Fragment implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	public interface OnSignInListener {
		void onSignedIn(PlusClient plusClient);

		void onSignInFailed();
	}

	private static final String TAG = "PlusClientFragment";
	private static final String ARG_VISIBLE_ACTIVITIES = "visibleActivities";
	private static final String ARG_SCOPES = "scopes";
	private static final String PREF_SIGNED_IN = "spkey_google_plus_signed_in";
	// No sign-in request is in progress. 0 is a request code in use (ImageDetailActivity).
	private static final int NO_REQUEST = -1;

	private Context mAppContext;
	private PlusClient mPlusClient;
	/**
	 * This holds NO_REQUEST unless a sign-in started by signIn is running, and only then may a
	 * connection failure open a resolution screen.
	 */
	private int mRequestCode = NO_REQUEST;

	/**
	 * The activity's fragment, added under a fixed tag the first time.
	 */
	public static PlusClientFragment getPlusClientFragment(FragmentActivity activity, String[] visibleActivities, String[] scopes) {
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(TAG);
		if (fragment instanceof PlusClientFragment)
			return (PlusClientFragment) fragment;

		PlusClientFragment plusFragment = new PlusClientFragment();
		Bundle args = new Bundle();
		args.putStringArray(ARG_VISIBLE_ACTIVITIES, visibleActivities);
		args.putStringArray(ARG_SCOPES, scopes);
		// The arguments are set before buildClient because it reads the visible activities and the
		// scopes from them.
		plusFragment.setArguments(args);
		// Built now so getClient() works before the transaction has run.
		plusFragment.buildClient(activity);
		fm.beginTransaction().add(plusFragment, TAG).commit();
		return plusFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment survives an activity recreation together with its client, which is
		// built on the application context; getActivity then returns the new activity.
		setRetainInstance(true);
		// A fragment restored after the process died has no client yet.
		if (mPlusClient == null)
			buildClient(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only a user flagged as signed in is reconnected, so a user who never signed in sees no
		// connection attempt and no failure on each start.
		if (isSignedIn())
			mPlusClient.connect();
	}

	@Override
	public void onDestroy() {
		mPlusClient.disconnect();
		super.onDestroy();
	}

	public PlusClient getClient() {
		return mPlusClient;
	}

	/**
	 * Signs in, reporting to the activity. requestCode comes back to the activity's
	 * onActivityResult if the sign-in needs another screen; the activity then hands it on to
	 * handleOnActivityResult.
	 */
	public void signIn(int requestCode) {
		mRequestCode = requestCode;
		// An already connected client would bring no new connect callback, so onConnected is
		// called directly to report the sign-in.
		if (mPlusClient.isConnected())
			onConnected(null);
		else
			mPlusClient.connect();
	}

	public void signOut() {
		setSignedIn(false);
		mPlusClient.clearDefaultAccount();
		mPlusClient.disconnect();
	}

	/**
	 * Takes the result of the screen a sign-in opened: on RESULT_OK it tries again, otherwise the
	 * sign-in fails. Returns false for any other result.
	 */
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		if (mRequestCode == NO_REQUEST || requestCode != mRequestCode)
			return false;
		if (resultCode == Activity.RESULT_OK) {
			// The request code stays set, so a further failure with a resolution can open another
			// screen under the same code.
			mPlusClient.connect();
		} else {
			mRequestCode = NO_REQUEST;
			signInFailed();
		}
		return true;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mRequestCode = NO_REQUEST;
		setSignedIn(true);
		if (getActivity() instanceof OnSignInListener)
			((OnSignInListener) getActivity()).onSignedIn(mPlusClient);
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * During a sign-in a failure with a resolution opens its screen; any other failure ends the
	 * sign-in.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// getActivity is null while the fragment is detached. In that case, with no request
		// running, or when the resolution cannot be started, the failure clears the signed-in flag
		// so that the next onStart does not try again.
		if (mRequestCode != NO_REQUEST && result.hasResolution() && getActivity() != null) {
			try {
				result.startResolutionForResult(getActivity(), mRequestCode);
				return;
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, e.toString());
			}
		}
		mRequestCode = NO_REQUEST;
		setSignedIn(false);
		signInFailed();
	}

	private void signInFailed() {
		if (getActivity() instanceof OnSignInListener)
			((OnSignInListener) getActivity()).onSignInFailed();
	}

	private void buildClient(Context context) {
		mAppContext = context.getApplicationContext();
		mPlusClient = new PlusClient.Builder(mAppContext, this, this)
				.setVisibleActivities(getArguments().getStringArray(ARG_VISIBLE_ACTIVITIES))
				.setScopes(getArguments().getStringArray(ARG_SCOPES))
				.build();
	}

	private boolean isSignedIn() {
		return PreferenceManager.getDefaultSharedPreferences(mAppContext).getBoolean(PREF_SIGNED_IN, false);
	}

	private void setSignedIn(boolean signedIn) {
		// commit writes synchronously, so a following isSignedIn reads the new value.
		PreferenceManager.getDefaultSharedPreferences(mAppContext).edit().putBoolean(PREF_SIGNED_IN, signedIn).commit();
	}
}
