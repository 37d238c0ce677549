/*
 * Builds and queues the app's POST requests to its backend, mostly one static method per server
 * action. A request method assembles a list of name/value pairs, usually starting from
 * createAllParams, which merges session credentials, last known device location, app version,
 * currency and device UUID. It then appends its own fields and passes the list and a URL from
 * EndpointsURL to addRequest. The two image uploads instead build a MultipartRequest and queue it
 * through Rest themselves. The only shared state is the lazily cached version string, and results
 * arrive later through the supplied listeners.
 */
package com.allavia.rest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.allavia.Global;
import com.allavia.Allavia;
import com.allavia.auth.AllaviaSession;
import com.allavia.rest.objects.FoursquareStore;
import com.allavia.util.Util.ConnectivityHelper;
import com.allavia.util.Util.DeviceHelper;
import com.allavia.util.Util.LocationHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * All members are static, so nothing is kept per instance; the version cache below is the only
 * field.
 */
public class Endpoints {

	/**
	 * Holds the package's versionName once getVersion has read it; it stays null until a lookup
	 * succeeds.
	 */
	private static String version = null;

	/**
	 * Reads versionName from the package manager on the first call and caches it. If the lookup
	 * throws NameNotFoundException, the exception is swallowed and null is returned. The cache is
	 * still null afterwards, so the next call tries the lookup again.
	 */
	public static String getVersion() {
		if (version == null) {
			try {
				PackageInfo pkgInfo = Allavia
						.getAppContext()
						.getPackageManager()
						.getPackageInfo(
								Allavia.getAppContext().getPackageName(), 0);
				version = pkgInfo.versionName;
			} catch (NameNotFoundException e) {
				// not gonna happen
			}
		}
		return version;
	}

	/** Returns the language code of the current locale.
	 * 
	 * @return the locale's language code */
	public static String getLocale() {
		// Locale.getLanguage yields only the lowercase language code without the country, e.g.
		// "en" for both en_US and en_GB.
		return Allavia.getAppContext().getResources().getConfiguration().locale
				.getLanguage();
	}

	/**
	 * Sends the app-wide Global.Currency under "currency". Like the other add* helpers, it accepts
	 * null and then starts a fresh list. It returns the list it appended to so calls can be
	 * chained.
	 */
	private static ArrayList<BasicNameValuePair> addCurrencyParams(
			ArrayList<BasicNameValuePair> vals) {

		if (vals == null) {
			vals = new ArrayList<BasicNameValuePair>();
		}

		vals.add(new BasicNameValuePair("currency", Global.Currency));

		return vals;

	}

	/**
	 * Sends whatever DeviceHelper.getUUID returns for the application context, under the key
	 * "UUID".
	 */
	private static ArrayList<BasicNameValuePair> addUUIDParams(
			ArrayList<BasicNameValuePair> vals) {

		if (vals == null) {
			vals = new ArrayList<BasicNameValuePair>();
		}

		String deviceUUID = DeviceHelper
				.getUUID(Allavia.getAppContext());
		vals.add(new BasicNameValuePair("UUID", deviceUUID));
		return vals;

	}

	/**
	 * Adds the current user's id and secret only when AllaviaSession.isValid reports a valid
	 * session. With no session the list comes back unchanged, so the request goes out without user
	 * fields. The uploads, store lookups, snap details and search start from this helper rather
	 * than createAllParams, so they send credentials without the full common set.
	 */
	private static ArrayList<BasicNameValuePair> addLoginParams(
			ArrayList<BasicNameValuePair> vals) {

		if (vals == null) {
			vals = new ArrayList<BasicNameValuePair>();
		}

		if (AllaviaSession.isValid(Allavia.getAppContext())) {
			vals.add(new BasicNameValuePair("cur_user_id",
					AllaviaSession
							.getCurUserId(Allavia.getAppContext())));
			vals.add(new BasicNameValuePair("cur_user_secret",
					AllaviaSession
							.getCurUserSecret(Allavia.getAppContext())));
		}

		return vals;
	}

	/**
	 * Sends the last known fix as decimal strings via Double.toString, e.g. 52.5 becomes "52.5".
	 * When there is no fix, both keys are left out rather than sent empty.
	 */
	private static ArrayList<BasicNameValuePair> addLocationParams(
			ArrayList<BasicNameValuePair> vals) {

		if (vals == null) {
			vals = new ArrayList<BasicNameValuePair>();
		}

		Location lastKnownLocation = LocationHelper
				.getLastKnownLocation2(Allavia.getAppContext());
		if (lastKnownLocation != null) {
			vals.add(new BasicNameValuePair("cur_user_latitude", Double
					.toString(lastKnownLocation.getLatitude())));
			vals.add(new BasicNameValuePair("cur_user_longitude", Double
					.toString(lastKnownLocation.getLongitude())));
		}

		return vals;
	}

	/**
	 * app_version carries getVersion's cached versionName, which is null when the package lookup
	 * failed.
	 */
	private static ArrayList<BasicNameValuePair> addVersionParams(
			ArrayList<BasicNameValuePair> vals) {

		if (vals == null) {
			vals = new ArrayList<BasicNameValuePair>();
		}

		vals.add(new BasicNameValuePair("app_version", getVersion()));

		return vals;
	}

	/**
	 * Sends the default display's width in pixels and its density factor. For example, a
	 * 1080-pixel-wide screen at density 3.0 yields screen_width "1080" and screen_density "3.0".
	 * Any exception while reading the display is swallowed, so the list can come back with none or
	 * only one of the two keys. Of the methods here, only getHomeFeed calls this.
	 */
	private static ArrayList<BasicNameValuePair> addScreenParams(
			ArrayList<BasicNameValuePair> vals) {

		if (vals == null) {
			vals = new ArrayList<BasicNameValuePair>();
		}

		try {
			WindowManager wm = (WindowManager) Allavia.getAppContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			vals.add(new BasicNameValuePair("screen_width", Integer
					.toString(outMetrics.widthPixels)));

			vals.add(new BasicNameValuePair("screen_density", Float
					.toString(outMetrics.density)));

		} catch (Exception e) {
			// this should never happen
		}

		return vals;
	}
 
	/**
	 * Builds the common set most endpoints start from: session credentials, device location, app
	 * version, currency and UUID, in that order. Screen size is not part of it. Every call creates
	 * a new list, so callers can append freely without touching another request's parameters.
	 */
	private static ArrayList<BasicNameValuePair> createAllParams() {

		ArrayList<BasicNameValuePair> vals = addLoginParams(null);
		// Each helper returns the list it was given, so only the first call, which passes null,
		// actually needs the reassignment; the later ones keep the same list.
		vals = addLocationParams(vals);
		vals = addVersionParams(vals);
		vals = addCurrencyParams(vals);
		vals = addUUIDParams(vals);

		return vals;
	}

	/**
	 * Copies every entry of itemData as a string pair, calling toString on both key and value. A
	 * Hashtable cannot hold null keys or values, so each toString has an object to act on, but
	 * itemData itself must not be null. Pairs come out in the Hashtable's iteration order, which
	 * need not match the order the entries were put in.
	 */
	private static ArrayList<BasicNameValuePair> addHashTableParams(
			ArrayList<BasicNameValuePair> vals,
			Hashtable<String, Object> itemData) {

		if (vals == null) {
			vals = new ArrayList<BasicNameValuePair>();
		}

		// loop over all items in objcts
		Set<Entry<String, Object>> entries = itemData.entrySet();
		for (Iterator<Entry<String, Object>> it = entries.iterator(); it
				.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			vals.add(new BasicNameValuePair(entry.getKey().toString(), entry
					.getValue().toString()));
		}
		return vals;
	}

	/** General methos for building new request and automatically add it to
	 * Volley request queue.<br>
	 *<b>Note:</b> When a listener is given, the request is tagged with the
	 * listener's class name.
	 * 
	 * @param requestMethod Request request method see
	 *            {@link com.android.volley.Request.Method#GET } and
	 *            {@link com.android.volley.Request.Method#POST }
	 * @param requestURL Request url endpiont
	 * @param Params Request parameters
	 * @param listener Request response listener
	 * @param errorListener Request response error listener */
	private static void addRequest(final int requestMethod,
			final String requestURL,
			final ArrayList<BasicNameValuePair> Params,
			final Response.Listener<JSONObject> listener,
			final Response.ErrorListener errorListener) {

		CustomRequest req = new CustomRequest(requestMethod, requestURL,
				Params, listener, errorListener);

		// The tag is listener.getClass().getName(), so every request made with listeners of the
		// same class shares one tag. An anonymous listener class gets its own name, such as
		// Outer$1, and therefore its own tag.
		if (listener != null) {
			Rest.addCustomRequest(req, listener.getClass().getName());
		} else {
			Rest.addCustomRequest(req);
		}
	}

	/**
	 * Sends the full common set plus image_id naming the picture; unlikeImage sends the identical
	 * payload to a different URL.
	 */
	public static void likeImage(String imageID,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("image_id", imageID));
		addRequest(Request.Method.POST, EndpointsURL.Like, params, listener,
				errorListener);
	}

	public static void unlikeImage(String imageID,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("image_id", imageID));
		addRequest(Request.Method.POST, EndpointsURL.UnLike, params, listener,
				errorListener);
	}

	/**
	 * Queues the request only when checkInternetAndAlert returns true for the current activity.
	 * Otherwise it returns without calling either listener, so a caller waiting on a response
	 * receives none. start, count and feedId go out as decimal strings, e.g. start 20 and count 10
	 * become "20" and "10".
	 */
	public static void getFeed(int feedId, int start, int count,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		//require internet check
		if (ConnectivityHelper.checkInternetAndAlert(Allavia.getInstance()
				.getCurrentActivity())) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("start", Integer.toString(start)));
		params.add(new BasicNameValuePair("count", Integer.toString(count)));
		params.add(new BasicNameValuePair("id", Integer.toString(feedId)));
		addRequest(Request.Method.POST, EndpointsURL.DownloadFeed, params,
				listener, errorListener);
		}
	}

	/**
	 * Unlike getFeed, a missing connection is reported. errorListener is called at once on the
	 * calling thread with a VolleyError whose message is "No Internet Connection", and nothing is
	 * queued. If errorListener is null, the method does nothing in that case.
	 */
	public static void getHomeFeed(final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		//require internet check
		if (ConnectivityHelper.isConnectedToInternet(Allavia.getInstance()
				.getCurrentActivity())) {

			// The home feed is the only request here that adds screen width and density on top of
			// the common set.
			ArrayList<BasicNameValuePair> params = createAllParams();
			params = addScreenParams(params);
			addRequest(Request.Method.POST, EndpointsURL.HomeFeed, params,
					listener, errorListener);
		}
		else{
			if (errorListener != null) {
				errorListener.onErrorResponse(new VolleyError("No Internet Connection"));
			}
		}
	}

	/**
	 * readOffersString is passed through unchanged as offers_read; this method neither builds nor
	 * checks its format.
	 */
	public static void getNearbyOffers(String readOffersString ,final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("offers_read", readOffersString));
		addRequest(Request.Method.POST, EndpointsURL.RadarOffers, params,
				listener, errorListener);
	}

	public static void getImageData(final String imageID,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("image_id", imageID));
		addRequest(Request.Method.POST, EndpointsURL.ImageDetails, params,
				listener, errorListener);
	}

	/**
	 * All three ids are appended even when null or empty; nothing here decides which of them
	 * apply.
	 */
	public static void reportUser(final String user_id, final String image_id,
			final String comment_id,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("user_id", user_id));
		params.add(new BasicNameValuePair("image_id", image_id));
		params.add(new BasicNameValuePair("comment_id", comment_id));
		addRequest(Request.Method.POST, EndpointsURL.ReportUser, params,
				listener, errorListener);
	}

	public static void deleteComment(final String image_id,
			final String comment_id,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("comment_id", comment_id));
		params.add(new BasicNameValuePair("image_id", image_id));
		addRequest(Request.Method.POST, EndpointsURL.DeleteComment, params,
				listener, errorListener);
	}

	public static void addComment(final String imageId,
			final String commentText,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("comment_text", commentText));
		params.add(new BasicNameValuePair("image_id", imageId));
		addRequest(Request.Method.POST, EndpointsURL.AddComment, params,
				listener, errorListener);
	}

	/**
	 * user_id names the account; unFollow sends the identical payload to a different URL.
	 */
	public static void follow(final String userId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("user_id", userId));
		addRequest(Request.Method.POST, EndpointsURL.FollowPerson, params,
				listener, errorListener);
	}

	public static void unFollow(final String userId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("user_id", userId));
		addRequest(Request.Method.POST, EndpointsURL.UnfollowPerson, params,
				listener, errorListener);
	}

	public static void deleteImage(final String imageId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("image_id", imageId));
		addRequest(Request.Method.POST, EndpointsURL.DeleteImage, params,
				listener, errorListener);
	}

	/**
	 * Sends the Facebook id, link, user name and access token along with the common set. That set
	 * includes the session credentials whenever a session is valid.
	 */
	public static void uploadFBData(final String FBId, final String FBLink,
			final String FBUserName, final String FBToken,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("facebook_id", FBId));
		params.add(new BasicNameValuePair("facebook_link", FBLink));
		params.add(new BasicNameValuePair("facebook_username", FBUserName));
		params.add(new BasicNameValuePair("facebook_access_token", FBToken));

		addRequest(Request.Method.POST, EndpointsURL.FBUploadToken, params,
				listener, errorListener);
	}

	/**
	 * Overload taking arbitrary Twitter fields. Every entry of twitterInfo is flattened to strings
	 * by addHashTableParams and appended after the common set. A key that repeats a common one,
	 * such as UUID, therefore appears twice in the list.
	 */
	public static void uploadTwitterData(
			Hashtable<String, Object> twitterInfo,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = createAllParams();

		params = addHashTableParams(params, twitterInfo);

		addRequest(Request.Method.POST, EndpointsURL.TwitterUploadToken, params,
				listener, errorListener);
	}

	/**
	 * SpecifiedUrl is sent as the post text itself under facebook_post_text, together with the
	 * image and account ids.
	 */
	public static void ShareOnFB(final String SpecifiedUrl,
			final String imageId, final String FBId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("facebook_post_text", SpecifiedUrl));
		params.add(new BasicNameValuePair("image_id", imageId));
		params.add(new BasicNameValuePair("facebook_id", FBId));

		addRequest(Request.Method.POST, EndpointsURL.ShareFBImage, params,
				listener, errorListener);
	}

	/**
	 * Twitter counterpart of ShareOnFB; no account id is sent.
	 */
	public static void ShareOnTwitter(final String SpecifiedUrl,
			final String imageId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("twitter_post_text", SpecifiedUrl));
		params.add(new BasicNameValuePair("image_id", imageId));
		addRequest(Request.Method.POST, EndpointsURL.ShareTwitterImage, params,
				listener, errorListener);
	}

	/**
	 * Login still starts from createAllParams. Before any session exists, the list simply lacks
	 * cur_user_id and cur_user_secret.
	 */
	public static void loginWithFB(final String FBId, final String FBEmail,
			final String FBLink, final String FBUserName,
			final String FBToken, final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("facebook_id", FBId));
		params.add(new BasicNameValuePair("facebook_email", FBEmail));
		params.add(new BasicNameValuePair("facebook_link", FBLink));
		params.add(new BasicNameValuePair("facebook_username", FBUserName));
		params.add(new BasicNameValuePair("facebook_access_token", FBToken));

		addRequest(Request.Method.POST, EndpointsURL.FBLogin, params, listener,
				errorListener);
	}

	/**
	 * Mirrors loginWithFB with the Google fields, except that this method has no shared
	 * account-link call here.
	 */
	public static void loginWithGoogle(final String GoogleId,
			final String GoogleEmail, final String GoogleLink,
			final String GoogleUserName, final String GoogleToken,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("google_id", GoogleId));
		params.add(new BasicNameValuePair("google_email", GoogleEmail));
		params.add(new BasicNameValuePair("google_link", GoogleLink));
		params.add(new BasicNameValuePair("google_username", GoogleUserName));
		params.add(new BasicNameValuePair("google_access_token", GoogleToken));
		addRequest(Request.Method.POST, EndpointsURL.GoogleLogin, params,
				listener, errorListener);
	}

	/**
	 * The username argument is sent under the key "email", not under a user name key.
	 */
	public static void loginWithEmail(final String username,
			final String password,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("email", username));
		params.add(new BasicNameValuePair("password", password));

		addRequest(Request.Method.POST, EndpointsURL.EmailLogin, params,
				listener, errorListener);
	}

	/**
	 * Although username is the first argument, email is appended first, under "email", and the
	 * name follows under "user_name".
	 */
	public static void checkUser(final String username, final String email,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("user_name", username));
		addRequest(Request.Method.POST, EndpointsURL.UserCheck, params,
				listener, errorListener);
	}

	/**
	 * No target id is sent, unlike loadUserProfile, so the request carries only the common set and
	 * whatever session fields it holds.
	 */
	public static void getUserProfile(
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		addRequest(Request.Method.POST, EndpointsURL.UserProfile, params,
				listener, errorListener);
	}

	/**
	 * bio is sent under the key "descr". All seven fields are appended even when null or empty.
	 */
	public static void signUpWithEmail(final String email,
			final String password, final String userName,
			final String realName, final String bio, final String url,
			final String city, final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("user_name", userName));
		params.add(new BasicNameValuePair("real_name", realName));
		params.add(new BasicNameValuePair("descr", bio));
		params.add(new BasicNameValuePair("url", url));
		params.add(new BasicNameValuePair("city", city));

		addRequest(Request.Method.POST, EndpointsURL.EmailSignup, params,
				listener, errorListener);
	}

	/**
	 * Multipart upload built directly rather than through addRequest. Its form pairs hold only the
	 * login fields, so no location, version, currency or UUID is sent. The bitmap and fileName go
	 * to MultipartRequest as given.
	 */
	public static void uploadUserProfileImage(Bitmap bm, String fileName,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = addLoginParams(null);

		MultipartRequest req = new MultipartRequest(Request.Method.POST,
				EndpointsURL.UploadUserProfileImage, params, listener,
				errorListener, bm, fileName, 75);

		// Same tagging rule as addRequest, applied through Rest.addMultiPartRequest.
		if (listener != null) {
			Rest.addMultiPartRequest(req, listener.getClass().getName());
		} else {
			Rest.addMultiPartRequest(req);
		}

	}

	/**
	 * Same fields as signUpWithEmail except the password, which is not sent here; changePassword
	 * sends a new one.
	 */
	public static void updateUserProfile(final String email,
			final String userName, final String realName, final String bio,
			final String url, final String city,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("user_name", userName));
		params.add(new BasicNameValuePair("real_name", realName));
		params.add(new BasicNameValuePair("descr", bio));
		params.add(new BasicNameValuePair("url", url));
		params.add(new BasicNameValuePair("city", city));

		addRequest(Request.Method.POST, EndpointsURL.UpdateUserProfile, params,
				listener, errorListener);
	}

	/**
	 * Starts from an empty list instead of createAllParams, so only user_email is sent: no
	 * session, device or version fields.
	 */
	public static void requestPasswordReset(final String email,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_email", email));

		addRequest(Request.Method.POST, EndpointsURL.PasswordReset, params,
				listener, errorListener);
	}

	/**
	 * Second uploadTwitterData overload. It sends a fixed token and secret pair under its own
	 * keys, to a different URL than the Hashtable version.
	 */
	public static void uploadTwitterData(String accessToken,
			String tokenSecret, final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();

		params.add(new BasicNameValuePair("twitter_access_token", accessToken));
		params.add(new BasicNameValuePair("twitter_access_token_secret",
				tokenSecret));

		addRequest(Request.Method.POST, EndpointsURL.UploadTwitter, params,
				listener, errorListener);
	}

	/**
	 * Sends the push token, timezone and text mode exactly as given, after the common set.
	 */
	public static void uploadPushConfig(String tokenID, String timeZone,
			String pushMode, final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();

		params.add(new BasicNameValuePair("push_device_token", tokenID));
		params.add(new BasicNameValuePair("push_device_timezone", timeZone));
		params.add(new BasicNameValuePair("push_text_config", pushMode));

		addRequest(Request.Method.POST, EndpointsURL.UploadToken, params,
				listener, errorListener);
	}

	/**
	 * Uses the same UploadToken URL as uploadPushConfig but sends only push_device_token, without
	 * timezone or text mode.
	 */
	public static void deletePushConfig(String tokenID,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();

		params.add(new BasicNameValuePair("push_device_token", tokenID));

		addRequest(Request.Method.POST, EndpointsURL.UploadToken, params,
				listener, errorListener);
	}

	public static void disconnectGoogle(
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();

		addRequest(Request.Method.POST, EndpointsURL.DisconnectGoogle, params,
				listener, errorListener);
	}

	/**
	 * Builds a report about a failed CustomRequest and queues it like any other request. The
	 * report holds the request's URL, its params rendered by toString, the build version and the
	 * error's message. When an HTTP response exists, it also holds the decoded body and the status
	 * code. The common set is created before the try block. If any step inside throws, including
	 * on a null request or error, the stack trace is printed and the report is still queued with
	 * whatever fields were added before that step.
	 */
	public static void sendErrorToServer(final VolleyError error,
			final CustomRequest request,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) throws AuthFailureError {

		ArrayList<BasicNameValuePair> params = createAllParams();

		try{

		params.add(new BasicNameValuePair("request", request.getUrl()));
		params.add(new BasicNameValuePair("postData", request.getParams()
				.toString()));
		params.add(new BasicNameValuePair("build",Endpoints.getVersion()));

		// networkResponse is null when the failure produced no HTTP response, such as a timeout or
		// no connection. In that case neither the body nor the status code is sent.
		if (error.networkResponse != null) {

			// Decodes the raw body bytes with the charset named in the response headers;
			// HttpHeaderParser falls back to its default when none is named.
			String responseString = new String(error.networkResponse.data,
					HttpHeaderParser.parseCharset(error.networkResponse.headers));

			params.add(new BasicNameValuePair("response", responseString));
			// Status code as decimal text, e.g. 500 becomes "500".
			params.add(new BasicNameValuePair("responseCode", String.valueOf(error.networkResponse.statusCode)));

		}

		// getLocalizedMessage is null for errors built without a message, and errorDescription is
		// then left out.
		if (error.getLocalizedMessage() != null) {
			params.add(new BasicNameValuePair("errorDescription", error
					.getLocalizedMessage()));
		}

		}catch(Exception ex){
			// should NEVER happen
			ex.printStackTrace();
		}

		addRequest(Request.Method.POST, EndpointsURL.ReportError, params,
				listener, errorListener);
	}

	public static void getSuggested(final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		addRequest(Request.Method.POST, EndpointsURL.GetSuggested,
				params, listener, errorListener);
	}


	/**
	 * Same connectivity gate as getFeed: when checkInternetAndAlert returns false, nothing is
	 * queued and no listener fires.
	 */
	public static void getOffers(final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		//require internet check
		if (ConnectivityHelper.checkInternetAndAlert(Allavia.getInstance()
				.getCurrentActivity())) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		addRequest(Request.Method.POST, EndpointsURL.DownloadOffers,
				params, listener, errorListener);
		}
	}

	/**
	 * Adds user_id to pick whose profile is loaded, in contrast to getUserProfile, which sends no
	 * target.
	 */
	public static void loadUserProfile(String userId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("user_id", userId));
		addRequest(Request.Method.POST, EndpointsURL.LoadProfile, params,
				listener, errorListener);
	}

	/**
	 * Posts to the same DownloadFeed URL as getFeed but adds user_id and takes the feed id as a
	 * string. It has no connectivity check.
	 */
	public static void loadUserProfilePagingData(String userId, String feedId,
			int start, int count, final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("user_id", userId));
		params.add(new BasicNameValuePair("id", feedId));
		params.add(new BasicNameValuePair("start", Integer.toString(start)));
		params.add(new BasicNameValuePair("count", Integer.toString(count)));
		addRequest(Request.Method.POST, EndpointsURL.DownloadFeed, params,
				listener, errorListener);
	}

	public static void loadFollowData(String userId, boolean getFollowings,
			int start, int count, final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("user_id", userId));
		// The feed value selects the list: "followings" when getFollowings is true, "followers"
		// otherwise.
		if (getFollowings) {
			params.add(new BasicNameValuePair("feed", "followings"));
		} else {
			params.add(new BasicNameValuePair("feed", "followers"));
		}


			// Paging fields go out only when start is greater than zero. For example, start 0 with
			// count 20 sends neither, so count is ignored on the first call, while start 20 with
			// count 20 sends both.
			if (start > 0) {
				params.add(new BasicNameValuePair("start", Integer
						.toString(start)));
				params.add(new BasicNameValuePair("count", Integer.toString(count)));
			}
		addRequest(Request.Method.POST, EndpointsURL.GetFollowData, params,
				listener, errorListener);
	}

	public static void findFriends(String keyword, int start, int count,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("keyword", keyword));
		params.add(new BasicNameValuePair("start", Integer.toString(start)));
		params.add(new BasicNameValuePair("count", Integer.toString(count)));
		addRequest(Request.Method.POST, EndpointsURL.FindFriends, params,
				listener, errorListener);
	}

	public static void getAutoFollow(
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		addRequest(Request.Method.POST, EndpointsURL.GetAutoFollow, params,
				listener, errorListener);
	}

	/**
	 * isInvite is encoded as "1" or "0". imageid is added only for a non-null, non-empty imageId,
	 * so "" and null produce the same request.
	 */
	public static void getInviteText(String type, boolean isInvite,
			String imageId, final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("isinvite", isInvite ? "1" : "0"));
		params.add(new BasicNameValuePair("type", type));
		if (imageId != null && imageId.length() > 0) {
			params.add(new BasicNameValuePair("imageid", imageId));
		}
		addRequest(Request.Method.POST, EndpointsURL.GetInviteText, params,
				listener, errorListener);
	}

	public static void getFBFriends(String FbId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("facebook_id", FbId));
		addRequest(Request.Method.POST, EndpointsURL.GetFBFriends, params,
				listener, errorListener);
	}

	public static void setAutoFollow(boolean autoFollow,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		// String.valueOf gives "true" or "false" here, unlike the "1"/"0" flags used by
		// getInviteText and addSnapDetails.
		params.add(new BasicNameValuePair("follow", String.valueOf(autoFollow)));
		addRequest(Request.Method.POST, EndpointsURL.AutoFollow, params,
				listener, errorListener);
	}

	public static void didInviteFBUser(final String FBId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("facebook_id", FBId));
		addRequest(Request.Method.POST, EndpointsURL.InvitedFBFriend, params,
				listener, errorListener);
	}

	/**
	 * Only the new password is sent beside the common set. The user is identified by the session
	 * fields in that set, and those are absent when no session is valid.
	 */
	public static void changePassword(final String newPassword,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("new_user_password", newPassword));
		addRequest(Request.Method.POST, EndpointsURL.ChangePassword, params,
				listener, errorListener);
	}

	/**
	 * Assembles the common set by hand without addLocationParams, so the device's own position is
	 * never sent. Instead, the search location, when given, fills the same cur_user_latitude and
	 * cur_user_longitude keys. With a null searchLocation, no coordinates are sent at all.
	 */
	public static void getStores(final Location searchLocation,
			boolean isSearching,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = addLoginParams(null);

		params = addVersionParams(params);
		params = addCurrencyParams(params);
		params = addUUIDParams(params);

		if (searchLocation != null) {
			params.add(new BasicNameValuePair("cur_user_latitude",
					Double.toString(searchLocation.getLatitude())));
			params.add(new BasicNameValuePair("cur_user_longitude",
					Double.toString(searchLocation.getLongitude())));
		}

		// isSearching chooses between the two store URLs; the payload is identical for both.
		addRequest(Request.Method.POST,
				isSearching ? EndpointsURL.SearchNearbyStores
						: EndpointsURL.GetStores, params, listener,
				errorListener);
	}

	public static void getStoreData(final String storeId,
			String collectionId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		// The store id travels under the key user_id, the same key other methods use for user ids.
		params.add(new BasicNameValuePair("user_id", storeId));
		params.add(new BasicNameValuePair("collection_id", collectionId));
		addRequest(Request.Method.POST, EndpointsURL.GetStoreData, params,
				listener, errorListener);
	}

	/**
	 * Same keys as getStoreData, plus start and count as decimal strings.
	 */
	public static void getStoreProducts(final String storeId,
			String collectionId, int start, int count,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("user_id", storeId));
		params.add(new BasicNameValuePair("collection_id", collectionId));

		params.add(new BasicNameValuePair("start", Integer.toString(start)));
		params.add(new BasicNameValuePair("count", Integer.toString(count)));

		addRequest(Request.Method.POST, EndpointsURL.GetStoreProducts, params,
				listener, errorListener);
	}

	public static void getMailbox(int start, int count,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("start", Integer.toString(start)));
		params.add(new BasicNameValuePair("count", Integer.toString(count)));
		addRequest(Request.Method.POST, EndpointsURL.GetMailbox, params,
				listener, errorListener);
	}

	/**
	 * First step of a snap upload. It sends only the login fields plus the caller's coordinate
	 * strings under user_latitude and user_longitude. Those keys are distinct from the cur_user_*
	 * pair the common set uses.
	 */
	public static void uploadUserSnapPrepare(String latitude, String longitude,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = addLoginParams(null);
		params.add(new BasicNameValuePair("user_latitude", latitude));
		params.add(new BasicNameValuePair("user_longitude", longitude));

		addRequest(Request.Method.POST, EndpointsURL.UploadImagePrepare,
				params, listener, errorListener);
	}

	/**
	 * Unlike uploadUserProfileImage, the form pairs here carry the whole common set plus image_id.
	 * The file name is always "user_snap.jpg", whatever the caller does.
	 */
	public static void uploadUserSnap(Bitmap bm, String imageId,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();

		params.add(new BasicNameValuePair("image_id", imageId));

		MultipartRequest req = new MultipartRequest(Request.Method.POST,
				EndpointsURL.UploadImage, params, listener, errorListener, bm,
				"user_snap.jpg", 75);

		if (listener != null) {
			Rest.addMultiPartRequest(req, listener.getClass().getName());
		} else {
			Rest.addMultiPartRequest(req);
		}

	}

	/**
	 * date is added only when lastSynchDateString is not null, and the string goes out exactly as
	 * given.
	 */
	public static void getBrandsList(String lastSynchDateString,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = createAllParams();

		if (lastSynchDateString != null) {
			params.add(new BasicNameValuePair("date", lastSynchDateString));
		}

		addRequest(Request.Method.POST, EndpointsURL.GetBrands, params,
				listener, errorListener);
	}

	/**
	 * Sends the login fields, the given coordinates as lat and lon, and query only when it is
	 * non-null; an empty query string is still sent.
	 */
	public static void getFoursquareStores(String lat, String lon,
			String query, final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {

		ArrayList<BasicNameValuePair> params = addLoginParams(null);

		params.add(new BasicNameValuePair("lat", lat));
		params.add(new BasicNameValuePair("lon", lon));
		if (query != null) {
			params.add(new BasicNameValuePair("query", query));
		}

		addRequest(Request.Method.POST, EndpointsURL.GetFoursquareStores,
				params, listener, errorListener);
	}

	/**
	 * Starts from the login fields only. The currency here is therefore the caller's argument
	 * rather than Global.Currency, and version, location and UUID are not sent.
	 */
	public static void addSnapDetails(String imageID, String brand,
			String description, String currency, String price,
			String imageType, boolean shareTwitter, boolean ShareFB,
			String FBId, boolean isEditing, String storeName,
			FoursquareStore storeDetails,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = addLoginParams(null);

		params.add(new BasicNameValuePair("image_id", imageID));
		params.add(new BasicNameValuePair("brand_name", brand));
		params.add(new BasicNameValuePair("description", description));
		params.add(new BasicNameValuePair("currency", currency));
		params.add(new BasicNameValuePair("price", price));
		params.add(new BasicNameValuePair("imageType", imageType));

		// Both share flags are encoded as "1" or "0"; facebook_id follows only for a non-null
		// FBId.
		params.add(new BasicNameValuePair("shareTwitter", shareTwitter ? "1"
				: "0"));
		params.add(new BasicNameValuePair("shareFaceBook", ShareFB ? "1" : "0"));

		if (FBId != null) {
			params.add(new BasicNameValuePair("facebook_id", FBId));
		}

		// storeDetails takes precedence. Without it the store field's name is sent as it is, so an
		// empty one clears the store.
		if (storeDetails != null) {
			params.add(new BasicNameValuePair("store_name", storeDetails
					.getStoreName()));
			params.add(new BasicNameValuePair("store_address", storeDetails
					.getStoreAddress()));
			params.add(new BasicNameValuePair("store_latitude", storeDetails
					.getStoreLat()));
			params.add(new BasicNameValuePair("store_longitude", storeDetails
					.getStoreLong()));
			params.add(new BasicNameValuePair("store_country", storeDetails
					.getStoreCountry()));
			params.add(new BasicNameValuePair("store_state", storeDetails
					.getStoreState()));
			params.add(new BasicNameValuePair("store_city", storeDetails
					.getStoreCity()));
		} else {
			params.add(new BasicNameValuePair("store_name", storeName));
		}

		addRequest(Request.Method.POST, EndpointsURL.UploadImageDetails,
				params, listener, errorListener);
	}

	/**
	 * numOfStarts goes out as noOfStarts in decimal, e.g. 3 becomes "3".
	 */
	public static void checkVersion(int numOfStarts,final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("noOfStarts", Integer
				.toString(numOfStarts)));
		addRequest(Request.Method.POST,
				EndpointsURL.VersionCheck, params, listener,
				errorListener);
		
	}

	/**
	 * inviteType is sent unchanged under the key "what".
	 */
	public static void inviteSent(String inviteType,final Response.Listener<JSONObject> listener, ErrorListener errorListener) {
		
		ArrayList<BasicNameValuePair> params = createAllParams();
		params.add(new BasicNameValuePair("what", inviteType));
		addRequest(Request.Method.POST,
				EndpointsURL.InviteSent, params, listener,
				errorListener);
		
	}

	/**
	 * Starts from the login fields only. type is omitted when null. Paging is sent whenever start
	 * is zero or more, so a negative start turns paging off, while start 0 still sends start and
	 * count, unlike loadFollowData.
	 */
	public static void search(String keyword, String type, int start, int count,
			ArrayList<BasicNameValuePair> filters,
			final Response.Listener<JSONObject> listener,
			ErrorListener errorListener) {
		ArrayList<BasicNameValuePair> params = addLoginParams(null);
		params.add(new BasicNameValuePair("keyword", keyword));
		if (type != null) {
			params.add(new BasicNameValuePair("type", type));
		}
		if (start >= 0) {
			params.add(new BasicNameValuePair("start", Integer.toString(start)));
			params.add(new BasicNameValuePair("count", Integer.toString(count)));
		}
		// filters are appended last and as given. A filter whose name repeats an earlier key adds
		// a second pair rather than replacing the first.
		if (filters != null) {
			params.addAll(filters);
		}
		addRequest(Request.Method.POST, EndpointsURL.Search, params, listener,
				errorListener);

	}
}
