/*
 * Base fragment that tags its screen in the host activity's analytics session when it is created.
 * On each pause it reports how long it has existed as a time bucket and hides the keyboard. On
 * stop it cancels the Volley requests tagged with its class name. It borrows the session from
 * AllaviaSherlockFragmentActivity, which opens and closes it, so the fragment does neither.
 */
package com.allavia;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.bugsense.trace.BugSenseHandler;
import com.localytics.android.LocalyticsSession;
import com.allavia.rest.VolleySingleton;
import com.allavia.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AllaviaSherlockFragment extends SherlockFragment {
	public boolean isTablet;
	protected LocalyticsSession localyticsSession;
	private String screenName;
	private long StartTime;
	
	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);
		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		// Set only at creation, so the time reported on every pause counts from onCreate, not from
		// the latest resume.
		StartTime = Calendar.getInstance().getTimeInMillis();
		try{
			// This assumes the host is a AllaviaSherlockFragmentActivity. Any exception here, a
			// failed cast included, is only reported and can leave screenName null, which onPause
			// checks for.
			localyticsSession = ((AllaviaSherlockFragmentActivity)getActivity()).localyticsSession;
			screenName = Util.MetricsHelper.getScreenName(getClass().getSimpleName().toString());
			// The helper can return the literal text "null" for classes that have no screen name;
			// those screens are neither tagged nor timed.
			if(!screenName.equalsIgnoreCase("null"))
			{
				localyticsSession.tagScreen(screenName);
				MetricsManager.getInstance(getActivity()).trackScreen(screenName);
			}
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
		}
	}
	
	/**
	 * The call to the host's isSearchVisible is made for its side effect: an open search overlay
	 * is closed whenever this fragment resumes.
	 */
	@Override
    public void onResume() {
		super.onResume();
		((AllaviaSherlockFragmentActivity) getActivity()).isSearchVisible();
	}
	
	@Override
	public void onPause() {
		if(screenName!=null)
		{
			if(!screenName.equalsIgnoreCase("null") && localyticsSession!=null)
			{
				long timeOnScreen = Calendar.getInstance().getTimeInMillis() - StartTime;
				// The seconds are truncated, so a stay under 1000 ms gives 0 and no event is sent;
				// 42,500 ms gives 42, which bucketTime turns into a label stored under the screen
				// name.
				long secondsSpentOnScreen = TimeUnit.MILLISECONDS.toSeconds(timeOnScreen);
				if(secondsSpentOnScreen>0){
					String secondsBucket = Util.MetricsHelper.BucketData.bucketTime(secondsSpentOnScreen);
					Map<String, String> attributes = new HashMap<String, String>();
					attributes.put(screenName, secondsBucket);
					localyticsSession.tagEvent("Time spent on Screen", attributes);    					
				}
			}
		}
		
		Util.KeyboardHelper.hideKeyboard(getActivity());
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
	
		// Only requests tagged with this subclass's fully qualified class name are cancelled, so a
		// fragment's requests must carry that tag to stop with it.
		VolleySingleton.getInstance(getActivity()).cancelPendingRequests(AllaviaSherlockFragment.this.getClass().getName());
        if(Allavia.AppConfig.MODE == Allavia.AppConfig.BuildMode.DEBUG)
        	Log.d("VOLLEY","Stopping requests with tag:"+this.getClass().getName());		
		super.onStop();
	}
}
