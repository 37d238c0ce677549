package com.allavia.interfaces;

import com.android.volley.VolleyError;

/**
 * Receives the steps of a Facebook login and of the upload of its token (Util.FacebookHelper).
 */
public interface FBCallback {
	void startFBLogin();
	void didUploadFBData();
	void didFailToUploadFBData(String errorMessage);
	void didGotErrorForUpload(VolleyError error);
}
