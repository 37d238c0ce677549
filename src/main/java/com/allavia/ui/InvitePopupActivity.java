/*
 * Shows a contest invite popup filled from a JSON object passed as a string in the "contest"
 * extra: title, subtitle, image and the labels of the Facebook, SMS and email buttons, with any
 * button whose label is absent hidden. Each invite button first calls checkLogin. Without a valid
 * session it opens LoginActivity and the popup stays; otherwise the popup closes with the
 * slide-out animation and opens the matching invite screen. Cancel, a missing intent or
 * unparseable JSON closes the popup, the last two with an error toast.
 */
package com.allavia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.fragment.InviteEmailSMS;
import com.allavia.rest.VolleySingleton;
import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitePopupActivity extends AllaviaSherlockFragmentActivity {

	ViewHolder mViewHolder = new ViewHolder();

	/**
	 * Volley image loader that the NetworkImageView uses to fetch the contest image.
	 */
	private ImageLoader mImageLoader;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        // Slide-in animation on opening; each close path pairs finish with the rate_out animation.
        overridePendingTransition(R.anim.rate_in, 0);
       
        mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
        mViewHolder.mImage = (NetworkImageView) findViewById(R.id.popup_image);
        mViewHolder.mTitle = (TextView) findViewById(R.id.popup_title);
        mViewHolder.mSubTitle = (TextView) findViewById(R.id.popup_subtitle);
        mViewHolder.mFBButton = (Button) findViewById(R.id.btn_invite_fb);
        mViewHolder.mSmsButton = (Button) findViewById(R.id.btn_invite_sms);
        mViewHolder.mEmailButton = (Button) findViewById(R.id.btn_invite_email);
        mViewHolder.mCancelButton = (Button) findViewById(R.id.btn_cancel);
        
        mViewHolder.mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				overridePendingTransition(0, R.anim.rate_out);
				finish();		
			}
		});
        
        mViewHolder.mFBButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkLogin()) {
					overridePendingTransition(0, R.anim.rate_out);
					finish();	
					Bundle b = new Bundle();
					// The "invite" flag reaches InviteFBFriendsActivity, which hands its extras to
					// the FacebookFriends fragment as arguments.
					b.putBoolean("invite", true);
					Util.ActivityHelper.startActivity(InvitePopupActivity.this, InviteFBFriendsActivity.class, b);
				}
			}
		});

        mViewHolder.mSmsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkLogin()) {
					overridePendingTransition(0, R.anim.rate_out);
					finish();	
					Bundle b = new Bundle();
					// invite type: SMS
					b.putInt("type", InviteEmailSMS.TYPE_TEXT);
					b.putBoolean("share", false);
					Util.ActivityHelper.startActivityOrBringToFront(InvitePopupActivity.this, InviteEmailSMSActivity.class, b);
				}
			}
		});

        mViewHolder.mEmailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkLogin()) {
					overridePendingTransition(0, R.anim.rate_out);
					finish();	
					Bundle b = new Bundle();
					// invite type: email
					b.putInt("type", InviteEmailSMS.TYPE_EMAIL);
					b.putBoolean("share", false);
					Util.ActivityHelper.startActivityOrBringToFront(InvitePopupActivity.this, InviteEmailSMSActivity.class, b);
				}
			}
		});
        
        Intent i = getIntent();
        if(i != null) {
        	Bundle extras = i.getExtras();
        	JSONObject data;
			try {
				// Every key is optional: text fields and the image stay as laid out when missing,
				// while a missing button label hides that button. For example, JSON with only
				// top_text and email_button shows the title and the email button alone.
				data = new JSONObject(extras.getString("contest"));
				if(data.has("top_text"))
					mViewHolder.mTitle.setText(data.getString("top_text"));
				if(data.has("bottom_text"))
					mViewHolder.mSubTitle.setText(data.getString("bottom_text"));
	            if(data.has("image"))
	            	mViewHolder.mImage.setImageUrl(data.getString("image"), mImageLoader);
				if(data.has("facebook_button"))
					mViewHolder.mFBButton.setText(data.getString("facebook_button"));
				else 
					mViewHolder.mFBButton.setVisibility(View.GONE);
				if(data.has("sms_button"))
					mViewHolder.mSmsButton.setText(data.getString("sms_button"));
				else
					mViewHolder.mSmsButton.setVisibility(View.GONE);
				if(data.has("email_button"))
					mViewHolder.mEmailButton.setText(data.getString("email_button"));
				else
					mViewHolder.mEmailButton.setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON closes the popup with an error toast instead of showing empty
				// content.
				finishWithError();
			}
        } else {
        	finishWithError();
        }
        
	}
    
    private void finishWithError() {
    	Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
    	overridePendingTransition(0, R.anim.rate_out);
        finish();
    }

	/**
	 * Returns false after starting LoginActivity when AllaviaSession.isValid fails, so the popup
	 * stays open and the user can tap again once logged in.
	 */
	private boolean checkLogin() {
		boolean loggedIn = true;
		//if user not logged in 
		if(!AllaviaSession.isValid(this)) {
			Util.ActivityHelper.startActivity(this, LoginActivity.class);
			loggedIn = false;
		}
		return loggedIn;
	}
	
	private class ViewHolder {
		private NetworkImageView mImage;
		private TextView mTitle;
		private TextView mSubTitle;
		private Button mFBButton;
		private Button mSmsButton;
		private Button mEmailButton;
		private Button mCancelButton;
	}

}
