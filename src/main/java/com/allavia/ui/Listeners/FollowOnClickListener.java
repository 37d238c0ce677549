/*
 * Handles a tap on a follow toggle: without a valid session it opens the login screen and flips
 * the button back, otherwise it shows the new follow state at once and calls the follow or
 * unfollow endpoint for userId. The server's answer can only undo that change: a server error in
 * the response or a network error calls toggleState with the opposite value, which resets the
 * button and notifies the callback again.
 */
package com.allavia.ui.Listeners;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.FollowCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.ui.LoginActivity;
import com.allavia.util.Util;

import org.json.JSONObject;

public class FollowOnClickListener implements View.OnClickListener{

	private static final String TAG = FollowOnClickListener.class.getName();
	ToggleButton followButton = null;
	String userId;
	private Context context;
    private FollowCallBack callBack;
	
	public FollowOnClickListener(String userId, ToggleButton button, Context c, FollowCallBack callBack){
		this.followButton = button;
		this.userId = userId;
		this.context = c;
		this.callBack = callBack;
	}

	@Override
	public void onClick(View v) {
		// A ToggleButton has already flipped its checked state by the time onClick runs, so the
		// login branch flips it back.
		if(!AllaviaSession.isValid(context)){
			Util.ActivityHelper.startActivity(((Activity)context), LoginActivity.class);
			if(followButton != null) followButton.setChecked(!followButton.isChecked());
		}else{
			// With a button, goingToFollow ends up equal to its current checked state, e.g.
			// checked true gives isFollowing false and goingToFollow true; without a button it is
			// always true, so a follow request is sent.
			boolean isFollowing = false;
			if(followButton != null)
				isFollowing = followButton.isChecked() ? false : true;
			final boolean goingToFollow = isFollowing ? false : true;
			toggleState(goingToFollow);
			if(goingToFollow)
				Endpoints.follow(userId, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if(Rest.hasServerError(response))
							toggleState(!goingToFollow);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						toggleState(!goingToFollow);
					}
				});
			else
				Endpoints.unFollow(userId, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if(Rest.hasServerError(response))
							toggleState(!goingToFollow);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						toggleState(!goingToFollow);
					}
				});
		}
	}
	
	/**
	 * The callback is skipped when there is no button, since the button is what it receives.
	 */
	private void toggleState(boolean isFollowing){
		if(followButton != null)
			followButton.setChecked(isFollowing);
		if((followButton != null) && (callBack != null)){
			if(isFollowing)
				callBack.didFollow(followButton);
			else
				callBack.didUnFollow(followButton);
		}
	}
}
