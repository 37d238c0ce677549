/*
 * Drives a settings screen with two toggles that turn sharing to Facebook and Twitter on or off,
 * and saves their state in AllaviaSession when the fragment pauses. Checking a toggle for an
 * account that is not logged in unchecks it again and starts a login instead. For Twitter, a
 * dialog opens TwitterRequestTokenActivity, and performActionAfterLogin tells onResume to switch
 * sharing on once the user returns authenticated. For Facebook, fbCallBack opens a session whose
 * status callback, FBSessionCallBack, fetches the user, uploads the data and reports back through
 * fbCallBack.
 */
package com.allavia.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.FBCallback;
import com.allavia.twitter.TwitterRequestTokenActivity;
import com.allavia.twitter.TwitterSessionStore;
import com.allavia.util.Util;

import java.util.Arrays;
import java.util.List;

public class SharingSettings extends AllaviaSherlockFragment {

	private ToggleButton shareOnFB, shareOnTwitter;
	/**
	 * Cached login states that the toggle listeners read to decide whether checking a switch needs
	 * a login first; onCreateView and onResume refresh them.
	 */
	private boolean twitterConfigured, fbConfigured;

	// facebook variables
	private boolean didAddCallback, didFBRetry;
	/**
	 * Created only once a Facebook session opens, so it can still be null when hideProgress runs.
	 */
	ProgressDialog mProgressDialog;

	// action to perform when the user comes back from a login screen
	private String performActionAfterLogin = "";

	/**
	 * Receives the login request and the upload outcome; each result path dismisses the progress
	 * dialog first.
	 */
	private FBCallback fbCallBack = new FBCallback() {

		@Override
		public void startFBLogin() {
			List<String> permissions = Arrays.asList("email, user_location, basic_info");
			// Marks that FBSessionCallBack was registered, so onDestroy knows to remove it from
			// the active session.
			Util.FacebookHelper.openActiveSession(getActivity(), true, FBSessionCallBack, permissions, didFBRetry, this);
			didAddCallback = true;
		}

		@Override
		public void didUploadFBData() {
			hideProgress();

			shareOnFB.setChecked(true);
		}

		@Override
		public void didFailToUploadFBData(String errorMessage) {
			hideProgress();

			Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), errorMessage);
		}

		@Override
		public void didGotErrorForUpload(VolleyError error) {
			hideProgress();

			Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_sharing_settings, container, container == null);

		twitterConfigured = TwitterSessionStore.isAuthentic(getActivity());
		fbConfigured = Util.FacebookHelper.isFBConfigured(null);

		shareOnFB = (ToggleButton) layout.findViewById(R.id.fbButton);
		shareOnTwitter = (ToggleButton) layout.findViewById(R.id.twitterBtn);

		if (shareOnFB != null) {
			shareOnFB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Example: checking Facebook while it is not configured sets the toggle back
					// to false, which fires this listener again with isChecked false, takes the
					// else branch and moves the text to the left.
					if (isChecked && !fbConfigured) {
						shareOnFB.setChecked(false);
						Util.FacebookHelper.promptForFBAuth(getActivity(), fbCallBack);
					} else {
						setGravity(shareOnFB);
					}
				}
			});
		}

		if (shareOnTwitter != null) {

			shareOnTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked && !twitterConfigured) {
						shareOnTwitter.setChecked(false);
						configTwitter();
					} else {
						setGravity(shareOnTwitter);
					}
				}
			});

		}

		// Saved preferences are restored only for configured accounts; otherwise the toggle keeps
		// its layout default.
		if (fbConfigured)
			shareOnFB.setChecked(AllaviaSession.getFBShare(getActivity()));

		if (twitterConfigured)
			shareOnTwitter.setChecked(AllaviaSession.getTwitterShare(getActivity()));

		TextView fbText = (TextView) layout.findViewById(R.id.shareFB);
		if (fbText != null) {
			fbText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the label flips the toggle, so it runs through the same listener and
					// login check as a direct tap.
					shareOnFB.setChecked(!shareOnFB.isChecked());
				}
			});
		}

		TextView twitterText = (TextView) layout.findViewById(R.id.shareTwitter);
		if (twitterText != null) {
			twitterText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareOnTwitter.setChecked(!shareOnTwitter.isChecked());
				}
			});
		}

		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving on every pause keeps the stored choice current whenever the user leaves the
		// screen.
		AllaviaSession.setFBShare(getActivity(), shareOnFB.isChecked());
		AllaviaSession.setTwitterShare(getActivity(), shareOnTwitter.isChecked());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The user may have logged in on another screen while paused, so the flags are read again
		// before the pending action runs.
		twitterConfigured = TwitterSessionStore.isAuthentic(getActivity());
		fbConfigured = Util.FacebookHelper.isFBConfigured(null);

		//If the user went to configure twitter, turn sharing on once
		//twitter is authenticated
		if (performActionAfterLogin.startsWith("shareOnTwitter")) {
			// After a Twitter setup, sharing is switched on only if authentication actually
			// succeeded. The field is cleared in either case, so the action runs on a single
			// resume.
			if (
					(performActionAfterLogin.equals("shareOnTwitterConfig") && TwitterSessionStore.isAuthentic(getActivity()))
					|| performActionAfterLogin.equals("shareOnTwitter")
				)
				shareOnTwitter.setChecked(true);

			performActionAfterLogin = "";
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The callback is removed only if startFBLogin added it; any failure, such as having no
		// active session, is only logged.
		if (didAddCallback) {
			// remove callback for facebook
			try {
				Session.getActiveSession().removeCallback(FBSessionCallBack);
			} catch (Exception e) {
				Log.d("FB ERROR", e.toString());
			}

		}
	}

	/**
	 * The text gravity follows the checked state: right when on, left when off.
	 */
	private void setGravity(ToggleButton btn) {
		if (btn.isChecked()) {
			btn.setGravity(Gravity.RIGHT);
		} else {
			btn.setGravity(Gravity.LEFT);
		}
	}

	private void configTwitter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.twitter_not_config)
		.setMessage(R.string.twitter_config_ask)
		.setCancelable(false)
		.setPositiveButton(R.string.generic_config_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// starts activity and request token do the rest
				Util.ActivityHelper.startActivity(getActivity(), TwitterRequestTokenActivity.class);

				// Read by onResume when the user returns from the Twitter activity.
				performActionAfterLogin = "shareOnTwitterConfig";
			}
		})
		.setNegativeButton(R.string.generic_not_now, null).show();
	}

	private void hideProgress() {
		// Any exception from dismiss, including a null dialog, is ignored so the callbacks can
		// call this unconditionally.
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {

		}
	}

	private Session.StatusCallback FBSessionCallBack = new Session.StatusCallback() {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			// Only an opened session triggers work; other state changes passed to this callback
			// are ignored.
			if (session.isOpened()) {
				mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.facebook_progress), true, false);

				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							Util.FacebookHelper.uploadFBData(user, session, getActivity().getApplicationContext(), fbCallBack);
						} else {
							hideProgress();
							session.closeAndClearTokenInformation();

							// When no user comes back, the token is cleared and login is retried
							// once; a second failure shows a toast instead.
							if (!didFBRetry) {
								didFBRetry = true;
								fbCallBack.startFBLogin();
							} else {
								Toast.makeText(getActivity(), getString(R.string.dlg_facebook_login_failed_title), Toast.LENGTH_LONG).show();
							}
						}
					}
				});

				request.executeAsync();
			}
		}
	};
}
