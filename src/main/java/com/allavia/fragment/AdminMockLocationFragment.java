/*
 * Lets an admin switch a mock-location mode on or off and enter the latitude and longitude it
 * uses. The toggle starts from the session's stored mode, and when that mode is on, the saved
 * coordinates are loaded into the fields. Turning the mode on requires both fields to be filled,
 * saves them to default shared preferences, then records the mode in the session. onPause saves
 * the fields again while the toggle is on.
 */
package com.allavia.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.util.Util;

public class AdminMockLocationFragment extends AllaviaSherlockFragment {

	private ToggleButton mMock;
	private EditText mLat, mLon;
	/**
	 * Set while the code itself flips the toggle back, so the listener ignores that change instead
	 * of treating it as a user action.
	 */
	private boolean doNotCheck = false;

	public AdminMockLocationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		boolean fAttachToRoot = container == null;
		View layout = inflater.inflate(R.layout.fragment_admin_location,
				container, fAttachToRoot);

		mMock = (ToggleButton) layout.findViewById(R.id.mockLocation);
		mLat = (EditText) layout.findViewById(R.id.edt_lat);
		mLon = (EditText) layout.findViewById(R.id.edt_lon);

		if (mMock != null) {

			boolean isEnabled = AllaviaSession
					.getCurUserIsMockLocation(getActivity());

			mMock.setChecked(isEnabled);

			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			// Saved coordinates are shown only when the mode is already on; otherwise the fields
			// keep whatever the layout gives them.
			if (isEnabled) {
				String lat = prefs.getString("spkey_loc_moc_lat", "");
				String lon = prefs.getString("spkey_loc_moc_lon", "");
				mLat.setText(lat);
				mLon.setText(lon);
			}

			mMock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						final boolean isChecked) {
					if (!doNotCheck) {

						if (isChecked) {
							String lat = mLat.getText().toString();
							String lon = mLon.getText().toString();
							// With either field empty, nothing is saved and the session is not
							// updated; the toggle stays visually on unless the user presses the
							// negative button.
							if (lat.isEmpty() || lon.isEmpty()) {
								Util.ActivityHelper.showAlert(
										getActivity(),
										"Location Needed",
										"In order for the change to take effect, you need to provide the location first!",
										new AlertCallBack() {
											@Override
											public void didPressPositiveButton() {
											}

											@Override
											public void didPressNegativeButton() {
												// Setting the flag around setChecked stops the
												// listener from running its checks again for the
												// reverted state.
												doNotCheck = true;
												mMock.setChecked(!isChecked);
												doNotCheck = false;
											}
										});
								return;
							}
							// save the values locally
							prefs.edit()
									.putString("spkey_loc_moc_lat", lat)
									.commit();
							prefs.edit()
									.putString("spkey_loc_moc_lon", lon)
									.commit();
						}

						// Reached when turning on with both fields filled and on every turn-off;
						// turning off skips the coordinate checks and leaves the saved coordinates
						// in place.
						AllaviaSession.setCurUserMockMode(getActivity(),
								isChecked);

					}
				}
			});

		}

		return layout;

	}

	@Override
	public void onPause() {

		// Edits made while the mode is on are kept when the screen is left, but only when both
		// fields hold text.
		if (mMock != null && mMock.isChecked()) {
			String lat = mLat.getText().toString();
			String lon = mLon.getText().toString();
			if (!lat.isEmpty() && !lon.isEmpty()) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				prefs.edit().putString("spkey_loc_moc_lat", lat).commit();
				prefs.edit().putString("spkey_loc_moc_lon", lon).commit();
			}
		}
		super.onPause();
	}

}
