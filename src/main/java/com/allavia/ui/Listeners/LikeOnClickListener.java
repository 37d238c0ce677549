/*
 * Handles a tap on a like button: without a valid session it opens the login screen, otherwise it
 * flips the button's selected state, updates the shown count and the image data at once, and calls
 * the like or unlike endpoint. A server error in the response or a network error calls toggleState
 * with the opposite value, undoing the change, so in that case the count, callback and broadcast
 * each run twice.
 */
package com.allavia.ui.Listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.LikeCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.objects.ImageMin;
import com.allavia.ui.LoginActivity;
import com.allavia.util.Util;

import org.json.JSONObject;

public class LikeOnClickListener implements View.OnClickListener{

	private static final String TAG = LikeOnClickListener.class.getName();
	Button likeButton = null;
	TextView textLikeNum;
	String imageID;
	int numOfLikes;
	private Context context;
	private ImageMin imageData;
	private LikeCallBack callBack;
	
	public LikeOnClickListener(String imageId, Button button, TextView text,Context c, ImageMin data, LikeCallBack callBack) {
		this.imageID = imageId;
		this.likeButton = button;
		this.textLikeNum = text;
		this.context = c;
		this.imageData = data;
		this.callBack = callBack;
	}

	@Override
	public void onClick(View v) {
		
		// A plain Button does not change its selected state on a click, so unlike the follow
		// toggle nothing needs resetting here.
		if(!AllaviaSession.isValid(context)){
			Util.ActivityHelper.startActivity(((Activity)context), LoginActivity.class);
		}else{
			// goingToLike is the new liked state. likeButton must be non-null here, even though
			// toggleState checks for null.
			final boolean goingToLike = likeButton.isSelected() ? false : true; 
			toggleState(goingToLike);
			if(goingToLike)
				Endpoints.likeImage(imageID, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if(Rest.hasServerError(response))
							toggleState(!goingToLike);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						toggleState(!goingToLike);
					}
				});
			else
				Endpoints.unlikeImage(imageID, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if(Rest.hasServerError(response))
							toggleState(!goingToLike);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						toggleState(!goingToLike);
					}
				});
		}
	}
	
	/**
	 * Applies one liked state to the button, the callback, imageData and the count text; calling
	 * it again with the opposite value reverses each step.
	 */
	private void toggleState(boolean isLiked){
		
		if(likeButton != null)
			likeButton.setSelected(isLiked);
		
		if((callBack != null)){
			if(isLiked)
				callBack.didLikeImage();
			else
				callBack.didUnlikeImage();
		}
		
		if(imageData != null){
			imageData.set_user_liked(isLiked);
		}
		
		// The count is read back from the text rather than kept in numOfLikes, e.g. "5" becomes
		// "6" on a like and returns to "5" if the request fails, while an unlike of "0" stays "0".
		// Text that is not a number is logged and skips the broadcast.
		if(textLikeNum != null){
			try{
				numOfLikes = Integer.parseInt(textLikeNum.getText().toString());
				if(isLiked){
					numOfLikes++;
				}
				else{
					numOfLikes--;
					if(numOfLikes < 0)
						numOfLikes = 0;
				}
				textLikeNum.setText("" + numOfLikes);
				
				// Broadcast the like/unlike so other activities can update.
				Intent i = new Intent("com.allavia.allavia.LikeUnlikeImage");
				i.putExtra("didLike", isLiked);
				context.sendBroadcast(i);
				
			}catch(Exception e){
				Log.e(TAG, "Error parsing number of likes");
			}
		}
	}
}
