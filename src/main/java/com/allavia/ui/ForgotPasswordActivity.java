/*
 * Asks the server to send a password-reset message to an email address, which can be prefilled
 * from the ACTIVITY_EXTRA_EMAIL extra. The Go key, a hardware Enter or the submit button runs
 * recoverPassword. recoverPassword validates the address, shows a modal progress dialog and calls
 * Endpoints.requestPasswordReset. Each readable server reply hides the progress and goes through
 * showAlertAndFinish; a network failure instead shows a toast and leaves the form open for another
 * try.
 */
package com.allavia.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends
		AllaviaSherlockFragmentActivity 
{
	public static final String ACTIVITY_EXTRA_EMAIL = "activity_extra_email";	

	private static final String TAG = ForgotPasswordActivity.class.getName();

	ProgressDialog mProgressDialog;
	ViewHolder mViewHolder = new ViewHolder();
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		// Must come before setContentView; enableProgress turns this action-bar spinner on and
		// off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar();

		setContentView(R.layout.activity_forgot_password);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// View layout mapping
		mViewHolder.mEmail = (EditText) findViewById(R.id.edt_email_user_name);		
		mViewHolder.mSubmitBtn = (Button) findViewById(R.id.btn_submit);		
		
		// Retrieve intent arguments (if any)
		String existingEmail = getIntent().getStringExtra(ACTIVITY_EXTRA_EMAIL);
		
		// The field is only prefilled when the caller passed an address.
		Util.TextViewHelper.setTextIfnotNull(mViewHolder.mEmail, existingEmail);
		
		// Hook up events
		mViewHolder.mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) 
			{
				boolean handled = false;
				//Keyboard key was pressed
				if ((actionId == EditorInfo.IME_ACTION_GO) || ((event != null) && (event.getAction() == event.ACTION_DOWN) && (event.getKeyCode() == event.KEYCODE_ENTER)))
				{		
					recoverPassword(); 
					handled = true;
				}
				return handled;
			}
		});
				
		mViewHolder.mSubmitBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{	
				recoverPassword();				
			}
		});		
		
	}
	
	private class ViewHolder 
	{
		private EditText mEmail;	
		private Button mSubmitBtn;		
	}

	/**
	 * True disables submit and shows the spinner; false undoes both.
	 */
	private void enableProgress(boolean visible) 
	{
		mViewHolder.mSubmitBtn.setEnabled(!visible);		
		setSupportProgressBarIndeterminateVisibility(visible);
	}

	/**
	 * If no dialog was ever shown, the exception from the null dialog is ignored, so the form is
	 * re-enabled either way.
	 */
	private void hideProgress() 
	{		
		try 
		{
			this.mProgressDialog.dismiss();
		} 
		catch (Exception ex) 
		{
			// Exception can be ignored, at this moment it means there is no dialog showing
			// it may occur since we have Threads for the progress dialog
		}
		
		enableProgress(false);
	}

	private void recoverPassword()
	{
		final String email = mViewHolder.mEmail.getText().toString();
		
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mEmail);
		

		// An empty field and an invalid address get different errors; only a value that passes
		// both checks is sent.
		if (TextUtils.isEmpty(email)) 
		{
			Util.KeyboardHelper.setEditTextError(this, mViewHolder.mEmail, getString(R.string.dlg_email_or_username_missing_body));
		} 
		else if (!Util.TextHelper.isValidEmail(email)) 
		{ 
			Util.KeyboardHelper.setEditTextError(this, mViewHolder.mEmail, getString(R.string.dlg_email_invalid_body));
		} 
		else 
		{				
			Util.KeyboardHelper.hideKeyboard(this);	
			
			enableProgress(true);	
			// A non-cancelable indeterminate dialog, closed by hideProgress in both listeners.
			mProgressDialog = ProgressDialog.show(this,	this.getString(R.string.app_name), getString(R.string.generic_performing_req),true,false);	

			Endpoints.requestPasswordReset(email,
		        new Response.Listener<JSONObject>() 
		        {
		            @Override
		            public void onResponse(JSONObject response) 
		            {
		            	try 
		            	{
		            		hideProgress();
		            						            		
		            		// A server error, or a reply without status, ends in
		            		// showAlertAndFinish with the server's message or a default.
		            		if (Rest.hasServerError(response) || !response.has("status"))
		            		{
		            			Util.ActivityHelper.showAlertAndFinish(ForgotPasswordActivity.this, getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
		            		} 
		            		else 
		            		{
		            			if (response.getString("status").equalsIgnoreCase("success")) 
		            			{
		            				String body = getString(R.string.dlg_password_sent_body);
		            				// String.format puts the submitted address into the body's
		            				// placeholder, if the body has one.
		            				body = String.format(body, email);
		            				
		            				Util.ActivityHelper.showAlertAndFinish(ForgotPasswordActivity.this, getString(R.string.app_name), body);		            				
		            			} 
		            			else 
		            			{
		            				Util.ActivityHelper.showAlertAndFinish(ForgotPasswordActivity.this, getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));		            				
		            			}
		            		}
		            	} 
		            	catch (JSONException e) 
		            	{
		            		// A reply that can't be read shows a generic alert without the
		            		// finishing variant; the progress was already hidden, so the form
		            		// stays usable.
		            		Util.ActivityHelper.showAlert(ForgotPasswordActivity.this, getString(R.string.generic_error), getString(R.string.generic_problem));		            		
		            		e.printStackTrace();
						}
		            	
		            }
		        },
		        new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		                VolleyLog.e("Error: ", error.getMessage());
		                // On a network failure, Volley's message is shown as a toast and the form
		                // is re-enabled for another try.
		                Toast.makeText(ForgotPasswordActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
		                ForgotPasswordActivity.this.hideProgress();
		            }
		        }
		    );
		}
	}
}
