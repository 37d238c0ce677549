package com.allavia;

import android.app.Activity;
import android.content.Context;

import com.allavia.auth.AllaviaSession;
import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide analytics: screens, server calls, shares and invites are tagged on one analytics
 * session that lives as long as the process, except while the administrator's silent mode is on.
 */
public class MetricsManager {

	public static enum SocialType {FB, TWITTER, GOOGLE, EMAIL, SMS};

	private static MetricsManager sInstance;
	private LocalyticsSession session;

	private MetricsManager(Context context) {
		session = new LocalyticsSession(context);
		session.open();
	}

	public static synchronized MetricsManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MetricsManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public void trackScreen(String screenName) {
		if (AllaviaSession.getCurUserIsSilent(Allavia.getAppContext()))
			return;
		session.tagScreen(screenName);
	}

	/**
	 * Called when the app comes back from the background: the session of the previous visit is
	 * closed and uploaded, and a new one is opened for this visit.
	 */
	public void closeSession(Activity activity) {
		session.close();
		session.upload();
		session.open();
	}

	public void trackRequest(String url) {
		if (AllaviaSession.getCurUserIsSilent(Allavia.getAppContext()))
			return;
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("url", url);
		session.tagEvent("Request", attributes);
	}

	public void registerShare(SocialType type, int count) {
		if (AllaviaSession.getCurUserIsSilent(Allavia.getAppContext()))
			return;
		session.tagEvent("Share", socialAttributes(type, count));
	}

	public void registerShareTry(SocialType type) {
		if (AllaviaSession.getCurUserIsSilent(Allavia.getAppContext()))
			return;
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("type", type.name());
		session.tagEvent("Share Try", attributes);
	}

	public void registerInvite(SocialType type, int count) {
		if (AllaviaSession.getCurUserIsSilent(Allavia.getAppContext()))
			return;
		session.tagEvent("Invite", socialAttributes(type, count));
	}

	private static Map<String, String> socialAttributes(SocialType type, int count) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("type", type.name());
		attributes.put("count", String.valueOf(count));
		return attributes;
	}
}
