/*
 * Dialog for posting text with an image to Facebook or Twitter. Its arguments choose the network,
 * where EXTRA_SHARE_TYPE true means Facebook, and the image id. Post validates the text and sends
 * the request through Endpoints with this dialog as both the success and error listener, showing a
 * progress dialog meanwhile. Both callbacks close the progress dialog. A success status records
 * one share in MetricsManager and dismisses; other outcomes show an alert or toast and leave the
 * dialog open for another try.
 */
package com.allavia.dialog;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allavia.MetricsManager;
import com.allavia.R;
import com.allavia.auth.AllaviaSession;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialog extends AllaviaDialog implements Response.Listener<JSONObject>, Response.ErrorListener  {
	
	public static final String EXTRA_SHARE_TYPE = "type";
	public static final String EXTRA_IMAGE_ID = "imageID";
	
	private static final String TAG = ShareDialog.class.getName();
	/**
	 * Created in postSocial and closed by hideProgress from either Volley callback.
	 */
	ProgressDialog mProgressDialog;
	
	/**
	 * Overwritten from the arguments in onCreateView; a missing key reads as false, which selects
	 * Twitter.
	 */
	private boolean isFacebook = false; 
	private String imageID;

	/**Instantiates a new ShareDialog Dialog Fragment. */
	public static ShareDialog newInstance() {
		ShareDialog fragment = new ShareDialog();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AllaviaDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.dialog_social, container, false);

		Button buttonPost = (Button)layout.findViewById(R.id.btn_post);
		Button buttonCancel = (Button)layout.findViewById(R.id.btn_cancel);

		if (buttonPost != null) {
			buttonPost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postSocial();					
				}
			});
		}

		if (buttonCancel != null) {
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();					
				}
			});
		}	

		// getArguments must not be null here, so the caller has to set arguments before showing.
		Bundle args = getArguments();
		isFacebook = args.getBoolean(EXTRA_SHARE_TYPE);
		imageID = args.getString(EXTRA_IMAGE_ID);
		
		// The layout's button serves Facebook as is; Twitter gets the tweet label and a blue
		// background.
		if(!isFacebook && buttonPost != null) {
			buttonPost.setText(R.string.generic_tweet);
			buttonPost.setBackgroundColor(Color.rgb(0, 179, 242));//#00b3f2
		}
		
		EditText postTextField = (EditText)layout.findViewById(R.id.edt_post);
		if(postTextField != null) {
			postTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						// Once the text field gains focus, this asks the window to keep the soft
						// keyboard shown.
						getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
		}
		
		return layout;
	}
	
	/**
	 * Exceptions are swallowed, so calling this with no progress dialog shown (a null field) does
	 * nothing.
	 */
	private void hideProgress(){
        try{
            mProgressDialog.dismiss();
        } catch(Exception ex){}        
    }
	
	private void postSocial(){
		// Looks the field up again through getView, so this works only after onCreateView has
		// built the layout.
		EditText postTextField = (EditText)getView().findViewById(R.id.edt_post);
		if(postTextField!=null){
			Util.KeyboardHelper.hideKeyboard(getActivity());
			String postText = postTextField.getText().toString();
			// The keyboard is already hidden at this point; empty text shows an alert and sends
			// nothing.
			if(postText.length()==0) {
				Util.ActivityHelper.showAlert(getActivity(), getString(R.string.social_err_title), getString(R.string.social_err_msg));
			}else {		
				if(isFacebook) {
					// The progress dialog is indeterminate and cannot be cancelled; the Facebook
					// request also carries the current user's Facebook id from AllaviaSession.
					mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.dlg_fb_share_body), null, true, false);
					Endpoints.ShareOnFB(postText, imageID, AllaviaSession.getCurUserFBId(getActivity()), this, this);
				}else {
					mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.dlg_tweeting_body), null, true, false);
					Endpoints.ShareOnTwitter(postText, imageID, this, this);
				}
			}
		}
	}


	@Override
	public void onErrorResponse(VolleyError error) {
		hideProgress();
		// After a network error the dialog stays open with its text, so the user can post again.
		Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_problem), error.getLocalizedMessage());
		
	}

	@Override
	public void onResponse(JSONObject response) {
		hideProgress();
		try {
		    // make sure we received a valid response; an "error" status goes on to its message
		    if (response.has("status")) {
		        String statusString = response.getString("status");
		        // Success needs both no server error from Rest.hasServerError and a status equal
		        // to "success", ignoring case; each success counts one share for the chosen
		        // network.
		        if (!Rest.hasServerError(response) && statusString.equalsIgnoreCase("success")) {
		        	if(isFacebook) {
		        		MetricsManager.getInstance(getActivity()).registerShare(MetricsManager.SocialType.FB, 1);
		        	}else {
		        		MetricsManager.getInstance(getActivity()).registerShare(MetricsManager.SocialType.TWITTER, 1);
		        	}
		        	dismiss();
		        }else{
		        	// status is not success, try to get an error message
		        	String message = Rest.getErrorMessage(response);
		        	// An empty message gives a short toast instead of an alert with no text.
		        	if (message.length() > 0) {
		        		Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_problem), message);
		        	}else{
		        		Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
		        	}
		        }
		    } else {
		        // With no status field, Rest.getErrorMessageOrDefault supplies the alert text.
		        Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_problem), Rest.getErrorMessageOrDefault(response));
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		    Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
		}
		
	}
	
}
