/*
 * Shows the push notification modes as selectable rows and highlights the one stored in the
 * session when the view is built. Each tap highlights the tapped row and stores its mode at once.
 * Every pause sends the registration id to the backend through GcmRegistration.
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
import com.allavia.gcm.GcmRegistration;

/**
 * Three mutually exclusive push modes: 2 is detail, 1 is summary, 0 is off. The chosen mode is
 * stored through AllaviaSession.
 */
public class PushNotificationAlerts extends AllaviaSherlockFragment {

	/**
	 * One row per mode; each row and its label are selected together.
	 */
	private LinearLayout mNotifDetail, mNotifSummary, mNotifOff;
	private TextView mNotifDetailText, mNotifSummaryText, mNotifOffText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		boolean attach = false;
		if (container == null) {
			attach = true;
		}
		View layout = inflater.inflate(R.layout.fragment_pushnotif_alerts, container, attach);
		
		// The stored mode decides the initial highlight. A value other than 0, 1 or 2 selects no
		// row and is stored back unchanged by setNotificationMode.
		int value = AllaviaSession.getPushSettings(getActivity());

		mNotifDetail = (LinearLayout) layout.findViewById(R.id.notif_detail);
		mNotifSummary = (LinearLayout) layout.findViewById(R.id.notif_summary);
		mNotifOff = (LinearLayout) layout.findViewById(R.id.notif_off);
		mNotifDetailText = (TextView) layout.findViewById(R.id.txt_notif_detail);
		mNotifSummaryText = (TextView) layout.findViewById(R.id.txt_notif_summary);
		mNotifOffText = (TextView) layout.findViewById(R.id.txt_notif_off);

		setNotificationMode(value);

		mNotifDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotificationMode(2);
			}
		});

		mNotifSummary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setNotificationMode(1);
			}
		});

		mNotifOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotificationMode(0);
			}
		});
		
		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, whether or not the mode changed.
		GcmRegistration.sendRegistrationIdToBackend();
	}

	/**
	 * Sets the selected state of each row and label by comparing the value with that row's mode,
	 * so 0, 1 and 2 each select exactly one row. The value is stored on every call, including the
	 * initial call from onCreateView.
	 */
	private void setNotificationMode(int value) {
		mNotifDetail.setSelected(value == 2);
		mNotifSummary.setSelected(value == 1);
		mNotifOff.setSelected(value == 0);
		mNotifDetailText.setSelected(value == 2);
		mNotifSummaryText.setSelected(value == 1);
		mNotifOffText.setSelected(value == 0);
		AllaviaSession.setPushSettings(getActivity(), value);
	}
}
