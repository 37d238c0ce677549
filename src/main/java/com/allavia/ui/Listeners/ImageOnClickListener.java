/*
 * Opens the image detail screen for one image when a view is tapped, passing the image id under
 * the key "image_id" through a helper that starts the activity or brings it to the front.
 */
package com.allavia.ui.Listeners;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.allavia.ui.ImageDetailActivity;
import com.allavia.util.Util;

public class ImageOnClickListener implements View.OnClickListener {

	private String imageId;
	private Activity activity;
	
	public ImageOnClickListener(String imageId, Activity activity){
		this.imageId = imageId;
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		Bundle bundle = new Bundle();
		bundle.putString("image_id", imageId);
		Util.ActivityHelper.startActivityOrBringToFront(activity, ImageDetailActivity.class, bundle);
	}

}
