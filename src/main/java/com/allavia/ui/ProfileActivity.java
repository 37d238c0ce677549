/*
 * Puts ProfileFragment into the single-fragment layout once, and forwards to it the results of the
 * photo pickers that are started on the activity.
 */
package com.allavia.ui;

import android.content.Intent;
import android.os.Bundle;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.fragment.ProfileFragment;

/**
* Hosts ProfileFragment for completing a sign-up (modes 0, 1 and 3). The intent extras become the
* fragment's arguments.
*/
public class ProfileActivity extends AllaviaSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_fragment);

		// On a recreation the fragment manager restores the fragment by itself, so adding it here
		// again would put a second copy in the frame.
		if (savedInstanceState == null) {
			ProfileFragment fragment = new ProfileFragment();
			fragment.setArguments(getIntent().getExtras());
			// This tag must match the lookup in onActivityResult, or forwarded results never reach
			// the fragment.
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragmentFrame, fragment, "ProfileFragment")
				.commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SelectPhotoDialog starts the camera (23051) and the gallery (23052) from the activity,
		// so their results are passed on to the fragment here.
		if (requestCode == 23051 || requestCode == 23052) {
			ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("ProfileFragment");
			if (fragment != null) {
				// If no fragment is found, the result is dropped.
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
