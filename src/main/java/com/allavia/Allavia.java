/*
 * Sets up process-wide state when the app starts: it stores itself and the application context in
 * statics, sets the global currency code from the default locale, and configures the Facebook SDK.
 * The activity base class uses its static running-activity count and current-activity slot to
 * track what is in the foreground. AppConfig.MODE decides whether crash reporting and debug
 * logging run.
 */
package com.allavia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.facebook.Settings;
import com.allavia.rest.Endpoints;

import java.util.Currency;
import java.util.Locale;

public class Allavia extends Application {

	/**
	 * Raised in onStart and lowered in onStop of AllaviaSherlockFragmentActivity; zero means no
	 * activity is started.
	 */
	private static int runningActivities = 0;

	private Activity mCurrentActivity = null;

	private static Context context;

	private static Allavia sInstance;
	
	
	/**
	 * The activity and fragment bases read MODE: RELEASE and BETA start and close crash-reporting
	 * sessions, and DEBUG enables the Volley log lines.
	 */
	public static class AppConfig{
		
		public static enum BuildMode {DEBUG, BETA, RELEASE};
		public static BuildMode MODE = BuildMode.RELEASE;
	}

	@Override
	public void onCreate() {

		sInstance = this;
		context = getApplicationContext();
		// Currency.getInstance throws IllegalArgumentException when the default locale's country
		// is not a supported ISO 3166 code.
		Global.Currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		Settings.setAppVersion(Endpoints.getVersion());
		Settings.setLimitEventAndDataUsage(context, true);
		
			
		super.onCreate();
	}

	public static Context getAppContext() {
		return context;
	}
	
	public static int getRunningActivities() {
		return runningActivities;
	}

	public static void setRunningActivities(int mRunningActivities) {
		runningActivities = mRunningActivities;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity mCurrentActivity) {
		this.mCurrentActivity = mCurrentActivity;
	}
	
	public static synchronized Allavia getInstance() {
	    return sInstance;
	}

}
