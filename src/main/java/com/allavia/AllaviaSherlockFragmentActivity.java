/*
 * Base activity that ties analytics, crash reporting and foreground tracking to the lifecycle.
 * onCreate opens a Localytics session and tags the screen. onResume reopens the session and
 * registers this activity as Allavia's current one; onPause records time on screen, closes and
 * uploads the session, and drops that registration. onStart and onStop raise and lower Allavia's
 * running-activity count; the stop that brings it to zero stores a termination date, and the next
 * start uses it to decide whether to count a new app start. A search overlay, detected by the
 * search_bg view, is closed on back, on resume and from fragments.
 */
package com.allavia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.AppEventsLogger;
import com.google.android.gms.maps.SupportMapFragment;
import com.localytics.android.LocalyticsSession;
import com.allavia.auth.AllaviaSession;
import com.allavia.rest.VolleySingleton;
import com.allavia.ui.SnapUploadActivity;
import com.allavia.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AllaviaSherlockFragmentActivity extends SherlockFragmentActivity {
	public boolean isTablet;
	public LocalyticsSession localyticsSession;
	private String screenName;
	private long StartTime;
	/**
	 * Seconds that must pass between the last activity stopping and the next start before that
	 * start counts as a new app start.
	 */
	private static final int SESSION_INTERVAL_SECS = 15;
	private Menu absmenu;
	
	@Override
	protected void onCreate(Bundle args) {
		super.onCreate(args);
		isTablet = getResources().getBoolean(R.bool.isTablet);
		// Phones are locked to NOSENSOR orientation, while tablets may rotate.
		if(!isTablet){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		   
		// Crash reporting starts only in RELEASE and BETA, and onStop closes the session under the
		// same two modes, so each start has a matching close.
		if(Allavia.AppConfig.MODE == Allavia.AppConfig.BuildMode.RELEASE || Allavia.AppConfig.MODE == Allavia.AppConfig.BuildMode.BETA)
		{
			BugSenseHandler.initAndStartSession(AllaviaSherlockFragmentActivity.this,"YOUR_BUGSENSE_API_KEY");
			// A user identifier is attached to crash reports only while a valid session exists.
			if(AllaviaSession.isValid(getApplicationContext())){
				String userName = AllaviaSession.getCurUserName(getApplicationContext());
				BugSenseHandler.setUserIdentifier(userName);
				
			}
			
		}
		localyticsSession = new LocalyticsSession(this.getApplicationContext());
		
		localyticsSession.open(); // open the session
		screenName = Util.MetricsHelper.getScreenName(getClass().getSimpleName().toString());
		if(!screenName.equalsIgnoreCase("null"))
		{
			localyticsSession.tagScreen(screenName);
			MetricsManager.getInstance(AllaviaSherlockFragmentActivity.this).trackScreen(screenName);
		}
		// Uploads right away so the screen tag is sent without waiting for the first pause.
		localyticsSession.upload();
		
		// Taken at the end of onCreate, so the time reported on pause counts from creation and
		// includes earlier paused periods.
		StartTime = Calendar.getInstance().getTimeInMillis();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
		// Reopened on every resume because onPause closes the session each time.
		localyticsSession.open();
		isSearchVisible();
		// Honeycomb and later rebuild the menu through invalidation, while older versions clear
		// and refill the stored menu directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        ActivityCompat.invalidateOptionsMenu(this);
	    } else {
	        refreshActionBarMenu();
	    }
		// clearReferences removes this registration on pause or destroy.
		Allavia.getInstance().setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		if(screenName!=null)
		{
			if(!screenName.equalsIgnoreCase("null") && localyticsSession!=null)
			{
				long timeOnScreen = Calendar.getInstance().getTimeInMillis() - StartTime;
				// Truncated seconds: 999 ms gives 0 and no event, and 65,300 ms gives 65, which is
				// bucketed and stored under the screen name.
				long secondsSpentOnScreen = TimeUnit.MILLISECONDS.toSeconds(timeOnScreen);
				if(secondsSpentOnScreen>0){
					String secondsBucket = Util.MetricsHelper.BucketData.bucketTime(secondsSpentOnScreen);
					Map<String, String> attributes = new HashMap<String, String>();
					attributes.put(screenName, secondsBucket);
					localyticsSession.tagEvent("Time spent on Screen", attributes);    					
				}
			}
		}
		// Close comes before upload so the closed session's data goes out; onResume opens it
		// again.
		localyticsSession.close(); // be sure to close the session
		localyticsSession.upload(); // upload any data
		
		clearReferences();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
	    clearReferences();
	    super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AllaviaSherlockFragmentActivity.this); 
        // The termination time is used once. If it was 20 s ago, 20 > 15 and the start count rises
        // by one; if it was 10 s ago, the count stays. The key is removed either way, and the
        // metrics session is closed.
        if (prefs.contains("spkey_terminated_time")) {
        	Date time = AllaviaSession.getTerminationDate(AllaviaSherlockFragmentActivity.this);
        	long interval = new Date().getTime() - time.getTime();
        	long intervalSeconds = TimeUnit.MILLISECONDS.toSeconds(interval);
        	if(intervalSeconds>SESSION_INTERVAL_SECS)
        	{
        		int numberOfStarts = AllaviaSession.getNumberOfStarts(AllaviaSherlockFragmentActivity.this);
        		numberOfStarts++;
        		AllaviaSession.setNumberOfStarts(AllaviaSherlockFragmentActivity.this, numberOfStarts);
        	}
        	prefs.edit().remove("spkey_terminated_time").commit(); 	
        	MetricsManager.getInstance(AllaviaSherlockFragmentActivity.this).closeSession(AllaviaSherlockFragmentActivity.this);
        }
        
        // Moving between screens starts the new activity before the old one stops, so the count
        // goes 1, 2, 1 and never hits zero, and no termination time is stored between screens.
        int running = Allavia.getRunningActivities();
		running += 1;
		Allavia.setRunningActivities(running);
	}
	
	@Override
	protected void onStop() {
		// Requests tagged with this activity's class name are cancelled so their responses do not
		// arrive after it stops.
		VolleySingleton.getInstance(getApplicationContext()).cancelPendingRequests(AllaviaSherlockFragmentActivity.this.getClass().getName());
        if(Allavia.AppConfig.MODE == Allavia.AppConfig.BuildMode.DEBUG)
        	Log.d("VOLLEY","Stopping requests with tag:"+this.getClass().getName());
		super.onStop();
		
		//End the crash handler session
		if(Allavia.AppConfig.MODE == Allavia.AppConfig.BuildMode.RELEASE)
			BugSenseHandler.closeSession(this);
		else if (Allavia.AppConfig.MODE == Allavia.AppConfig.BuildMode.BETA) {
			BugSenseHandler.closeSession(this);
		}
		int running = Allavia.getRunningActivities();
		running -= 1;
		Allavia.setRunningActivities(running);
		// Only the stop that leaves no started activity records the termination time that onStart
		// later compares.
		if (running == 0) {
			AllaviaSession.setTerminationDate(AllaviaSherlockFragmentActivity.this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Kept for refreshActionBarMenu.
		absmenu = menu;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.generic, menu);
		MenuItem homeItem = menu.findItem(R.id.menu_home);
		// The home item from the generic menu is made visible on every screen that uses this base
		// menu.
		homeItem.setVisible(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return Util.MenuHelper.onOptionsItemSelected(AllaviaSherlockFragmentActivity.this, item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request codes 23054 or 23055 goes to SnapUploadActivity;
		// every other result goes to the normal handling.
		if(resultCode==RESULT_OK && (requestCode==23054 || requestCode==23055)){
			Intent intent = new Intent(AllaviaSherlockFragmentActivity.this,SnapUploadActivity.class);
			intent.putExtra("requestCode", requestCode);
			// The image URI is passed as a string only when the result carries one, so
			// SnapUploadActivity may get the request code alone.
			if(data!=null && data.getData()!=null){
				intent.putExtra("imageUri",data.getData().toString());
			}
			startActivity(intent);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
	    // Back first closes an open search overlay and leaves the activity only when no overlay
	    // was open.
	    if (!isSearchVisible()) {
	      super.onBackPressed();
	    }
	}
	
	/**
	 * Closes the search overlay if its search_bg view is present and returns true, or returns
	 * false when no overlay was found, so it changes the view tree and does more than report
	 * state.
	 */
	public boolean isSearchVisible(){
		ImageView searchBG = (ImageView)findViewById(R.id.search_bg);
		if(searchBG!=null){
			View decor = getWindow().getDecorView();
			ViewGroup decorChild = (ViewGroup) decor.findViewById(android.R.id.content);
			int index = decorChild.getChildCount();
			// Removes whichever view is last in the content frame, so the overlay must be the most
			// recently added child.
			decorChild.removeViewAt(index-1);
			 
			SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			// The map fragment's view, if it has one, is made visible again as the overlay closes.
			if (mapFrag != null && mapFrag.getView() != null)
				mapFrag.getView().setVisibility(View.VISIBLE);
			Util.KeyboardHelper.hideKeyboard(AllaviaSherlockFragmentActivity.this);
			
		}
		return (searchBG!=null);
	}
	
	public void refreshActionBarMenu() {
	    // Before the first onCreateOptionsMenu the stored menu is null, and this does nothing.
	    if (absmenu != null) {
	        absmenu.clear();

	        onCreateOptionsMenu(absmenu);
	    }
	}

	private void clearReferences(){
	    Activity currActivity = Allavia.getInstance().getCurrentActivity();
	    // Clears the slot only while it still points to this activity, so a newer activity that
	    // has already registered is not cleared.
	    if (currActivity != null && currActivity.equals(this))
	            Allavia.getInstance().setCurrentActivity(null);
	}
}
