/*
 * Lets the user turn location offer notifications on or off and keeps the stored setting in step
 * with the two choices. onCreateView reads the saved value from AllaviaSession and applies it.
 * Each tap calls setNotificationMode, which marks one choice and its label as selected and writes
 * the value back.
 */
package com.allavia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.auth.AllaviaSession;

public class LocationAlerts extends AllaviaSherlockFragment {
	private LinearLayout mNotifOn;
	private LinearLayout mNotifOff;
	private TextView mNotifOnText;
	private TextView mNotifOffText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_location_alerts, container, container == null);

		int value = AllaviaSession.getOfferSettings(getActivity());

		// Get views
		mNotifOn = (LinearLayout) layout.findViewById(R.id.notif_on);
		mNotifOff = (LinearLayout) layout.findViewById(R.id.notif_off);
		mNotifOnText = (TextView) layout.findViewById(R.id.txt_notif_on);
		mNotifOffText = (TextView) layout.findViewById(R.id.txt_notif_off);

		// Set selected id state
		setNotificationMode(value);
		// Set click events
		mNotifOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotificationMode(0);
			}
		});
		mNotifOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotificationMode(1);
			}
		});

		return layout;
	}

	/**
	 * 0 means on and any other value means off; for example, a stored 2 shows off as selected. The
	 * value is saved even when called from onCreateView, which rewrites the same stored value.
	 */
	private void setNotificationMode(int value) {
		mNotifOn.setSelected(value == 0);
		mNotifOff.setSelected(value != 0);
		mNotifOnText.setSelected(value == 0);
		mNotifOffText.setSelected(value != 0);
		// Save
		AllaviaSession.setOfferSettings(getActivity(), value);
	}
}
