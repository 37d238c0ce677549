/*
 * Signs a user in with an email or username and a password. Both the login button and the
 * keyboard's done or enter action go through handleLogin. That method checks the fields, shows a
 * blocking progress dialog, hashes the password and calls the login endpoint. A success response
 * stores the user's id, hashed password, email, name and image address in the session and finishes
 * with RESULT_OK. Any other outcome hides the progress and shows an alert or toast while the
 * screen stays open.
 */
package com.allavia.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity shows the email login view.
 * 
 */
public class EmailLoginActivity extends AllaviaSherlockFragmentActivity {

	/**
	 * Created each time a login starts and dismissed by hideProgress.
	 */
	ProgressDialog mProgressDialog;
	private static final String TAG = EmailLoginActivity.class.getName();

	/**
	 * Holds the four views found in onCreate, so the listeners and handleLogin share one set of
	 * references.
	 */
	ViewHolder mViewHolder = new ViewHolder();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Must be requested before setContentView; enableProgress depends on it for the title-bar
		// spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		getSupportActionBar();

		setContentView(R.layout.activity_email_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mViewHolder.mEmailUserName = (EditText) findViewById(R.id.edt_email_user_name);
		mViewHolder.mPassword = (EditText) findViewById(R.id.edt_password);
		mViewHolder.mForgotBtn = (Button) findViewById(R.id.btn_forgot);
		mViewHolder.mLoginBtn = (Button) findViewById(R.id.btn_login);
		mViewHolder.mForgotBtn
		.setText(Html.fromHtml(getString(R.string.forgot_password)));

		String emailHint = getString(R.string.email_login_email_or) + " "
				+ getString(R.string.email_login_username);

		mViewHolder.mEmailUserName.setHint(emailHint);

		mViewHolder.mPassword
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Accepts the soft keyboard's done action or a hardware enter key-down; the key-up
				// event returns false, so one press starts only one login.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| ((event != null)
						&& (event.getAction() == KeyEvent.ACTION_DOWN) && (event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					handleLogin();
					return true;
				} else {
					return false;
				}
			}
		});

		mViewHolder.mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleLogin();
			}
		});

		mViewHolder.mForgotBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setComponent(new ComponentName(EmailLoginActivity.this,
						ForgotPasswordActivity.class));
				try {
					String email = mViewHolder.mEmailUserName.getText()
							.toString();

					// Prefills the reset screen with whatever was typed in the first field, which
					// may be a username rather than an email.
					i.putExtra("activity_extra_email",
							email);
					startActivity(i);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Hides the home item in the menu built by the superclass call.
		menu.findItem(R.id.menu_home).setVisible(false);
		return true;
	}

	/**
	 * Disables both buttons while a request runs, so no second login or reset screen can start
	 * during it.
	 */
	private void enableProgress(boolean enable) {
		mViewHolder.mLoginBtn.setEnabled(!enable);
		mViewHolder.mForgotBtn.setEnabled(!enable);
		setSupportProgressBarIndeterminateVisibility(enable);
	}

	private void hideProgress() {
		// Any failure to dismiss is ignored, so the buttons are always re-enabled below.
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
		}

		enableProgress(false);
	}

	private void handleLogin() {
		String email = mViewHolder.mEmailUserName.getText().toString();
		// Old error markers are cleared first, so only the result of this check is shown.
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mEmailUserName);
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mPassword);

		// The identifier is checked before the password, and only the first missing field gets an
		// error.
		if (TextUtils.isEmpty(email)) {
			Util.KeyboardHelper.setEditTextError(EmailLoginActivity.this,
					mViewHolder.mEmailUserName,
					getString(R.string.dlg_email_or_username_missing_body));
		} else {
			String password = mViewHolder.mPassword.getText().toString();
			if (TextUtils.isEmpty(password)) {

				Util.KeyboardHelper.setEditTextError(EmailLoginActivity.this,
						mViewHolder.mPassword,
						getString(R.string.dlg_password_missing_title));
			} else {
				Util.KeyboardHelper.hideKeyboard(EmailLoginActivity.this);
				enableProgress(true);
				// Not cancelable (the last argument is false), so the user waits for the response
				// or error callback.
				mProgressDialog = ProgressDialog.show(this,
						getString(R.string.app_name),
						getString(R.string.dlg_logging_in), true, false);

				// Only the SHA-1 hash is sent, and the same hash is later stored in the session.
				String sha1Password = Util.EncryptionHelper.sha1Hash(password);

				Endpoints.loginWithEmail(email, sha1Password,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									// Progress is hidden before the response is inspected, so
									// every branch, including the JSON catch, leaves the buttons
									// usable.
									hideProgress();
									if (!Rest.hasServerError(response)
											&& response.has("status")) {
										// Success is recognised only by this exact status text,
										// ignoring case; any other status shows the server's error
										// message.
										if (response.getString("status")
												.equalsIgnoreCase(
														"login success")) {
											String userId = response
													.getString("user_id");
											String username = response
													.getString("user_name");
											// The image address is optional and defaults to an
											// empty string.
											String userProfileImage = "";
											if (response
													.has("user_image_url")) {
												userProfileImage = response
														.getString("user_image_url");
											}

											// Passes the identifier as typed and the same hash
											// that was sent to the server.
											didLoginWithEmail(email,
													username,
													userProfileImage,
													userId, sha1Password);
										} else {
											Util.ActivityHelper
											.showAlert(
													EmailLoginActivity.this,
													getString(R.string.generic_error),
													Rest.getErrorMessageOrDefault(response));
										}
									} else {
										Util.ActivityHelper
										.showAlert(
												EmailLoginActivity.this,
												getString(R.string.generic_error),
												Rest.getErrorMessageOrDefault(response));
									}

								} catch (JSONException e) {
									Util.ActivityHelper
									.showAlert(
											EmailLoginActivity.this,
											getString(R.string.generic_error),
											getString(R.string.generic_problem));
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								VolleyLog.e("Error: ", error.getMessage());
								Toast.makeText(EmailLoginActivity.this,
										error.getMessage(), Toast.LENGTH_LONG)
										.show();
								// Network failures show the error text as a toast and re-enable
								// the form for another attempt.
								hideProgress();
							}
						});
			}
		}
	}

	private void didLoginWithEmail(String userEmail, String userName,
			String userImageURL, String userId, String userSHA1Password) {
		// The session is opened with the id and hash before the profile fields are set, and an
		// analytics event is then tagged.
		AllaviaSession.open(this.getApplicationContext(), userId,
				userSHA1Password);
		AllaviaSession.setCurUserEmail(this.getApplicationContext(), userEmail);
		AllaviaSession.setCurUserName(this.getApplicationContext(), userName);
		AllaviaSession.setCurUserImageUrl(this.getApplicationContext(),
				userImageURL);
		localyticsSession.tagEvent("v2_Login_Email");
		// RESULT_OK tells the launching screen that login succeeded.
		setResult(RESULT_OK);
		finish();
	}

	private class ViewHolder {
		private EditText mEmailUserName;
		private EditText mPassword;
		private Button mForgotBtn;
		private Button mLoginBtn;
	}
}
