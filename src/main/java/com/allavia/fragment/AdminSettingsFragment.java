/*
 * Offers two admin toggles, one selecting the debug server and one selecting silent mode, each
 * seeded from the session. Silent mode is written straight to the session on every change. The
 * server toggle stores the choice at once, then asks for a restart. Confirming relaunches the
 * package's launch activity and exits the process, while cancelling flips the toggle and the
 * stored choice back.
 */
package com.allavia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.util.Util;

public class AdminSettingsFragment extends AllaviaSherlockFragment {

	/**
	 * Suppresses the server listener while the negative button reverts the toggle, so the revert
	 * neither stores the value again nor opens a second dialog.
	 */
	private boolean doNotCheck = false;

	public AdminSettingsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		boolean fAttachToRoot = container == null;
		View layout = inflater.inflate(R.layout.fragment_admin_settings,
				container, fAttachToRoot);

		final ToggleButton mServer = (ToggleButton) layout
				.findViewById(R.id.debugServer);

		final ToggleButton mSilent = (ToggleButton) layout
				.findViewById(R.id.silentMode);

		if (mServer != null) {

			boolean isDebug = AllaviaSession
					.getCurUserServerIsDebug(getActivity());
			mServer.setChecked(isDebug);
			mServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						final boolean isChecked) {
					if (!doNotCheck) {
						AllaviaSession.setCurUserServerToDebug(getActivity(),
								isChecked);

						Util.ActivityHelper
								.showAlert(
										getActivity(),
										"Restart Needed",
										"In order for the change to take effect, the application needs to be restarted!\nOk To Restart?",
										"Restart", "Cancel",
										new AlertCallBack() {
											@Override
											public void didPressPositiveButton() {
												// Builds the package's launch intent with CLEAR_TOP,
												// starts it, then calls System.exit so the relaunch
												// runs in a new process.
												Intent i = getActivity()
														.getBaseContext()
														.getPackageManager()
														.getLaunchIntentForPackage(
																getActivity()
																		.getBaseContext()
																		.getPackageName());
												i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(i);
												System.exit(0);
											}

											@Override
											public void didPressNegativeButton() {
												doNotCheck = true;
												mServer.setChecked(!isChecked);
												doNotCheck = false;
												// Cancel takes the stored choice back too.
												AllaviaSession.setCurUserServerToDebug(getActivity(), !isChecked);
											}
										});

					}
				}
			});

		}

		// Unlike the server toggle, silent mode has no restart prompt and no revert path.
		if (mSilent != null) {

			boolean isSilent = AllaviaSession
					.getCurUserIsSilent(getActivity());
			mSilent.setChecked(isSilent);
			mSilent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					AllaviaSession.setCurUserSilentMode(getActivity(),
							isChecked);
				}
			});
		}

		return layout;
	}

}
