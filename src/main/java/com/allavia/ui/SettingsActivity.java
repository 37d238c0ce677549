/*
 * Hosts the settings fragment, sends the user to login whenever the session is invalid on resume,
 * and forwards activity results to whichever component started the request. The fragment is added
 * only on a fresh start, because after recreation the fragment manager restores it. Results are
 * routed by request code to the active Facebook session, to the InviteEmailSMS fragment or to the
 * ProfileFragment, each looked up by its tag.
 */
package com.allavia.ui;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.google.android.gms.plus.PlusClient;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.fragment.InviteEmailSMS;
import com.allavia.fragment.ProfileFragment;
import com.allavia.fragment.SettingsFragment;
import com.allavia.util.PlusClientFragment;
import com.allavia.util.Util;

public class SettingsActivity extends AllaviaSherlockFragmentActivity implements PlusClientFragment.OnSignInListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_dual_pane);

		if (savedInstanceState == null) {
			SettingsFragment fragment = new SettingsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentFrame, fragment).commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, not only at creation, so a session that became invalid while
		// away also leads to login; this class's name goes along as returnScreen, and finish takes
		// this screen off the stack.
		if (!AllaviaSession.isValid(getApplicationContext())) {
			Bundle b = new Bundle();
			b.putString("returnScreen", "com.allavia.ui.SettingsActivity");
			Util.ActivityHelper.startActivity(this, LoginActivity.class, b);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Route the results to the Facebook session or to the fragment
		// that started the request
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			// Routed to the active Facebook session
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} else if (requestCode == InviteEmailSMS.REQUEST_EMAIL) {
			// Intercepted in the InviteEmailSMS fragment
			InviteEmailSMS fragment = (InviteEmailSMS) getSupportFragmentManager().findFragmentByTag("InviteEmailSMS");
			// Nothing is forwarded when no fragment with that tag is attached.
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		} else if ((requestCode == 23051) || (requestCode == 23053) || (requestCode == 23052)) {
			// Intercepted in the Profile fragment
			ProfileFragment myFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(
					"ProfileFragment");
			if (myFragment != null) {
				myFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}


	/**
	 * Sign-in events need no handling on this screen.
	 */
	@Override
	public void onSignedIn(PlusClient plusClient) {
	}

	@Override
	public void onSignInFailed() {
	}
}
