/*
 * Keeps the signed-in user's identity and per-user settings in the app's default
 * SharedPreferences, each value under its own fixed string key. Every method is static and reads
 * or writes straight through to that store. Each write calls commit() on its own editor, so each
 * value is saved to disk before the method returns. open() stores the id and secret that isValid()
 * checks, and close() removes the profile keys and also signs out of the Facebook and Twitter
 * sessions, while clear() wipes the whole store. Offer, popup and counter helpers keep timestamps
 * as epoch milliseconds, which read back as the epoch when never set.
 */
package com.allavia.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.Session;
import com.allavia.twitter.TwitterSessionStore;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AllaviaSession
{
	/**
	 * Private so the class is never instantiated; callers use only the static methods.
	 */
	private AllaviaSession() {

	}

	/**
	 * A session counts as open only when both the stored user id and the stored secret are
	 * non-empty, so a half-finished open() or a close() makes this return false.
	 */
	public static boolean isValid(Context context) {
		// A null context cannot reach the preferences, so it is treated as having no session.
		if(context == null) return false;
		else {
			String userId = AllaviaSession.getCurUserId(context);
			String userPwd = AllaviaSession.getCurUserSecret(context);

			if ( TextUtils.isEmpty(userId) || TextUtils.isEmpty(userPwd) ) return false;
		}

		return true;
	}

	/**
	 * Writes the id and then the secret, each committed separately; isValid() becomes true only
	 * after both are stored.
	 */
	public static void open(Context context, String userId, String userPwd)
	{
		AllaviaSession.setCurUserId(context, userId);
		AllaviaSession.setCurUserSecret(context, userPwd);
	}

	/**
	 * Removes profile keys one by one rather than wiping the store, so keys not listed here, such
	 * as share toggles, offer data, counters and start counts, carry over to the next user.
	 */
	public static void close(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		sp.edit().remove("spkey_cur_user_id").commit();
		sp.edit().remove("spkey_opacity").commit();
		sp.edit().remove("spkey_user_image_url").commit();
		sp.edit().remove("spkey_user_website").commit();
		sp.edit().remove("spkey_user_description").commit();
		sp.edit().remove("spkey_user_name").commit();
		sp.edit().remove("spkey_user_email").commit();
		sp.edit().remove("spkey_user_city").commit();
		sp.edit().remove("spkey_is_google_plus_user").commit();
		sp.edit().remove("spkey_is_google_plus_account").commit();
		sp.edit().remove("spkey_is_facebook_user").commit();

		// These flags are written as false rather than removed; reads default to false anyway, so
		// both give the same result.
		AllaviaSession.setCurUserServerToDebug(context, false);
		AllaviaSession.setCurUserMockMode(context, false);
		AllaviaSession.setCurUserSilentMode(context, false);

		// Closes an open active Facebook session and clears its token.
		Session session = Session.getActiveSession();

		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		else {
			// With no open active session, a session is built from the context and made active,
			// then closed and cleared if it is not already closed.
			session = new Session.Builder(context).build();
			Session.setActiveSession(session);
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}
		
		// The Twitter session store is cleared last, whatever state the Facebook session was in.
		TwitterSessionStore.clear(context);
	}

	/**
	 * Starts the login screen by class name with FLAG_ACTIVITY_NEW_TASK, which lets a non-Activity
	 * context such as a service or the application start it.
	 */
	public static void authenticate(Context context)
	{

		try {

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName(context, "com.allavia.ui.LoginActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(intent);

		} catch (Exception e) {
			// Any failure, for example no matching activity, is only logged, so callers get no
			// sign that the launch failed.
			Log.e("", e.toString());
		}

	}

	/**
	 * Unlike close(), this empties the entire default preference store, including counters and
	 * offer data, and does not touch the Facebook or Twitter sessions.
	 */
	public static void clear(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().clear().commit();
	}


	/**
	 * Returns the empty string when no user is stored, which is what isValid() and the admin
	 * checks rely on.
	 */
	public static String getCurUserId(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_cur_user_id", "");
	}

	/**
	 * Matches the stored id by string equality against a fixed id list; with no stored user the id
	 * is empty and the result is false.
	 */
	public static Boolean getCurUserIsAdmin(Context context)
	{
		
		String userID = AllaviaSession.getCurUserId(context);
		
		String[] AdminIds ={"37", "513", "65165", "33"};
		
		Boolean isAdmin = Arrays.asList(AdminIds).contains(userID);
		
		return isAdmin;
	}

	public static void setCurUserId(Context context, String value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_cur_user_id", value).commit();
	}

	/**
	 * Reads the value that open() stores as the user secret; it defaults to the empty string.
	 */
	public static String getCurUserSecret(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_opacity", "");
	}

	public static void setCurUserSecret(Context context, String value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_opacity", value).commit();
	}


	public static boolean getCurUserServerIsDebug(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("spkey_con_server", false);
	}

	public static void setCurUserServerToDebug(Context context, boolean value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("spkey_con_server", value).commit();
	}


	public static boolean getCurUserIsSilent(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("spkey_silent_mode", false);
	}

	public static void setCurUserSilentMode(Context context, boolean value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("spkey_silent_mode", value).commit();
	}


	public static boolean getCurUserIsMockLocation(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("spkey_loc_moc_mode", false);
	}

	public static void setCurUserMockMode(Context context, boolean value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("spkey_loc_moc_mode", value).commit();
	}

	public static String getCurUserName(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_user_name", "");
	}

	public static void setCurUserName(Context context, String value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_user_name", value).commit();
	}
	
	/**
	 * This id is not among the keys close() removes, so it remains after sign-out until it is
	 * overwritten or clear() runs.
	 */
	public static String getCurUserFBId(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_user_fb_id", "");
	}

	public static void setCurUserFBId(Context context, String value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_user_fb_id", value).commit();
	}
	
	public static void setIsFBUser(Context context, Boolean isFB)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("spkey_is_facebook_user", isFB).commit();
	}
	
	public static boolean isFBUser(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("spkey_is_facebook_user", false);
	}
	
	
	/**
	 * Keeps its own id list, separate from the one in getCurUserIsAdmin, and likewise returns
	 * false for an empty id.
	 */
	public static boolean isAdminUser(Context context)
	{
		String userID = AllaviaSession.getCurUserId(context);
	
		String[] admins = {"513","65164","33","74342","4","442400","505078"};
		
		return Arrays.asList(admins).contains(userID);
	}

	public static String getCurUserEmail(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_user_email", "");
	}

	public static void setCurUserEmail(Context context, String value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_user_email", value).commit();
	}

	public static void setCurUserCity(Context context, String city)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_user_city", city).commit();
	}

	public static void setCurUserDescription(Context context, String description)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_user_description", description).commit();
	}

	public static void setCurUserWebsite(Context context, String website)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_user_website", website).commit();
	}

	public static void setCurUserImageUrl(Context context, String url)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_user_image_url", url).commit();
	}

	public static void clearCurUserImageUrl(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().remove("spkey_user_image_url").commit();
	}


	/**
	 * The key is built by appending the id to a fixed prefix, so id 3 is stored under
	 * "spkey_user_notifications3" and each notification id keeps its own count.
	 */
	public static void setNotifIdCount(Context context, int notification_id, int count)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt("spkey_user_notifications" + notification_id, count).commit();
	}


	public static String getCurUserCity(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_user_city", "");
	}

	public static String getCurUserDescription(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_user_description", "");
	}


	public static String getCurUserWebsite(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_user_website", "");
	}


	public static String getCurUserImageUrl(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_user_image_url", "");
	}

	/**
	 * Returns 0 for any notification id that has never had a count set.
	 */
	public static int getNotifIdCount(Context context, int notification_id)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt("spkey_user_notifications" + notification_id, 0);
	}

	public static Boolean isGooglePlusUser(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("spkey_is_google_plus_user", false);
	}

	public static void setIsGooglePlusUser(Context context, Boolean isPlus)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("spkey_is_google_plus_user", isPlus).commit();
	}


	public static Boolean isGooglePlusAccount(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("spkey_is_google_plus_account", false);
	}

	public static void setIsGooglePlusAccount(Context context, Boolean isPlusAcc)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("spkey_is_google_plus_account", isPlusAcc).commit();
	}
	
	public static boolean getFBShare(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("spkey_is_facebook_on", false);
	}

	public static void setFBShare(Context context, boolean isFB)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("spkey_is_facebook_on", isFB).commit();
	}
	
	public static boolean getTwitterShare(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("spkey_is_twitter_on", false);
	}

	public static void setTwitterShare(Context context, boolean isTwitter)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("spkey_is_twitter_on", isTwitter).commit();
	}
	
	

	/**
	 * Returns the epoch date when setOffersData() has never run, because the stored time defaults
	 * to 0.
	 */
	public static Date getOfferUpdateDate(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return new Date(sp.getLong("spkey_last_server_update", 0));
	}


	/**
	 * Records the current time first and the data second, in two separate commits, so the update
	 * date always refers to the most recent save.
	 */
	public static void setOffersData(Context context, String db)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		Date now = new Date(System.currentTimeMillis());

		sp.edit().putLong("spkey_last_server_update", now.getTime()).commit();  
		sp.edit().putString("spkey_radar_notifications_data", db).commit();
	}

	public static String getOffersData(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_radar_notifications_data", "");
	}
	

	public static String getDisplayedOffers(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString("spkey_radar_notifications_shown", "");
	}

	/**
	 * Keeps shown offer ids as one comma-separated string. With "5,9" stored, adding "7" gives
	 * "5,9,7", adding "9" leaves it as it is, and with nothing stored, adding "7" gives "7".
	 */
	public static void addDisplayedOffer(String offerID, Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String existingRecords = sp.getString("spkey_radar_notifications_shown", "");

		if (existingRecords.length() > 0){
			// Each stored id is compared whole, so "12" is added beside "123".
			if (!Arrays.asList(existingRecords.split(",")).contains(offerID)){
				existingRecords += "," + offerID;
			}

		}
		else{
			// No comma is added here, so the first stored id carries no leading separator.
			existingRecords += offerID;
		}
		
		sp.edit().putString("spkey_radar_notifications_shown", existingRecords).commit();
	}

	/**
	 * Removing the key makes getDisplayedOffers() return the empty string again.
	 */
	public static void clearDisplayedOffers(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().remove("spkey_radar_notifications_shown").commit();
	}


	public static int getOfferSettings(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt("spkey_radar_notifications", 0);
	}

	public static void setOfferSettings(Context context, int value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt("spkey_radar_notifications", value).commit();
	}
	
	
	/**
	 * Returns 2 when nothing has been stored, unlike getOfferSettings(), which defaults to 0.
	 */
	public static int getPushSettings(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt("spkey_notifications", 2);
	}

	public static void setPushSettings(Context context, int value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt("spkey_notifications", value).commit();
	}


	public static String getDbUpdateDate(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The fixed default uses the same yyyy-MM-dd format that setDbUpdateDateToNow() writes.
		return sp.getString("spkey_db_up_date", "2013-05-23");
	}

	/**
	 * Locale.US keeps the digits in the saved date ASCII whatever the device locale is; the day
	 * comes from the device's default time zone.
	 */
	public static void setDbUpdateDateToNow(Context context)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String dateAsString = df.format(new Date());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString("spkey_db_up_date", dateAsString).commit();
	}


	/**
	 * Returns 0 until the first call to setNumberOfStarts(); this method never increments the
	 * count, so callers must store the new value themselves.
	 */
	public static int getNumberOfStarts(Context context)
	{	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt("spkey_num_starts", 0);
	}

	public static void setNumberOfStarts(Context context, int startNumber)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt("spkey_num_starts", startNumber).commit();
	}


	/**
	 * Like the offer update date, this reads as the epoch until setTerminationDate() has stored a
	 * time.
	 */
	public static Date getTerminationDate(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return new Date(sp.getLong("spkey_terminated_time", 0));
	}


	public static void setTerminationDate(Context context)
	{
		Date now = new Date(System.currentTimeMillis());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putLong("spkey_terminated_time", now.getTime()).commit();
	}
	
	/**
	 * Subtracts the stored time from now and truncates to whole days, so a popup shown 36 hours
	 * ago gives 129,600,000 ms, which is 1 day. If no date was ever stored, the default 0 makes
	 * this the number of days since the epoch, a very large value.
	 */
	public static long getDaysSinceLastPopupShown(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Date date = new Date(sp.getLong("key_popup_shown_date", 0));
		long differenceInTime = (new Date()).getTime() - date.getTime();
		return TimeUnit.MILLISECONDS.toDays(differenceInTime);
	}
	
	/**
	 * Stores the current time in milliseconds, which resets getDaysSinceLastPopupShown() to 0.
	 */
	public static void setPopupShownDate(Context context){
		Date now = new Date(System.currentTimeMillis());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putLong("key_popup_shown_date", now.getTime()).commit();
	}
	
}
