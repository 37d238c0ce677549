/*
 * Collects an email address, username and password, checks them on the device, then asks the
 * server whether the account can be created before passing the details on to the profile screen.
 * The password field's Done or Enter key and the sign-up button both run handleSignUp.
 * handleSignUp validates the fields in order and stops at the first bad one. When all pass, it
 * disables the controls, shows a modal progress dialog and, 100 ms later on a timer, calls
 * checkUser. Each of checkUser's listeners calls hideProgress, then marks a field, shows an alert,
 * or opens ProfileActivity and finishes.
 */
package com.allavia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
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
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.Util;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailSignupActivity extends
		AllaviaSherlockFragmentActivity {

	private static final String TAG = EmailSignupActivity.class.getName();

	ProgressDialog mProgressDialog;
	ViewHolder mViewHolder = new ViewHolder();
	
	// Screen to return to once the profile has been created
	private String returnScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The indeterminate progress feature has to be requested before setContentView, or the
		// window rejects it; enableProgress later turns this action-bar spinner on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar();

		setContentView(R.layout.activity_email_signup);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			returnScreen = b.getString("returnScreen");
		}
		// Falls back to an empty string, so the later putString for the profile screen never
		// carries null, whether the extras are missing or just lack the key.
		if (returnScreen == null)
		{
			returnScreen = ""; 	
		}

		// View layout mapping
		mViewHolder.mUserName = (EditText) findViewById(R.id.edt_username);
		mViewHolder.mEmail = (EditText) findViewById(R.id.edt_email); 
		mViewHolder.mPassword = (EditText) findViewById(R.id.edt_password);
		mViewHolder.mSignUpBtn = (Button) findViewById(R.id.btn_signup);
		mViewHolder.mLegalTextView = (TextView) findViewById(R.id.txt_legal);
		
		// Hook up events
		if (mViewHolder.mLegalTextView != null) {
			mViewHolder.mLegalTextView.setText(Html.fromHtml(getString(R.string.legal_disclaimer)));
			mViewHolder.mLegalTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// Done from the soft keyboard, or a hardware Enter key-down, submits the form; returning
		// true consumes the event, while any other action returns false so the editor's default
		// handling still runs.
		mViewHolder.mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) 
					{
						boolean handled = false;
						//Keyboard key was pressed
						if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == event.ACTION_DOWN) && (event.getKeyCode() == event.KEYCODE_ENTER)))
						{
							handleSignUp(); 
							handled = true;
						}
				return handled;
			}
		});

		mViewHolder.mSignUpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				handleSignUp();

			}
		});

		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Hide home icon
		menu.findItem(com.allavia.R.id.menu_home).setVisible(false);

		return true;
	}

	/**
	 * Holds the form's views, looked up once in onCreate so the handlers don't repeat
	 * findViewById.
	 */
	private class ViewHolder {
		private EditText mEmail;
		private EditText mPassword;
		private EditText mUserName;
		private Button mSignUpBtn;
		private TextView mLegalTextView;
	}

	/**
	 * Passing true disables the button and legal text and shows the spinner; false reverses both,
	 * so each true call needs a later false call through hideProgress.
	 */
	private void enableProgress(boolean visible) {
		mViewHolder.mSignUpBtn.setEnabled(!visible);
		mViewHolder.mLegalTextView.setEnabled(!visible);
		setSupportProgressBarIndeterminateVisibility(visible);
	}

	/**
	 * Dismisses the modal dialog and re-enables the form; if no dialog has been created,
	 * mProgressDialog is null and the resulting exception is swallowed, so the form is re-enabled
	 * either way.
	 */
	private void hideProgress() {
		
		try 
		{
			this.mProgressDialog.dismiss();
		} catch (Exception ex) {
			// Exception can be ignored, at this moment it means there is no dialog showing
			// it may occur since we have Threads for the progress dialog
		}
		
		enableProgress(false);
	}

	
	/**
	 * Checks the email, then the username, then the password, each only when the previous one
	 * passed, so at most one field shows an error per attempt; errors from the last attempt are
	 * cleared first. Example: with a valid email and username "ab" (length 2, below 3) it stops at
	 * the username and never reads the password; with username "abc" and password "abcd" (length
	 * 4, below 5) it fails on the password.
	 */
	private void handleSignUp()
	{
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mEmail);
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mUserName);
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mPassword);

		final String email = mViewHolder.mEmail.getText().toString();
		
		if (TextUtils.isEmpty(email)) 
		{
			Util.KeyboardHelper.setEditTextError(this, mViewHolder.mEmail,getString(R.string.dlg_email_missing_body));
		} 
		else if (!Util.TextHelper.isValidEmail(email)) 
		{
			Util.KeyboardHelper.setEditTextError(this, mViewHolder.mEmail,
					getString(R.string.dlg_email_invalid_body));
		} 
		else 
		{
			final String username = mViewHolder.mUserName.getText().toString();

			if (TextUtils.isEmpty(username)) 
			{
				Util.KeyboardHelper.setEditTextError(this, mViewHolder.mUserName,
						getString(R.string.dlg_username_required_body));
			} 
			else if (username.length() < 3) 
			{
				Util.KeyboardHelper.setEditTextError(this, mViewHolder.mUserName,
						getString(R.string.dlg_username_short_body));
			} 
			else 
			{
				final String password = mViewHolder.mPassword.getText()
						.toString();

				if (TextUtils.isEmpty(password)) 
				{
					Util.KeyboardHelper.setEditTextError(this,
							mViewHolder.mPassword,
							getString(R.string.dlg_password_missing_title));
				} 
				else if (password.length() < 5) 
				{
					Util.KeyboardHelper.setEditTextError(this,
							mViewHolder.mPassword,
							getString(R.string.dlg_password_short));
				} 
				else 
				{
					Util.KeyboardHelper.hideKeyboard(this);
					enableProgress(true);
					// Indeterminate and not cancelable, so the user can't dismiss it while the
					// request runs; only hideProgress closes it.
					mProgressDialog = ProgressDialog.show(this,
							this.getString(R.string.app_name),
							this.getString(R.string.dlg_signing_up_body), true,
							false);

					// Short delay so the progress dialog can show before the request starts
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {

							checkUser(username, email, password);
						}
					}, 100);
				}
			}
		}
	}

	/**
	 * Sends the username and email for the server's check; the password is not part of this call
	 * and is only forwarded to the profile screen on success.
	 */
	private void checkUser(final String username, final String email,
			final String password) 
	{
		Endpoints.checkUser(username, email,
			        new Response.Listener<JSONObject>() {
			            @Override
			            public void onResponse(JSONObject response) {
			            	
			            	try 
			            	{
			            		hideProgress();
			            					            		
			            		// A server error, or a reply without status, is routed by its type
			            		// field: email or username (any letter case) puts the message on
			            		// that field; any other type, or no type, becomes an alert titled
			            		// with the sign-up string.
			            		if (Rest.hasServerError(response) || !response.has("status"))
			            		{
			            			if(response.has("type"))
			            			{
			            				String type = response.getString("type");
			            				
			            				if (type.equalsIgnoreCase("email"))
			            				{
			            					Util.KeyboardHelper.setEditTextError(EmailSignupActivity.this,
			            							mViewHolder.mEmail,Rest.getErrorMessageOrDefault(response));
			            				}
			            				else if (type.equalsIgnoreCase("username"))
			            				{
			            					Util.KeyboardHelper.setEditTextError(EmailSignupActivity.this,
				            							mViewHolder.mUserName,Rest.getErrorMessageOrDefault(response));
			            				}
			            				else 
			            				{
			            					Util.ActivityHelper.showAlert(EmailSignupActivity.this,getString(R.string.login_sign_up),Rest.getErrorMessageOrDefault(response));
			            				}
			            			} 
			            			else 
			            			{
			            				Util.ActivityHelper.showAlert(EmailSignupActivity.this,getString(R.string.login_sign_up),Rest.getErrorMessageOrDefault(response));
			            			}
			            			
			            		} 
			            		else 
			            		{
			            			// Only a status of success, in any letter case, goes ahead;
			            			// any other status shows the server's message or a default.
			            			if (response.getString("status").equalsIgnoreCase("success")) 
			            			{
			            				// Mode 0, the entered credentials and returnScreen go to
			            				// ProfileActivity, which is started through
			            				// startActivityAndClearStack. RESULT_OK is set before
			            				// finish so a caller waiting for a result sees success.
			            				Bundle b = new Bundle();

										b.putInt("mode",0);
										b.putString("username",username);
										b.putString("email",email);
										b.putString("password",password);
										b.putString("returnScreen",returnScreen);
										Util.ActivityHelper.startActivityAndClearStack(EmailSignupActivity.this,ProfileActivity.class,b);
			            				
										EmailSignupActivity.this.setResult(Activity.RESULT_OK);										
										EmailSignupActivity.this.finish();
			            				
			            			} 
			            			else 
			            			{
			            				Util.ActivityHelper.showAlert(EmailSignupActivity.this,getString(R.string.login_sign_up),Rest.getErrorMessageOrDefault(response));
			            			}
			            		}
			            	} 
			            	catch (JSONException e) 
			            	{
			            		// A reply that can't be read ends here with a generic alert; the
			            		// progress was already hidden at the top of the try, so the form
			            		// stays usable.
			            		Util.ActivityHelper.showAlert(EmailSignupActivity.this,getString(R.string.login_sign_up),getString(R.string.generic_problem));
			            		e.printStackTrace();
							}
			            	
			            }
			        },
			        new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			                // A network or HTTP failure shows Volley's message as a toast and
			                // re-enables the form so the user can try again.
			                VolleyLog.e("Error: ", error.getMessage());
			                Toast.makeText(EmailSignupActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			                EmailSignupActivity.this.hideProgress();
			            }
			        }
			    );
	}
}
