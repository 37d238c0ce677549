package com.google.android.gms.plus;

import java.security.SecureRandom;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.moments.Moment;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for the Google+ client (no Play Services and no Google sign-in here; a plain stand-in,
 * not a sign-in service). connect() "signs in" a Google account (type com.google) of the device's
 * AccountManager: the default account kept in the stand-in's own preferences while it is still on
 * the device, otherwise the first one, which then becomes the default. With no such account it
 * fails with SIGN_IN_REQUIRED, resolved by the system's add-account screen. Nothing is sent
 * anywhere: writeMoment only logs.
 */
public class PlusClient implements GooglePlayServicesClient {
	private static final String TAG = "PlusClient";
	private static final String ACCOUNT_TYPE = "com.google";
	private static final String PREFS_NAME = "gms_stub_plus";
	private static final String PREF_DEFAULT_ACCOUNT = "default_account";

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mConnectionFailedListener;
	private boolean mConnecting;
	private String mAccountName;

	private PlusClient(Builder builder) {
		mContext = builder.mContext;
		mCallbacks = builder.mCallbacks;
		mConnectionFailedListener = builder.mConnectionFailedListener;
	}

	/**
	 * The result comes on the main thread: onConnected, or onConnectionFailed.
	 */
	@Override
	public void connect() {
		if (mAccountName != null || mConnecting)
			return;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// disconnect() before this ran cancels the connection.
				if (!mConnecting)
					return;
				mConnecting = false;
				String account = pickAccount();
				if (account == null) {
					mConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccountIntent()));
				} else {
					prefs().edit().putString(PREF_DEFAULT_ACCOUNT, account).commit();
					mAccountName = account;
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public void disconnect() {
		mConnecting = false;
		mAccountName = null;
	}

	@Override
	public boolean isConnected() {
		return mAccountName != null;
	}

	/**
	 * The signed-in account's name (its e-mail address), null when not connected.
	 */
	public String getAccountName() {
		return mAccountName;
	}

	/**
	 * Built from the signed-in account: a numeric id made the first time and kept per account, the
	 * part of the address before "@" as display name, and a mailto: URL. Null when not connected.
	 */
	public Person getCurrentPerson() {
		if (mAccountName == null)
			return null;
		String key = "person_id_" + mAccountName;
		String id = prefs().getString(key, null);
		if (id == null) {
			SecureRandom random = new SecureRandom();
			StringBuilder digits = new StringBuilder("1");
			for (int i = 0; i < 20; i++)
				digits.append(random.nextInt(10));
			id = digits.toString();
			prefs().edit().putString(key, id).commit();
		}
		int at = mAccountName.indexOf('@');
		String displayName = at > 0 ? mAccountName.substring(0, at) : mAccountName;
		return new Person(id, displayName, "mailto:" + mAccountName);
	}

	public void writeMoment(Moment moment) {
		Log.d(TAG, "writeMoment " + moment.getType() + " " + (moment.getTarget() == null ? null : moment.getTarget().getUrl()));
	}

	/**
	 * Forgets the default account; the next connect() takes the first account again.
	 */
	public void clearDefaultAccount() {
		prefs().edit().remove(PREF_DEFAULT_ACCOUNT).commit();
	}

	private String pickAccount() {
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
		String defaultAccount = prefs().getString(PREF_DEFAULT_ACCOUNT, null);
		for (Account account : accounts) {
			if (account.name.equals(defaultAccount))
				return defaultAccount;
		}
		return accounts.length > 0 ? accounts[0].name : null;
	}

	private PendingIntent addAccountIntent() {
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
		return PendingIntent.getActivity(mContext, 0, intent, flags);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static class Builder {
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mConnectionFailedListener;

		public Builder(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
			mContext = context.getApplicationContext();
			mCallbacks = connectionCallbacks;
			mConnectionFailedListener = connectionFailedListener;
		}

		/**
		 * Not used: the stand-in writes no moments anywhere.
		 */
		public Builder setVisibleActivities(String... visibleActivities) {
			return this;
		}

		/**
		 * Not used: the stand-in grants no scopes.
		 */
		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(this);
		}
	}
}
