/*
 * Gathers app-wide static helpers into nested classes, one per concern: starting screens and
 * alerts, view height animations, rate prompts, connectivity, a persistent hashed device ID,
 * Facebook sessions, temp files, bitmap decoding and cropping, keyboard and focus, distance units,
 * choosing locations and registering listeners, the shared options menu, analytics labels, Play
 * services checks, geofence replacement, text formatting and relative times. The classes call one
 * another: getUUID hashes through EncryptionHelper, the old-way crop helpers decode through
 * decodeFile and calculateInSampleSize, MenuHelper builds on ActivityHelper, KeyboardHelper and
 * Misc.BlurImage, and RadarHelper times fences with TimeHelper.fromServer. RadarHelper keeps its
 * location client and pending intent in static fields that its methods and their callbacks share,
 * and MetricsHelper builds its screen-name map once at class load.
 */
package com.allavia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.SupportMapFragment;
import com.allavia.R;
import com.allavia.Allavia;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.dialog.SelectPhotoDialog;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.interfaces.FBCallback;
import com.allavia.radar.GeofenceObject;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.objects.RadarItem;
import com.allavia.ui.BrowserActivity;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.ImageDetailActivity;
import com.allavia.ui.LoginActivity;
import com.allavia.ui.MailboxActivity;
import com.allavia.ui.SearchActivity;
import com.allavia.ui.SettingsActivity;
import com.allavia.ui.StoreDetailActivity;
import com.allavia.ui.UserProfileActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields or methods of its own; every helper is a static member of one of its nested
 * classes.
 */
public class Util
{

	///
	/// Activity Helper Methods
	/// 
	public static class ActivityHelper
	{
		private static final String	TAG	= ActivityHelper.class.getName();

		/**
		 * Shows the same short generic-problem toast that the activity starters below show when a
		 * launch fails.
		 */
		public static void toastGenericProblem(Activity activity)
		{
			Toast.makeText(activity, activity.getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
		}

		public static void showAlert(Activity activity, String alertTitle, String alertText)
		{
			// Create an alert dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			// OK goes in the negative-button slot with a null listener, which just dismisses the
			// dialog. setCancelable(false) stops the back key and outside taps from closing it.
			dialog.setTitle(alertTitle).setMessage(alertText).setCancelable(false).setNegativeButton(R.string.generic_ok, null).show();
		}

		public static void showAlert(Activity activity, String alertTitle, String alertText, final AlertCallBack callback)
		{
			// Passes null as the positive text, so only the OK button appears and it sits in the
			// negative slot; a press reaches callback.didPressNegativeButton and nothing else.
			showAlert(activity, alertTitle, alertText, null, activity.getString(R.string.generic_ok), callback);
		}

		public static void showAlert(Activity activity, String alertTitle, String alertText, String positiveButtonText, String negativeButtonText, final AlertCallBack callback)
		{
			// Create an alert dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setTitle(alertTitle).setMessage(alertText).setCancelable(false);

			// Each button is added only when its label is non-null, so with both labels null the
			// non-cancelable dialog has no button at all. A null callback is allowed: AlertDialog
			// closes on any button press, and only the callback call is skipped.
			if (negativeButtonText != null)
				dialog.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (callback != null)
							callback.didPressNegativeButton();
					}
				});

			if (positiveButtonText != null)
				dialog.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (callback != null)
							callback.didPressPositiveButton();
					}
				});

			dialog.show();
		}

		public static void showAlertAndFinish(final Activity activity, String alertTitle, String alertText)
		{
			// Create an alert dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			// The dialog cannot be cancelled, so OK is the only way out, and pressing it always
			// finishes the activity that showed the dialog.
			dialog.setTitle(alertTitle).setMessage(alertText).setCancelable(false).setNegativeButton(R.string.generic_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					activity.finish();
				}
			}).show();
		}

		public static void startActivity(Activity activity, Class<?> cls)
		{
			ActivityHelper.startActivity(activity, cls, null);
		}

		public static void startActivity(Activity activity, Class<?> cls, Bundle b)
		{
			Intent i = new Intent();
			// The component is resolved against the application context's package, so cls must be
			// an activity declared for this app.
			i.setComponent(new ComponentName(activity.getApplicationContext(), cls));
			if (b != null)
				i.putExtras(b);
			// Any failure to start, such as an undeclared activity, becomes the generic-problem
			// toast instead of a crash.
			try
			{
				activity.startActivity(i);
			} catch (Exception e)
			{
				Toast.makeText(activity, activity.getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
			}
		}

		public static void startActivityOrBringToFront(Context context, Class<?> cls, Bundle b)
		{
			Intent i = new Intent(context, cls);
			// REORDER_TO_FRONT lifts an existing instance of cls in the task to the top instead of
			// stacking a second copy. Unlike startActivity above, a failure here is only logged
			// and the user sees nothing.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if (b != null)
				i.putExtras(b);
			try
			{
				context.startActivity(i);
			} catch (Exception e)
			{
				Log.e(ActivityHelper.TAG, e.toString());
			}
		}

		public static void startActivityAndClearStack(Context context, Class<?> cls, Bundle b)
		{
			Intent i = new Intent(context, cls);
			// NEW_TASK lets any Context start it; CLEAR_TOP finishes every activity above an
			// existing instance of cls in its task, so the back stack ends at that screen.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (b != null)
				i.putExtras(b);
			try
			{
				context.startActivity(i);
			} catch (Exception e)
			{
				Log.e(ActivityHelper.TAG, e.toString());
			}
		}

		public static void startActivityForResult(Activity activity, Class<?> cls, int code, Bundle b)
		{
			Intent i = new Intent();
			i.setComponent(new ComponentName(activity.getApplicationContext(), cls));
			// setFlags replaces any other flags with SINGLE_TOP alone, so no second copy is
			// created when cls is already on top. The result returns to the caller's
			// onActivityResult with the given code.
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (b != null)
				i.putExtras(b);
			try
			{
				activity.startActivityForResult(i, code);
			} catch (Exception e)
			{
				Toast.makeText(activity, activity.getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
				Log.e(ActivityHelper.TAG, e.toString());
			}
		}

		/**
		 * Each known eventType picks a target screen and a bundle key for eventId; unknown types
		 * do nothing, and a null eventType throws because equals is called on it. Example:
		 * ("store", "7") opens StoreDetailActivity with store_id "7". offer and feed both open
		 * HomeActivity and differ only in the selFragment value, while inbox and home ignore
		 * eventId. Every launch goes through startActivityOrBringToFront.
		 */
		public static void parseDeepLinking(Context context, String eventType, String eventId)
		{
			if (eventType.equals("image"))
			{
				Bundle b = new Bundle();
				b.putString("image_id", eventId);
				ActivityHelper.startActivityOrBringToFront(context, ImageDetailActivity.class, b);
			} else if (eventType.equals("user"))
			{
				Bundle b = new Bundle();
				b.putString("user_id", eventId);
				ActivityHelper.startActivityOrBringToFront(context, UserProfileActivity.class, b);
			} else if (eventType.equals("offer"))
			{
				Bundle b = new Bundle();
				b.putString("selFragment", "offer");
				b.putString("selFragmentData", eventId);
				ActivityHelper.startActivityOrBringToFront(context, HomeActivity.class, b);
			} else if (eventType.equals("inbox"))
				ActivityHelper.startActivityOrBringToFront(context, MailboxActivity.class, null);
			else if (eventType.equals("feed"))
			{
				Bundle b = new Bundle();
				b.putString("selFragment", "home");
				b.putString("selFragmentData", eventId);
				ActivityHelper.startActivityOrBringToFront(context, HomeActivity.class, b);
			} else if (eventType.equals("home"))
				ActivityHelper.startActivityOrBringToFront(context, HomeActivity.class, null);
			else if (eventType.equals("url"))
			{
				Bundle b = new Bundle();
				b.putString("url", eventId);
				ActivityHelper.startActivityOrBringToFront(context, BrowserActivity.class, b);
			} else if (eventType.equals("store"))
			{
				Bundle b = new Bundle();
				b.putString("store_id", eventId);
				ActivityHelper.startActivityOrBringToFront(context, StoreDetailActivity.class, b);
			}
		}

		public static void openWebPage(Activity activity, String url)
		{
			if (TextUtils.isEmpty(url))
				Toast.makeText(activity, "Website URL not available", Toast.LENGTH_SHORT).show();
			else
				try
				{
					String lower = url.toLowerCase(Locale.getDefault());
					if (!lower.startsWith("http://") && !lower.startsWith("https://"))
						url = "http://" + url;
					else
						Log.i(ActivityHelper.TAG, "openWebPage: valid site");

					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
					activity.startActivity(intent);
				} catch (Exception e)
				{
					Toast.makeText(activity, activity.getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
					Log.e(ActivityHelper.TAG, e.toString());
				}
		}

		public static String validateURL(String url)
		{
			String s = url.toLowerCase(Locale.getDefault());
			if (!s.startsWith("http://") && !s.startsWith("https://"))
				s = "http://" + s;

			return s;
		}

		public static void notifyServerInvite(String inviteType)
		{
			// Both listeners are null, so neither the reply nor an error is seen here.
			Endpoints.inviteSent(inviteType, null, null);
		}
	}

	///
	/// Animation Helper Methods
	/// 
	static public class AnimationHelper
	{
		public static void restore(final View v, int duration, final int targetHeight, Animation.AnimationListener listener)
		{
			// Uses a new OvershootInterpolator, so in-between frames pass the target before the
			// final WRAP_CONTENT frame.
			AnimationHelper.restore(v, duration, targetHeight, listener, new OvershootInterpolator());
		}

		public static void restore(final View v, int duration, final int targetHeight, Animation.AnimationListener listener, Interpolator ip)
		{
			// Read once, when the call is made. A view that has not been measured reports 0 here,
			// and the animation then grows from zero height.
			final int initialHeight = v.getMeasuredHeight();

			Animation a = new Animation()
			{

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					// The last frame switches to WRAP_CONTENT so the view keeps resizing with its
					// content afterwards. targetHeight only shapes the in-between frames. This
					// relies on the interpolator ending at exactly 1.0. With an overshoot
					// interpolator, values above 1 mid-run push the height past the target
					// briefly. Example: with initial 0 and target 200, t=0.5 gives 100.
					v.getLayoutParams().height = interpolatedTime == 1.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (initialHeight + (targetHeight - initialHeight) * interpolatedTime);
					// A changed LayoutParams height has no effect until the next layout pass,
					// which is requested on every frame.
					v.requestLayout();
				}

				@Override
				public boolean willChangeBounds()
				{
					// Tells the framework that the animated view's bounds change, which holds
					// because each frame rewrites its height.
					return true;
				}
			};

			a.setDuration(duration);
			// A null interpolator leaves the Animation default in place, and a null listener
			// attaches none.
			if (ip != null)
				a.setInterpolator(ip);
			if (listener != null)
				a.setAnimationListener(listener);

			v.startAnimation(a);

		}

		public static void shrink(final View v, int duration, final int finalHeight, Animation.AnimationListener listener)
		{
			// Same overshoot default as restore; here the overshoot briefly takes the height below
			// finalHeight.
			AnimationHelper.shrink(v, duration, finalHeight, listener, new OvershootInterpolator());
		}

		public static void shrink(final View v, int duration, final int finalHeight, Animation.AnimationListener listener, Interpolator ip)
		{
			final int initialHeight = v.getMeasuredHeight();

			Animation a = new Animation()
			{
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					// Height moves linearly with interpolatedTime, and unlike restore the last
					// frame keeps a fixed pixel height. Example: from 300 to 100 at t=0.5 gives
					// 300 - 100 = 200, and an overshoot value of 1.2 gives 300 - 240 = 60.
					v.getLayoutParams().height = initialHeight - (int) ((initialHeight - finalHeight) * interpolatedTime);
					v.requestLayout();
				}

				@Override
				public boolean willChangeBounds()
				{
					return true;
				}
			};

			a.setDuration(duration);
			if (ip != null)
				a.setInterpolator(ip);
			if (listener != null)
				a.setAnimationListener(listener);

			v.startAnimation(a);

		}

		public static void expandOrCollapse(final View v, boolean expand)
		{
			ScaleAnimation anim;
			// With these four arguments ScaleAnimation scales only the Y axis about the view's
			// top-left corner. It changes drawing only, not layout, so the view keeps its full
			// space for the whole run.
			if (expand)
			{
				anim = new ScaleAnimation(1f, 1f, 0f, 1f);
				// Made visible before the animation starts so the growing frames can be drawn at
				// all.
				v.setVisibility(View.VISIBLE);
			} else
			{
				// Collapsing keeps the view visible while it shrinks and sets GONE only in
				// onAnimationEnd, after the last frame.
				anim = new ScaleAnimation(1f, 1f, 1f, 0f);
				Animation.AnimationListener collapselistener = new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						v.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{						
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}
				};
				anim.setAnimationListener(collapselistener);
			}

			// A fixed 500 ms for both directions; the overshoot makes an expanding view scale a
			// little past full height before it settles.
			anim.setDuration(500);
			anim.setInterpolator(new OvershootInterpolator());
			v.startAnimation(anim);
		}

	}

	///
	/// Helper methods to rate the App
	/// 
	static public class AppRater
	{
		/**
		 * Minimum number of days since the popup was last shown.
		 */
		private final static int	DAYS_INTERVAL_PROMPT	= 2;
		/**
		 * The prompt appears only on launch counts that are multiples of this value.
		 */
		private final static int	LAUNCHES_UNTIL_PROMPT	= 10;

		public static boolean showRate(Context mContext)
		{
			final int numberOfStarts = AllaviaSession.getNumberOfStarts(mContext);
			final long numberOfDays = AllaviaSession.getDaysSinceLastPopupShown(mContext);
			boolean show = false;

			// All three conditions must hold. Example: 20 starts and 3 days since the last popup
			// gives 20 % 10 == 0 and shows; 25 starts does not. 0 starts also gives 0 % 10 == 0,
			// but the > 1 test rules it out.
			if ((numberOfDays >= DAYS_INTERVAL_PROMPT) && ((numberOfStarts % LAUNCHES_UNTIL_PROMPT) == 0) && (numberOfStarts > 1))
			{
				show = true;
				// A true result records the shown date at once, so the check itself starts the
				// next waiting period and its result should be acted on.
				AllaviaSession.setPopupShownDate(mContext);
			}

			return show;
		}
	}

	///
	/// Connectivity Helper Methods
	/// 
	public static class ConnectivityHelper
	{
		/**
		 * 
		 * @param context
		 *            - the context to check connectivity from
		 * @return true if the App is connected to Wifi
		 */
		public static boolean isConnectedToWifi(Context context)
		{
			final boolean WIFI = true;
			boolean connected = false;

			if (context != null)
			{
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
				boolean wifi = false;

				if (connected)
				{
					wifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
				}

				// Overwrites the connection result with whether the active network is Wi-Fi: true
				// only when a network exists, is connected or still connecting, and has type
				// TYPE_WIFI. A null context or no active network gives false.
				connected = wifi == WIFI;
			}

			return connected;
		}

		/**
		 * 
		 * @param context
		 *            - the context to check connectivity from
		 * @return true if the App is connected to the Internet
		 */
		public static boolean isConnectedToInternet(Context context)
		{
			boolean connected = false;

			if (context != null)
			{
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

				// Requires a finished connection: a network that is still connecting counts as
				// offline here, unlike in isConnectedToWifi.
				connected = activeNetwork != null && activeNetwork.isConnected();
			}

			return connected;
		}

		/**
		 * 
		 * @param context
		 *            - the context to check connectivity from
		 * @return true if the App is connected to the Internet
		 *         otherwise, shows an alert with a "No Internet" message
		 */
		public static boolean checkInternetAndAlert(Context context)
		{
			boolean connected = false;

			if (ConnectivityHelper.isConnectedToInternet(context))
				connected = true;
			else if (context != null)
			{
				// The alert needs a context that can host a dialog window, such as an Activity. A
				// null context returns false without any alert.
				new AlertDialog.Builder(context).setTitle(R.string.dlg_connection_problem_title).setMessage(R.string.no_internet).setCancelable(false)
						.setNegativeButton(R.string.generic_ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						}).show();
			}

			return connected;
		}
	}

	///
	/// Device Helper Methods
	/// 
	public static class DeviceHelper
	{
		private static final String	TAG	= DeviceHelper.class.getName();

		public static String getUUID(Context context)
		{
			// A stored value is returned as it is. Otherwise the sources are tried in the order
			// Android ID, telephony device ID, random UUID; the winner is hashed and stored, so
			// later calls return the same hash.
			String uid = getStoredUid(context);

			if (TextUtils.isEmpty(uid))
			{
				uid = getAndroidId(context);
				if (TextUtils.isEmpty(uid))
				{
					uid = getImei(context);
					if (TextUtils.isEmpty(uid))
					{
						uid = getFailsafeId();
					}
				}

				try
				{
					// SHA-1 turns whichever source won into 40 upper-case hex characters, so the
					// stored ID has one format.
					uid = EncryptionHelper.sha1Hash(uid);
				} catch (Exception e)
				{
					Log.e(TAG, "Could not encrypt unique ID");
				}

				setStoredUid(context, uid);
			}

			return uid;
		}

		/**
		 * Reads Settings.Secure.ANDROID_ID and returns null when that text is empty, which sends
		 * getUUID on to the next source.
		 */
		private static String getAndroidId(Context context)
		{
			String uid = null;
			String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			if (TextUtils.isEmpty(androidId))
			{
				Log.w(TAG, "Problem with manufacturer's Android ID: " + androidId);
			}
			else
				uid = androidId;

			Log.i(TAG, "getAndroidId(): android id is: " + uid);

			return uid;
		}

		private static String getImei(Context context)
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String uid;

			// Without a telephony service the empty string is returned, and getUUID treats it like
			// a missing ID.
			if (tm == null)
			{
				Log.e(TAG, "getImei(): telephony manager null");
				uid = "";
			}
			else
			{
				// A null or empty device ID here makes getUUID fall through to the random UUID.
				uid = tm.getDeviceId();
				Log.i(TAG, "getImei(): imei is: " + uid);
			}

			return uid;
		}

		private static String getFailsafeId()
		{
			// A new random value on every call. It stays stable only because getUUID stores it.
			String uid = UUID.randomUUID().toString();

			Log.i(TAG, "getAndroidId(): client produced failsafe ID of: " + uid);

			return uid;
		}

		private static String getStoredUid(Context context)
		{
			// Default shared preferences under the key spkey_uuid; null until setStoredUid has run
			// once.
			return PreferenceManager.getDefaultSharedPreferences(context).getString("spkey_uuid", null);
		}

		private static void setStoredUid(Context context, String uid)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// commit() writes synchronously, so the ID is persisted before getUUID returns.
			sp.edit().putString("spkey_uuid", uid).commit();
		}

		public static boolean hasSMSAbility()
		{
			boolean hasSMS = false;

			TelephonyManager telMgr = (TelephonyManager) Allavia.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (telMgr != null)
			{
				int simState = telMgr.getSimState();
				// Judges SMS ability by SIM state alone: only SIM_STATE_READY counts, so an
				// absent, locked or unknown SIM gives false.
				hasSMS = simState == TelephonyManager.SIM_STATE_READY;
			}

			return hasSMS;
		}

		public static boolean hasPhoneAbility()
		{
			boolean hasPhone = false;

			TelephonyManager telMgr = (TelephonyManager) Allavia.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (telMgr != null)
			{
				int phoneType = telMgr.getPhoneType();
				// Any radio type other than PHONE_TYPE_NONE, such as GSM, CDMA or SIP, counts as
				// phone ability.
				hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
			}

			return hasPhone;
		}

	}

	///
	/// Encryption Helper Methods
	/// 
	static public class EncryptionHelper
	{
		public static String sha1Hash(String toHash)
		{
			String hash = null;

			try
			{
				// Hashes the UTF-8 bytes of the input. A null input throws from getBytes, which
				// the catches below do not cover; either caught exception leaves the result null.
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				byte[] bytes = toHash.getBytes("UTF-8");
				digest.update(bytes, 0, bytes.length);
				bytes = digest.digest();

				// Upper-case hex representation of the digest
				StringBuilder sb = new StringBuilder();
				for (byte b : bytes)
					sb.append(String.format("%02X", b));

				hash = sb.toString();
			} catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			return hash;
		}
	}

	///
	/// Facebook Helper Methods
	/// 
	public static class FacebookHelper
	{
		public static boolean hasPermissions(Session activeSession, List<String> permissions)
		{
			List<String> activePermissions = activeSession.getPermissions();
			// True when every requested permission is among the session's; an empty request list
			// is always satisfied.
			return activePermissions.containsAll(permissions);
		}

		public static boolean isFBConfigured(List<String> permissions)
		{
			boolean configured = false;
			Session activeSession = Session.getActiveSession();

			// An open session counts as configured when it holds at least one permission and, when
			// permissions is non-null, every requested one.
			if (activeSession != null && !activeSession.isClosed())
			{
				List<String> activePermissions = activeSession.getPermissions();
				if (activePermissions.size() != 0)
					configured = permissions != null ? FacebookHelper.hasPermissions(activeSession, permissions) : true;
			} else
			{
				// No usable active session: build one from the cached token, if any
				Session session = new Session.Builder(Allavia.getAppContext()).build();
				// A session built from the application context loads any cached token and becomes
				// the active session even when this method then returns false; the requested
				// permissions are not checked on this path.
				Session.setActiveSession(session);

				if (session.getAccessToken() != null && !session.getAccessToken().isEmpty())
					configured = true;
			}

			return configured;
		}

		public static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions, boolean didFBRetry, FBCallback fbCallback)
		{
			Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
			Session session = new Session.Builder(activity).build();

			// Without login UI, only a session whose cached token loaded (CREATED_TOKEN_LOADED)
			// may open, and every other case returns null. On the first attempt the cached token
			// is also cleared and fbCallback is asked to start a new login; with didFBRetry true
			// that step is skipped, so it does not repeat.
			if (!SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) && !allowLoginUI)
			{
				if (!didFBRetry)
				{
					session.closeAndClearTokenInformation();

					if (fbCallback != null)
						fbCallback.startFBLogin();
				}
				session = null;
			} else
			{
				Session.setActiveSession(session);
				// Made the active session before opening, so Session.getActiveSession returns it
				// while callback receives its state changes.
				session.openForRead(openRequest);
			}

			return session;
		}

		public static void promptForFBAuth(Activity activity, final FBCallback fbCallback)
		{
			new AlertDialog.Builder(activity).setTitle(R.string.fb_not_config).setMessage(R.string.fb_config_ask).setCancelable(false)
					.setPositiveButton(R.string.generic_config_now, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Only the positive button starts login; Not now just closes the
							// dialog.
							if (fbCallback != null)
								fbCallback.startFBLogin();
						}
					}).setNegativeButton(R.string.generic_not_now, null).show();
		}

		public static void uploadFBData(GraphUser user, Session session, final Context ctx, final FBCallback fbCallback)
		{
			// The Facebook ID is saved locally before the request, so it stays saved whatever the
			// upload result.
			AllaviaSession.setCurUserFBId(ctx, user.getId());

			Endpoints.uploadFBData(user.getId(), user.getLink(), user.getUsername(), session.getAccessToken(), new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					try
					{
						if (!Rest.hasServerError(response) && response.has("status"))
						{
							// An ok status in any letter case reports success; any other status
							// reports failure with the server's message or the default text.
							if (response.getString("status").equalsIgnoreCase("ok"))
							{
								if (fbCallback != null)
									fbCallback.didUploadFBData();
							} else if (fbCallback != null)
								fbCallback.didFailToUploadFBData(Rest.getErrorMessageOrDefault(response));
						}
					} catch (JSONException e)
					{
						// A malformed reply reports failure with the generic-problem text.
						if (fbCallback != null)
							fbCallback.didFailToUploadFBData(ctx.getString(R.string.generic_problem));
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// Failures at the transport level pass the raw VolleyError to the callback
					// instead of a message.
					if (fbCallback != null)
						fbCallback.didGotErrorForUpload(error);
				}
			});
		}
	}

	///
	/// File Helper Methods
	/// 

	static public class FileHelper
	{
		/**
		 * 
		 * @param filePath
		 * @return Extension of the given file path
		 */
		public static String getFileExtension(String filePath)
		{
			String extension = "";

			// Takes the text after the last dot, with its case kept: "a.tar.gz" gives "gz", and a
			// name ending in a dot or with no dot at all gives the empty string.
			int pos = filePath.lastIndexOf(".");
			if (pos != -1)
				extension = filePath.substring(pos + 1, filePath.length());

			return extension;
		}

		/**
		 * 
		 * @param context
		 * @return a temp File object for the given context
		 * @throws Exception if there is a problem creating or accessing the file
		 */
		public static File getTempFile(Context context) throws Exception
		{
			File f = null;

			File dir;

			// External storage is used when it is mounted, otherwise the app's cache directory. A
			// missing directory is created, and failure to create it throws.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				dir = new File(Environment.getExternalStorageDirectory() + "/Allavia/temp/");
			else
				dir = context.getCacheDir();

			if (!dir.exists())
				if (!dir.mkdirs())
					throw new Exception("Cannot create temp file dir");

			// Always the same name, so every caller gets the same path and overwrites earlier temp
			// content; the file itself is not created here.
			f = new File(dir, "temp");

			return f;
		}

	}

	///
	/// Image / Bitmap Helper Methods
	/// 
	static public class ImageHelper
	{
		private static final String	TAG	= ImageHelper.class.getName();

		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
		{
			// Raw height and width of image
			int height = options.outHeight;
			int width = options.outWidth;
			int inSampleSize = 1;

			// No downsampling unless the image is larger than the request in some dimension.
			// Example: 4000 by 3000 against 1000 by 1000 gives ratios 4 and 3, so 3 is chosen, and
			// BitmapFactory rounds a sample size down to a power of two, so the decode uses 2.
			// Unknown bounds (0 or -1) keep 1.
			if (height > reqHeight || width > reqWidth)
			{

				// Calculate ratios of height and width to requested height and width
				int heightRatio = Math.round((float) height / (float) reqHeight);
				int widthRatio = Math.round((float) width / (float) reqWidth);

				// Choose the smallest ratio as inSampleSize value, this will guarantee
				// a final image with both dimensions larger than or equal to the
				// requested height and width.
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}

			return inSampleSize;
		}

		/**
		 * 
		 * @param f
		 * @param requiredSize
		 * @return scaled Bitmap of the given file
		 * @throws IOException
		 */
		public static Bitmap decodeFile(File f, int requiredSize) throws IOException
		{
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// First pass reads only the header into o.outWidth and o.outHeight, without allocating
			// any pixels.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);

			fis.close();

			// Find the correct scale value
			o.inSampleSize = ImageHelper.calculateInSampleSize(o, requiredSize, requiredSize);

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;

			// The first stream has been consumed, so the file is opened again for the real decode;
			// the result is null when the file is not a decodable image.
			fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			return b;
		}
	

		public static Bitmap decodeFile(Uri bitmapUri, int requiredSize, Context ctx) throws IOException
		{
			ContentResolver cr = ctx.getContentResolver();
			// Same two-pass scheme as the File version, read through the ContentResolver; each
			// openInputStream can throw FileNotFoundException, which the throws clause passes up.
			InputStream input = cr.openInputStream(bitmapUri);
			
			// Decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeStream(input, null, options);
			input.close();
					
			// Find the correct scale value
			options.inSampleSize = ImageHelper.calculateInSampleSize(options, requiredSize, requiredSize);
			
			// Decode with inSampleSize from a fresh stream
			options.inJustDecodeBounds = false;
			input = cr.openInputStream(bitmapUri);
			Bitmap b = BitmapFactory.decodeStream(input, null, options);
			input.close();

			return b;
		}

		/**
		 * 
		 * @param fileName
		 * @return the mimetype of the given filename
		 */
		public static String toMimeType(String fileName)
		{
			String mimeType = null;
			String ext = FileHelper.getFileExtension(fileName);

			// No extension gives the empty string; otherwise the platform table is asked, and an
			// extension it does not know gives null.
			if (ext.length() == 0)
				mimeType = "";
			else
			{
				MimeTypeMap map = MimeTypeMap.getSingleton();
				mimeType = map.getMimeTypeFromExtension(ext);
			}

			return mimeType;
		}

		/**
		 * 
		 * @param photo
		 * @return the rotational angle of the photo (if any)
		 */
		public static int getImageOrientation(String photo)
		{

			int imageangle = 0;
			try
			{
				File f = new File(photo);
				ExifInterface exif = new ExifInterface(f.getPath());

				// A missing tag reads as 1, normal orientation. Only the three pure rotations map
				// to an angle; mirrored orientations, and any read error, give 0.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
					imageangle = 90;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
					imageangle = 180;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
					imageangle = 270;

			} catch (IOException e)
			{
				Log.w(ImageHelper.TAG, "Error in getting image orienation angle: " + e.getLocalizedMessage());
			}

			return imageangle;
		}

		/**
		 * 
		 * @param photo
		 * @return a Bitmap of the photo with any proper rotation
		 */
		public static Bitmap orientImage(String photo)
		{
			Bitmap bm = null;
			try
			{
				// Decodes at full resolution without sampling, so a large photo can hit the
				// OutOfMemoryError caught below. If that happens during rotation, the unrotated
				// bitmap is returned.
				bm = BitmapFactory.decodeFile(photo);
				int imageangle = getImageOrientation(photo);
				if (imageangle != 0)
				{
					Matrix m = new Matrix();
					m.postRotate(imageangle);

					// Rotation creates a new bitmap whose width and height swap for 90 and 270
					// degrees, with filtering on.
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
				}
			} catch (OutOfMemoryError e)
			{
				Log.d(ImageHelper.TAG, "The image is too big to rotate.\nNot enough memory!");
			} catch (Exception e)
			{
				Log.d(ImageHelper.TAG, "Error while orienting image: " + e.getLocalizedMessage());
			}

			return bm;
		}

		/**
		 * 
		 * @param photoPath
		 * @param cropRect
		 * @return a resized Bitmap of the given photo
		 */
		@SuppressLint("NewApi")
		public static Bitmap cropImage(String photoPath, Rect cropRect)
		{
			// Fast resizing using built-in Android functionality

			Bitmap resizedBitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel instead of four and drops alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			try
			{
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(photoPath, false);
				// Only the pixels inside cropRect are decoded, at full resolution and in stored
				// pixel coordinates, with EXIF orientation ignored. A rectangle outside the image
				// makes decodeRegion throw, and the method then returns null.
				resizedBitmap = decoder.decodeRegion(cropRect, options);
				decoder.recycle();

			} catch (OutOfMemoryError e)
			{
				Log.d(ImageHelper.TAG, "The image is too big to resize.\nNot enough memory!");
			} catch (Exception e)
			{
				Log.d(ImageHelper.TAG, "Error while resizing image: " + e.getLocalizedMessage());
			}

			return resizedBitmap;
		}
	
		/**
		 * 
		 * @param imageUri
		 * @param cropRect
		 * @return a resized Bitmap of the given photo
		 */
		@SuppressLint("NewApi")
		public static Bitmap cropImage(Uri imageUri, Rect cropRect, ContentResolver cr)
		{
			// Fast resizing using built-in Android functionality

			Bitmap resizedBitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			try
			{
				// The region is decoded before the stream is closed and the decoder recycled.
				InputStream input = cr.openInputStream(imageUri);
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(input, false);
				resizedBitmap = decoder.decodeRegion(cropRect, options);
				input.close();
				decoder.recycle();

			} catch (OutOfMemoryError e)
			{
				Log.d(ImageHelper.TAG, "The image is too big to resize.\nNot enough memory!");
			} catch (Exception e)
			{
				Log.d(ImageHelper.TAG, "Error while resizing image: " + e.getLocalizedMessage());
			}

			return resizedBitmap;
		}

		
		/**
		 * 
		 * @param photoPath
		 * @param imageSize
		 * @param imageRotation
		 * @return a resized Bitmap of the given photo
		 */
		public static Bitmap cropImageOldWay(String photoPath, int imageSize, int imageRotation)
		{
			// Old crop image method
			Bitmap resizedBitmap = null;

			try
			{
				// Find the proper size & rotation

				resizedBitmap = decodeFile(new File(photoPath), imageSize);

				// Decodes with power-of-two sampling, then center-crops to at most imageSize per
				// side and rotates, all in one createBitmap call. Example: a 1200 by 900 decode
				// with imageSize 640 gives cropX 280, cropY 130 and a 640 by 640 square; 800 by
				// 500 gives cropX 80, cropY 0 and 640 by 500.
				Matrix matrix = new Matrix();
				matrix.postRotate(imageRotation);

				// Scale if a great size image taken

				if (resizedBitmap.getWidth() > imageSize || resizedBitmap.getHeight() > imageSize)
				{
					// Android version of TrimToFill

					int cropX = Math.max(0, Math.round((resizedBitmap.getWidth() - imageSize) / 2));
					int cropY = Math.max(0, Math.round((resizedBitmap.getHeight() - imageSize) / 2));
					int cropWidth = Math.min(imageSize, resizedBitmap.getWidth());
					int cropHeight = Math.min(imageSize, resizedBitmap.getHeight());

					// The matrix rotation is applied to the cropped region, so for 90 and 270
					// degrees the output's sides swap.
					resizedBitmap = Bitmap.createBitmap(resizedBitmap, cropX, cropY, cropWidth, cropHeight, matrix, true);
				} else
					resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
			} catch (Exception e)
			{
				// A null decode reaches getWidth and throws; that lands here and the method
				// returns null.
				Log.d(ImageHelper.TAG, "Error while resizing image with old way: " + e.getLocalizedMessage());
			}

			return resizedBitmap;
		}
	
		/**
		 * 
		 * @param bitmapUri
		 * @param ctx
		 * @param imageSize
		 * @param imageRotation
		 * @return a resized Bitmap of the given photo
		 */
		public static Bitmap cropImageOldWay(Uri bitmapUri, Context ctx, int imageSize, int imageRotation)
		{
			// Old crop image method
			Bitmap resizedBitmap = null;

			try
			{
				// Find the proper size & rotation

				resizedBitmap = decodeFile(bitmapUri, imageSize, ctx);

				// Same crop and rotation as the path version, with the first decode read through
				// the ContentResolver.
				Matrix matrix = new Matrix();
				matrix.postRotate(imageRotation);

				// Scale if a great size image taken

				if (resizedBitmap.getWidth() > imageSize || resizedBitmap.getHeight() > imageSize)
				{
					// Android version of TrimToFill

					int cropX = Math.max(0, Math.round((resizedBitmap.getWidth() - imageSize) / 2));
					int cropY = Math.max(0, Math.round((resizedBitmap.getHeight() - imageSize) / 2));
					int cropWidth = Math.min(imageSize, resizedBitmap.getWidth());
					int cropHeight = Math.min(imageSize, resizedBitmap.getHeight());

					resizedBitmap = Bitmap.createBitmap(resizedBitmap, cropX, cropY, cropWidth, cropHeight, matrix, true);
				} else
					resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
			} catch (Exception e)
			{
				Log.d(ImageHelper.TAG, "Error while resizing image with old way: " + e.getLocalizedMessage());
			}

			return resizedBitmap;
		}
	
		/**
		 * 
		 * @param urlString
		 * @return a bitmap of the given url (retrieved live)
		 */
		public static Bitmap getRemoteImage(String urlString)
		{
			Bitmap bitmap = null;

			try
			{
				// Runs blocking network I/O on the calling thread, so it must be called off the
				// main thread. A malformed URL or a read failure returns null, and decodeStream
				// also gives null for a reply that is not an image.
				URL aURL = new URL(urlString);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				bitmap = BitmapFactory.decodeStream(bis);
				bis.close();

			} catch (IOException e)
			{
				bitmap = null;
			}
			return bitmap;			
		}
		
		/**
		 * 
		 * @param bm the Bitmap to upload
		 * @param imageId
		 */
		public static void uploadUserSnap(final Bitmap bm, String imageId)
		{
			// The bitmap is recycled on both success and error, so callers must not draw or reuse
			// bm once either callback has run.
			Endpoints.uploadUserSnap(bm, imageId, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					// Release the uploaded bitmap
					try
					{
						bm.recycle();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{					
					bm.recycle();
					// A timeout's error has no message, and Log refuses a null one.
					Log.d("ERROR", String.valueOf(error.getLocalizedMessage()));
				}
			});
			
		}

	}

	///
	/// Keyboard Helper Methods
	/// 
	static public class KeyboardHelper
	{


		public static void showKeyboard(Activity activity)
		{
			// Goes through toggleSoftInput, so calling it while the keyboard is already up hides
			// it.
			KeyboardHelper.showHideKeyboard(true, activity);

		}

		public static void hideKeyboard(Activity activity)
		{
			KeyboardHelper.showHideKeyboard(false, activity);
		}

		public static void toggleKeyboard(Activity activity)
		{
			if (activity != null)
			{
				// Flips the soft keyboard state with SHOW_IMPLICIT; nothing happens without an
				// activity or an input service.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

				if (imm != null)
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		}
	
		public static void hideKeyboard(EditText edtView)
		{
			// Does not close an open keyboard: it sets the field's input type to TYPE_NULL, which
			// stops that field from raising a soft keyboard until another input type is set.
			if (edtView != null)
				edtView.setInputType(InputType.TYPE_NULL);
		}

		public static void setKeyboardFocus(Activity activity, EditText tv)
		{
			// Does nothing unless some view in the activity has focus. Focus moves to tv only when
			// tv is not already focused, and the keyboard is toggled either way.
			if ((activity != null) && (activity.getCurrentFocus() != null))
			{
				if (activity.getCurrentFocus() != tv)
				{
					activity.getCurrentFocus().clearFocus();

					if (tv != null)
						tv.requestFocus();
				}

				KeyboardHelper.showHideKeyboard(true, activity);
			}
		}

		public static void setEditTextError(Activity activity, EditText tv, String errorMessage)
		{
			// Focus moves first, so the error popup appears on the field that now has focus.
			KeyboardHelper.setKeyboardFocus(activity, tv);

			if (tv != null)
				tv.setError(errorMessage);
		}

		public static void clearEditTextError(EditText tv)
		{
			if (tv != null)
				tv.setError(null);
		}

		private static void showHideKeyboard(boolean show, Activity activity)
		{
			if (activity != null)
			{
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

				if (imm != null)
				{
					// Showing toggles the keyboard rather than forcing it. Hiding needs the
					// focused view's window token, so with nothing focused the keyboard stays as
					// it is.
					if (show != false)
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					else if ((activity.getCurrentFocus() != null) && (activity.getCurrentFocus().getWindowToken() != null))
						imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
				}
			}
		}
	}

	///
	/// Locale / localization Helper Methods
	/// 
	static public class LocaleHelper
	{
		public static class UnitLocale
		{
			/**
			 * Two marker instances with no state; callers compare them by identity, as
			 * getDistanceString does with ==.
			 */
			public static UnitLocale	Imperial	= new UnitLocale();
			public static UnitLocale	Metric		= new UnitLocale();

			public static UnitLocale getDefault()
			{
				return getFrom(Locale.getDefault());
			}

			public static UnitLocale getFrom(Locale locale)
			{
				// Uses the locale's country code; an empty country, or any code not listed, gives
				// Metric.
				String isoCountryCode = locale.getCountry();

				if ("US".equals(isoCountryCode)) { // United States
					return Imperial;
				} else if ("LR".equals(isoCountryCode)) { // Liberia
					return Imperial;
				} else if ("MM".equals(isoCountryCode)) { // Myanmar
					return Imperial;
				} else if ("UK".equals(isoCountryCode)) { // United Kingdom
					return Imperial;
				} else {
					return Metric;
				}
			}

		}

		public static String getDistanceString(String distance)
		{
			// An empty string comes back unchanged; a null one throws.
			if (!distance.isEmpty())
			{
				float fdistance;
				Locale loc = Locale.getDefault();

				try
				{
					// Keeps only digits and dots before parsing, so units and signs are dropped:
					// "3.2 km" parses as 3.2 and "-5" as 5. When nothing parseable is left, as
					// with "km", the empty string is returned.
					fdistance = Float.parseFloat(distance.replaceAll("[^\\d.]", ""));
				} catch (Exception e)
				{
					distance = "";
					return distance;
				}

				if (LocaleHelper.UnitLocale.getDefault() == UnitLocale.Imperial)
				{
					// The number is taken as kilometres. Example: 3.2 becomes 3.2 / 1.609344 =
					// 1.988, shown as "1.99 mi", while Metric shows "3.20 km". The default locale
					// also decides the decimal separator.
					fdistance = (float) (fdistance / 1.609344);
					distance = String.format(loc, "%.2f mi", fdistance);
				} else
					distance = String.format(loc, "%.2f km", fdistance);
			}

			return distance;
		}

		public static String appendNameSuffix(String name)
		{
			// A trailing lower-case s gets only an apostrophe: "Boss" gives "Boss'" and "Team"
			// gives "Team's"; null gives the empty string.
			String s = name == null ? "" : name.endsWith("s") ? name + "'" : name + "'s";

			return s;
		}

	}

	///
	/// Location Helper Methods
	/// 
	static public class LocationHelper
	{
		private static final String TAG = android.location.Location.class.getName();
		/**
		 * Minimum time between updates for register(), which sets no distance threshold.
		 */
		private static final int GPS_UPDATE_FREQUENCY = 5000; // value in milliseconds
		/**
		 * Window for the newer/older test in isBetterLocation and for throttling repeated GPS
		 * requests.
		 */
		private static final int TWO_MINUTES = 1000 * 60 * 2;
		/**
		 * Maximum age that getFreshLocation accepts for a last-known fix.
		 */
		private static final int TEN_MINUTES = 1000 * 60 * 10;

		/**
		 * Private, so the class serves only through its static helpers.
		 */
		private LocationHelper() { };

		public static Location getLastKnownLocation(Context context)
		{
			Location l = null;

			if (context != null)
			{		
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// GPS only, with no freshness or accuracy check; null when GPS has no cached fix
				// or context is null.
				l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			return l;
		}

		public static Location getLastKnownLocation2(Context context)
		{
			Location bestResult = null;

			if (context != null)
			{
				// When the session's mock flag is set, the position comes from two preference
				// strings instead of any provider.
				if (AllaviaSession.getCurUserIsMockLocation(context))
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

					Double mockLat = 0.0d;
					Double mockLon = 0.0d;

					// Fall back to the default value if there is a problem
					try
					{
						mockLat = Double.parseDouble(prefs.getString("spkey_loc_moc_lat", "40.766933"));
					} catch (Exception e)
					{
						mockLat = 40.766933;
					}

					try
					{
						mockLon = Double.parseDouble(prefs.getString("spkey_loc_moc_lon", "-73.968925"));
					} catch (Exception e)
					{
						mockLon = -73.968925;
					}

					// The mock Location carries only latitude and longitude under the provider
					// name mock; its time and accuracy stay 0.
					bestResult = new Location("mock");
					bestResult.setLatitude(mockLat);
					bestResult.setLongitude(mockLon);

					Log.d("DEBUG", "Mock location set:" + bestResult.toString());
				}
				else
				{
					LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					List<String> matchingProviders = lm.getProviders(true);

					// Walks the enabled providers from last to first and keeps the best last-known
					// fix by isBetterLocation. A null fix never replaces a non-null one:
					// isBetterLocation is skipped for it, and the plain assignment runs only while
					// nothing has been chosen.
					for (int k = matchingProviders.size() - 1; k >= 0; k--)
					{
						Location location = lm.getLastKnownLocation(matchingProviders.get(k));

						if (bestResult == null)
							bestResult = location;

						if ((location != null) && LocationHelper.isBetterLocation(location, bestResult))
							bestResult = location;
					}
				}
			}

			return bestResult;
		}

		public static Location getFreshLocation(Context context)
		{
			Location location = null;

			LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Asks every provider, enabled or not, for its last fix and keeps the best one.
			List<String> matchingProviders = mLocationManager.getAllProviders();
			for (String provider : matchingProviders)
			{
				Location l = mLocationManager.getLastKnownLocation(provider);
				if (LocationHelper.isBetterLocation(l, location))
					location = l;
			}

			
			if (location != null)
			{
				long age = System.currentTimeMillis() - location.getTime();
				int accuracy = (int) location.getAccuracy();

				// A fix is dropped when its accuracy radius exceeds 1000 m or it is more than ten
				// minutes old. Example: a 50 m fix taken 11 minutes ago is 660000 ms old, above
				// 600000, so the result is null.
				if (accuracy > 1000 || age > LocationHelper.TEN_MINUTES)
					location = null;
			}
			

			return location;
		}

		public static void register(Context context, LocationListener listener)
		{
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// Fine accuracy, no power limit, cost allowed. getBestProvider with true looks at
			// enabled providers only, and when none qualifies no updates are requested.
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setSpeedRequired(false);

			String bestProvider = lm.getBestProvider(criteria, true);			
			if (bestProvider != null)
				lm.requestLocationUpdates(bestProvider,LocationHelper.GPS_UPDATE_FREQUENCY, 0, listener);
		}

		public static void registerWithGpsAndNetwork(Context context, LocationListener listener)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The time of the last GPS request lives in shared preferences and reads 0 when never
			// set, so the first call always counts as long enough ago.
			Date queryDate = new Date(prefs.getLong("gpsQueryDate", 0));

			Date now = new Date(java.lang.System.currentTimeMillis());

			long diffInMillisec = now.getTime() - queryDate.getTime();
			long diffInMinutes = Math.round(TimeUnit.MILLISECONDS.toSeconds(diffInMillisec) / 60);
			boolean hasNetworkProvider = false;

			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				// GPS is requested at most once per two minutes across calls, and each request
				// stores the new time before registering.
				if (diffInMillisec > LocationHelper.TWO_MINUTES)
				{
					// request fine gps only if enough time has passed since the last request
					now = new Date(java.lang.System.currentTimeMillis());
					prefs.edit().putLong("gpsQueryDate", now.getTime()).commit();
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
				}
			}

			if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				// Network updates are requested on every call while that provider is enabled, with
				// no time or distance limit.
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
				hasNetworkProvider = true;
			}

			// Only when the network provider is off does a coarse fallback run, and GPS is
			// excluded from it because the block above already covers GPS.
			if (!hasNetworkProvider)
			{
				// Get best coarse location provider other than GPS
				Criteria criteria = new Criteria();
				criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

				criteria.setAccuracy(Criteria.ACCURACY_COARSE);

				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setSpeedRequired(false);

				String bestProvider = lm.getBestProvider(criteria, true);
				if ((bestProvider != null) && (!bestProvider.equals(LocationManager.GPS_PROVIDER)))
				{
					lm.requestLocationUpdates(bestProvider, 0, 0, listener);
				}
			}
		}

		public static void unregister(Context context, LocationListener listener)
		{
			if ((context != null) && (listener != null))
			{
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// removeUpdates detaches this listener from every provider it was registered with,
				// so one call undoes register and every request made by registerWithGpsAndNetwork.
				lm.removeUpdates(listener);
			}
		}

		public static boolean isBetterLocation(Location location, Location currentBestLocation)
		{
			// A missing current best always loses, even to a null candidate; a null candidate
			// against a real best loses.
			if (currentBestLocation == null)
			{
				return true;
			} else if (location == null)
			{
				return false;
			}

			boolean isNewer = false;
			boolean isMoreAccurate = false;
			boolean isLessAccurate = false;
			boolean isSignificantlyLessAccurate = false;

			// Time decides first: more than two minutes newer wins outright, and more than two
			// minutes older loses outright.
			long timeDelta = location.getTime() - currentBestLocation.getTime();

			boolean isSignificantlyNewer = timeDelta > LocationHelper.TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -LocationHelper.TWO_MINUTES;

			if (timeDelta > 0)
				isNewer = true;

			if (isSignificantlyNewer)
				return true;
			else if (isSignificantlyOlder)
				return false;

			// Accuracy is a radius, so a positive delta means the candidate is less accurate; the
			// int cast drops fractions, so a fix 0.5 m worse counts as equal.
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			if (accuracyDelta > 0)
				isLessAccurate = true;
			if (accuracyDelta < 0)
				isMoreAccurate = true;
			if (accuracyDelta > 200)
				isSignificantlyLessAccurate = true;

			// Within two minutes: more accurate wins; newer and no less accurate wins; newer, at
			// most 200 m less accurate and from the same provider wins. Example: best is gps at 10
			// m, candidate is network at 150 m a minute later; delta 140 is less accurate but not
			// by much, yet the providers differ, so false.
			if (isMoreAccurate)
				return true;
			else if (isNewer && !isLessAccurate)
				return true;
			else if (isNewer && !isSignificantlyLessAccurate && LocationHelper.isSameProvider(location.getProvider(), currentBestLocation.getProvider()))
				return true;

			return false;
		}

		private static boolean isSameProvider(String provider1, String provider2)
		{
			// Two null provider names count as the same provider.
			if (provider1 == null)
				return provider2 == null;

			return provider1.equals(provider2);
		}

	}
	
	///
	/// AllaviaSherlockFragmentActivity Menu Helper Methods
	/// 
	public static class MenuHelper {

		// Tag for logger

		private static final String TAG = ActivityHelper.class.getName();
		
		/**
		 * Hanldes Menu clicks common to our menu options
		 * @param MenuItem item
		 */
		public static boolean onOptionsItemSelected(final AllaviaSherlockFragmentActivity activity, MenuItem item)
		{
			// Starts true, so every branch except the final else reports the item as handled, the
			// login redirects included.
			boolean handled = true;
			
			int i = item.getItemId();

			// Up/home only closes the current activity.
			if (i == android.R.id.home) {
				// close the current activity and return to parent
				activity.finish();
			} else if (i == R.id.menu_home) {
				// callback to home screen, removing any current activities
				ActivityHelper.startActivityAndClearStack(activity, HomeActivity.class, null);
			} else if (i == R.id.menu_search) {
				// Do a fancy hack and slash fading into a search
				// See if we are displaying a map here
				FrameLayout rootLayout = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);

		        // rootLayout and screenView both come from the content frame; screenView is its
		        // first child, the activity's own layout, and is the view that gets snapshotted.
		        View screenView = ((ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);

		        if (screenView != null)
		        {
		        	// The map view, when present, is set GONE before the snapshot and is not made
		        	// visible again in this method.
		        	SupportMapFragment mapFrag = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map));
		        	
		        	if ((mapFrag != null) && (mapFrag.getView() != null))
		        		mapFrag.getView().setVisibility(View.GONE);
		        	
		        	screenView.setDrawingCacheEnabled(true);
		        	
		        	// Our screen widths can sometimes be difficult to get, so we'll take the measured / drawn width of the current form
		        	screenView.buildDrawingCache(); 
		        	// Copies the drawing cache, because the cached bitmap belongs to the view and
		        	// is released when caching is turned off on the next line.
		        	Bitmap bm = Bitmap.createBitmap(screenView.getDrawingCache());		        	
		            screenView.setDrawingCacheEnabled(false);

		            // Blurs the copy in place at radius 25, the largest radius ScriptIntrinsicBlur
		            // accepts.
		            bm = Misc.BlurImage(bm,25.0f);
		            
		            
                    ImageView searchBG = (ImageView) activity.findViewById(R.id.search_bg);

                    // The popup is inflated only once. If search_bg already exists, the activity's
                    // isSearchVisible is called instead, the same call made from a background tap
                    // and after a search.
                    if ((bm != null) && (searchBG == null))
                    {
                    	// Inflating into the content FrameLayout puts the popup on top of the
                    	// current screen.
                    	View.inflate(activity, R.layout.popup_search, rootLayout);
                    	searchBG = (ImageView) activity.findViewById(R.id.search_bg);
                    	final EditText searchText = (EditText) activity.findViewById(R.id.search_popup_edt);
                    	
                		if (searchBG != null && bm != null && searchText != null)
                		{
                			// TODO: Cache the blurred image and use instead of dirty blurred bg if exists

                			searchBG.setImageBitmap(bm);
                			
                			searchBG.setClickable(true);
    		                searchBG.setOnClickListener(new View.OnClickListener()
    		                {
    		                    public void onClick(View v)
    		                    {
    		                        activity.isSearchVisible();
    		                    }
    		                });	
    		                    
    		                searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                    boolean ret = false;

                                    // Fires on the keyboard's search action or on an Enter
                                    // key-down; other actions return false so the field handles
                                    // them itself. Inside SearchActivity, matched by simple class
                                    // name, the term updates the current search; anywhere else
                                    // SearchActivity is started or brought forward with the term
                                    // under extra_search_term.
                                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                                            || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                        // search pressed and perform your function on search 

                                    	if (activity.getClass().getSimpleName().equalsIgnoreCase("SearchActivity"))
                                          	((SearchActivity)activity).updateSearch(searchText.getText().toString());
                                    	// Otherwise start the SearchActvity with additional data
                                        else {
                                        	Bundle b = new Bundle();
                                        	b.putString("extra_search_term", searchText.getText().toString());
                                        	ActivityHelper.startActivityOrBringToFront(activity, SearchActivity.class, b);
                                        }

                                    	// Both paths then call isSearchVisible and switch the
                                    	// field to TYPE_NULL through hideKeyboard.
                                    	activity.isSearchVisible();
                    					KeyboardHelper.hideKeyboard(searchText);                                       	
                                    	
                                        ret = true;
                                    }						

                                    return ret;
                                }
                            });
    		                    
    		                // The keyboard is toggled and the field focused so typing can start at
    		                // once.
    		                KeyboardHelper.showKeyboard(activity);
    		                searchText.requestFocus();	
                		}
                    }
                    else if (searchBG != null)
                    	activity.isSearchVisible();

		        }
			} else if (i == R.id.menu_my_profile) {
				// if user is logged in go straight to their profile,
				// otherwise go to login
				if (!AllaviaSession.isValid(activity)) {
					// Without a valid session the user goes to login, and the item still counts as
					// handled.
					ActivityHelper.startActivity(activity, LoginActivity.class, null);
					return handled;
				}
				Bundle b = new Bundle();
				b.putString("user_id", AllaviaSession.getCurUserId(activity));
				ActivityHelper.startActivityOrBringToFront(activity, UserProfileActivity.class, b);
			} else if (i == R.id.menu_camera) {

				// require login
				if (!AllaviaSession.isValid(activity)) {
					ActivityHelper.startActivity(activity, LoginActivity.class, null);
					return handled;
				}
				
				// The camera item also needs login; SelectPhotoDialog is shown through a new
				// transaction with forUpload set to true in its arguments.
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				
				SelectPhotoDialog dialog = new SelectPhotoDialog();
				
                Bundle b = new Bundle();
                b.putBoolean("forUpload", true);
                dialog.setArguments(b);
                
                
				dialog.show(ft, "dialogelectPhoto");

			} else if (i == R.id.menu_mailbox) {
				// bring the mailbox to the front
				ActivityHelper.startActivityOrBringToFront(activity, MailboxActivity.class, null);
			} else if (i == R.id.menu_settings) {
				// bring the settings to the front
				ActivityHelper.startActivityOrBringToFront(activity, SettingsActivity.class, null);
			} else {
				// Unknown ids are logged and return false, so the caller can handle them itself.
				Log.w(MenuHelper.TAG, "Event not processed: " + i);
				handled = false;
			}

			return handled;

		}
		
	}
	
	///
	/// Google Analytics / Metrics / Event Helper Methods
	/// 
	static public class MetricsHelper
	{
		public static class BucketData {
			/**
			 * Takes seconds, and each range's upper bound is inclusive: 10 gives 1-10 Seconds, 11
			 * gives 11-30 Seconds, 601 gives 10+ Minutes. A negative value falls into 1-10
			 * Seconds.
			 */
			public static String bucketTime(long timeElapsed){
			
				// Time in Seconds
			
				String theBucket = "";
				
				if (timeElapsed == 0)
					theBucket = "0 Seconds";
				else if (timeElapsed <= 10) // 10 Seconds
					theBucket = "1-10 Seconds";
				else if (timeElapsed <= 30) // 30 Seconds
					theBucket = "11-30 Seconds";
				else if (timeElapsed <= 60) // 1 Minute
					theBucket = "31-60 Seconds";
				else if (timeElapsed <= 180) // 3 Minutes
					theBucket = "1-3 Minutes";
				else if (timeElapsed <= 600) // 10 Minutes
					theBucket = "3-10 Minutes";
				else if (timeElapsed > 600) // > 10 Minutes
					theBucket = "10+ Minutes";
							
				return theBucket;
				
			}
			
			/**
			 * Inclusive upper bounds: 2 gives 1-2 Likes, 20 gives 11-20 Likes, 21 gives 20+ Likes.
			 */
			public static String bucketLikes(int numberOfLikes){
				
				String theBucket = "";
				
				if (numberOfLikes == 0)
					theBucket = "0 Likes";
				else if (numberOfLikes <= 2) 
					theBucket = "1-2 Likes";
				else if (numberOfLikes <= 5) 
					theBucket = "3-5 Likes";
				else if (numberOfLikes <= 10) 
					theBucket = "6-10 Likes";
				else if (numberOfLikes <= 20) 
					theBucket = "11-20 Likes";
				else if (numberOfLikes > 20) 
					theBucket = "20+ Likes";
							
				return theBucket;		
			}
			
			public static String bucketPercentage(int theNumber){
				
				String theBucket = "";
				
				if (theNumber <= 9) // Less than 10%
					theBucket = "Less than 10%";
				else if (theNumber > 89) // More than 90%
					theBucket = "More than 90%";
				else {
					// For 10 to 89 the first digit of the decimal string is the tens digit.
					// Example: 47 gives 4, shown as "40 to 49%"; 9 or below and 90 or above take
					// the branches above.
					int startingDecade = Integer.parseInt(Integer.toString(theNumber).substring(0, 1));
					theBucket = Integer.toString(startingDecade*10) + " to " + Integer.toString(startingDecade*10+9) + "%";
				}
				return theBucket;
			}
			
			public static String bucketImages(int theNumber){
			
				String theBucket = "";
				
				// Inclusive bounds: 2 is Less than 3, 5 is 3 to 5, 21 is More than 20.
				if (theNumber == 0) // 0
					theBucket = "None";
				else if (theNumber <= 2) // Less than 3
					theBucket = "Less than 3";
				else if (theNumber <= 5) // 3-5
					theBucket = "3 to 5";
				else if (theNumber <= 10) // 6-10
					theBucket = "6 to 10";
				else if (theNumber <= 20) // 11-20
					theBucket = "11 to 20";
				else if (theNumber > 20) // > 20
					theBucket = "More than 20";
							
				return theBucket;
				
			}
			
			public static String bucketShares(int theNumber){
					
				String theBucket = "";
				
				// 0, 1 and 2 get labels of their own; after that 5, 10 and 15 close the ranges,
				// and 16 or more is More than 15 Shares.
				if (theNumber == 0) // 0
					theBucket = "No Shares";
				else if (theNumber == 1) // 1 Share
					theBucket = "1 Share";
				else if (theNumber == 2) // 2 Shares
					theBucket = "2 Shares";
				else if (theNumber <= 5) // 3-5
					theBucket = "3 to 5 Shares";
				else if (theNumber <= 10) // 6-10
					theBucket = "6 to 10 Shares";
				else if (theNumber <= 15) // 11-15
					theBucket = "11 to 15 Shares";
				else if (theNumber > 15) // > 15
					theBucket = "More than 15 Shares";
							
				return theBucket;
				
			}
			
			public static String bucketInvites(int theNumber){
				
				String theBucket = "";
				
				// Same ranges as bucketShares, labelled as invites.
				if (theNumber == 0) // 0
					theBucket = "No Invites";
				else if (theNumber == 1) // 1 Invite
					theBucket = "1 Invite";
				else if (theNumber == 2) // 2 Invites
					theBucket = "2 Invites";
				else if (theNumber <= 5) // 3-5
					theBucket = "3 to 5 Invites";
				else if (theNumber <= 10) // 6-10
					theBucket = "6 to 10 Invites";
				else if (theNumber <= 15) // 11-15
					theBucket = "11 to 15 Invites";
				else if (theNumber > 15) // > 15
					theBucket = "More than 15 Invites";
							
				return theBucket;
				
			}
			
			public static String bucketDownloadedImages(int theNumber){
					
				String theBucket = "";
				
				// Inclusive upper bounds at 5, 15, 25, 50, 75, 100 and 150; for example 51 gives
				// 51 to 75, and 151 gives More than 150.
				if (theNumber == 0) // 0
					theBucket = "None";
				else if (theNumber <= 5) // 1-5
					theBucket = "1 to 5";
				else if (theNumber <= 15) // 6-15
					theBucket = "6 to 15";
				else if (theNumber <= 25) // 16-25
					theBucket = "16 to 25";
				else if (theNumber <= 50) // 26-50
					theBucket = "26 to 50";
				else if (theNumber <= 75) // 51-75
					theBucket = "51 to 75";
				else if (theNumber <= 100) // 76-100
					theBucket = "76 to 100";
				else if (theNumber <= 150) // 101-150
					theBucket = "101 to 150";
				else if (theNumber > 150) // > 150
					theBucket = "More than 150";
							
				return theBucket;
				
			}
			
			public static String bucketPageViews(int theNumber){
				
				String theBucket = "";
				
				// Same bounds as bucketDownloadedImages up to 50; anything above 50 is More than
				// 50.
				if (theNumber == 0) // 0
					theBucket = "None";
				else if (theNumber <= 5) // 1-5
					theBucket = "1 to 5";
				else if (theNumber <= 15) // 6-15
					theBucket = "6 to 15";
				else if (theNumber <= 25) // 16-25
					theBucket = "16 to 25";
				else if (theNumber <= 50) // 26-50
					theBucket = "26 to 50";
				else if (theNumber > 50) // > 50
					theBucket = "More than 50";
							
				return theBucket;
				
			}
			
		}
	
		/**
		 * Maps a screen's simple class name to the name reported for analytics; filled once in the
		 * static block and only read after that.
		 */
		private static final Map<String, String> mMap;
		
        static
        {
            Map<String, String> aMap = new HashMap<String,String>();
     
            // List an Alias for each Fragment
            aMap.put("HomeFragment","Home Screen Shops");
            aMap.put("ShopsFragment", "Home Screen Stores");
            aMap.put("OffersFragment", "Home Screen Offers List");
            aMap.put("AboutFragment", "About Screen");
            aMap.put("AddressFragment", "Add Address Screen");
            aMap.put("CartFragment", "Shopping Cart Screen");
            aMap.put("CartPriceFragment", "Shopping Cart Totals");
            aMap.put("ChangePasswordFragment", "Password Change Screen");
            aMap.put("CreditCardFragment", "Add Credit Card Screen");
            aMap.put("FacebookFriends", "Invite Facebook Friends Screen");
            aMap.put("FindFriendsFragment", "Find Friends Screen");
            aMap.put("InviteEmailSMS", "Invite Friends Email/SMS Screen");
            aMap.put("LocationAlerts", "Location Alerts Settings Screen");
            aMap.put("OrderHistoryFragment", "Order History Screen");
            aMap.put("OrderSummaryFragment", "Order Checkout Summary Screen");
            aMap.put("PaymentFragment", "Order Payment Screen");
            aMap.put("ProfileFragment", "Edit User Profile Screen");
            aMap.put("PushNotificationAlerts", "Push Notification Settings Screen");
            aMap.put("SettingsFragment", "Settings Screen");
            aMap.put("SharingSettings", "Sharing Settings Screen");
            aMap.put("WalletPaymentFragment", "Google Wallet Payment Screen");
            
            // Ignore Unused Fragments for Now
            aMap.put("GoogleWalletFragment", "null");
            	
            // List an Alias for each Activity
            aMap.put("HomeActivity","null");
            aMap.put("AddressActivity","null");
            aMap.put("BrandsActivity","Brands Tagging Screen");
            aMap.put("BrowserActivity","In App Browser");
            aMap.put("CartActivity","null");
            aMap.put("CreditCardActivity","null");
            aMap.put("EmailLoginActivity","Login With Email Screen");
            aMap.put("EmailSignupActivity","SignUp With Email Screen");
            aMap.put("FollowersActivity","Followers Screen");
            aMap.put("ForgotPasswordActivity","Password Reset Screen");
            aMap.put("ImageDetailActivity","Image Detail Screen");
            aMap.put("IntroScreenActivity","Intro Screen");
            aMap.put("InviteEmailSMSActivity","null");
            aMap.put("InviteFBFriendsActivity","null");
            aMap.put("InvitePopupActivity","null");
            aMap.put("LoginActivity","Login Screen");
            aMap.put("MailboxActivity","Mailbox Screen");
            aMap.put("NotificationReceiverActivity","null");
            aMap.put("OfferDetailActivity","Offer Detail Screen");
            aMap.put("OrderHistoryActivity","null");
            aMap.put("OrderSummaryActivity","null");
            aMap.put("PaymentActivity","null");
            aMap.put("ProfileActivity","null");
            aMap.put("RateActivity","null");
            aMap.put("SettingsActivity","null");
            aMap.put("SnapCropActivity","Image Upload Cropping Screen");
            aMap.put("SnapDetailsActivity","Image Details Screen");
            aMap.put("SnapUploadActivity","Image Snap Screen");
            aMap.put("SplashActivity","Splash Screen");
            aMap.put("StoresActivity","Store Tagging Screen");
            aMap.put("SuggestedStoresActivity","Suggested Stores Screen");
            aMap.put("UserProfileActivity","User Profile Screen");
            aMap.put("WalletPaymentActivity","null");
            
            
            mMap = aMap;
        }
 
        /**
         * Exact, case-sensitive lookup; a name not in the map comes back unchanged, so
         * "FooFragment" gives "FooFragment". Entries stored as the text "null" come back as that
         * four-letter string, not as a Java null.
         */
        public static String getScreenName(final String className)
        {
            String friendlyname;
        	
            if (mMap.containsKey(className))
               friendlyname = mMap.get(className).toString();
            else
            	friendlyname = className;
            
            return friendlyname;
        }
        
	}
	
	//
	/// Miscellaneous Methods
	/// 
	static public class Misc {		
		
		/**
		 * Returns a random integer value between min and max
		 * @param min
		 * @param max
		 */
		public static int randInt(int min, int max) {

		    // NOTE: Usually this should be a field rather than a method
		    // variable so that it is not re-seeded every call.
		    Random rand = new Random();

		    // nextInt is normally exclusive of the top value,
		    // so add 1 to make it inclusive
		    int randomNum = rand.nextInt((max - min) + 1) + min;

		    // With min 1 and max 6 the bound is 6, nextInt gives 0 to 5, and the result is 1 to 6.
		    // max below min makes the bound zero or negative, and nextInt throws
		    // IllegalArgumentException.
		    return randomNum;
		}
		
		/**
		 * Converts a Bitmap image to a blurry image
		 * 
		 * @param photo
		 * @param blurRadius (Lower Radius blurs < ; Higher Radius blurs >)
		 * @return the Bitmap image blurred
		 */
		public static Bitmap BlurImage(Bitmap photo, float blurRadius)
		{
			// Creates a RenderScript context on each call and destroys it at the end.
			RenderScript rs = RenderScript.create(Allavia.getAppContext());
			// The input allocation wraps the pixels of photo and the output has the same type; the
			// U8_4 element matches four 8-bit channels, as in an ARGB_8888 bitmap.
			Allocation input = Allocation.createFromBitmap(rs, photo, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, input.getType());
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,
					Element.U8_4(rs));
			// ScriptIntrinsicBlur accepts radii above 0 and up to 25.
			script.setRadius(blurRadius);
			script.setInput(input);
			script.forEach(output);			
			// Writes the blurred pixels back into photo, so the input bitmap is changed in place
			// and returned as the same object.
			output.copyTo(photo);

			script.destroy();
			rs.destroy();
			return photo;
		}
		
		/**
		 * 
		 * @param a
		 * @param bitmap
		 * @param fileName
		 * @return the file name, or null if the file could not be written
		 */
		public static String createImageFromBitmap(Activity a, Bitmap bitmap, String fileName) {
	        // Returns the bare file name that was passed in, not a full path, or null after any
	        // failure.
	        String fileLocation = fileName;
	        try {
	            // Encodes as JPEG at quality 100 in memory, then writes the bytes to the app's
	            // private internal storage under fileName; MODE_PRIVATE replaces any existing file
	            // of that name.
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	            FileOutputStream fileOutput = a.openFileOutput(fileName,Context.MODE_PRIVATE);
	            fileOutput.write(bytes.toByteArray());
	            fileOutput.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	            fileLocation = null;
	        }
	        return fileLocation;
	    }
	}

	///
	/// Play Services Helper Methods
	/// 

	static public final class PlayServicesHelper
	{
		private static final String TAG = android.location.Location.class.getName();
		/**
		 * Request code passed to the error dialog; a resolution started from it reports back to
		 * the activity's onActivityResult with this code.
		 */
		private final static int	PLAY_SERVICES_RESOLUTION_REQUEST	= 9000;

		public static boolean checkPlayServices(Activity activity)
		{
			boolean result = true;
			
			final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			
			// Anything but SUCCESS returns false, even when a recoverable error shows its dialog;
			// unrecoverable errors are only logged.
			if (resultCode != ConnectionResult.SUCCESS)
			{
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
				{
					GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PlayServicesHelper.PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
				else
				{
					Log.i(PlayServicesHelper.TAG, "This device is not supported.");					
				}
				result = false;
			}			
			
			return result;
		}
		
		/**
         * Checks if Google Play services is available.
         *
         * @return true if it is.
         */
		public static boolean playServicesAvailable(final Activity activity) {
			
			boolean result = false;
			
            final int ERROR_DIALOG_REQUEST_CODE = 1;

            // The check uses the application context, while the dialog below uses the activity,
            // which has a window.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());

                // Only missing, outdated or disabled services get a dialog; other error codes
                // return false with no UI.
                if (resultCode == ConnectionResult.SUCCESS)
                	result = true;
                else if (resultCode == ConnectionResult.SERVICE_MISSING
                		|| resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                		|| resultCode == ConnectionResult.SERVICE_DISABLED)
                {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                            resultCode,
                            activity,
                            ERROR_DIALOG_REQUEST_CODE);
                    if (dialog != null) {
                        // Runs whenever the dialog goes away, however it was dismissed, and then
                        // opens the Play services store page.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                try {
                                    // Tries three ways in turn: the market: link in the Play Store
                                    // app, then the web page in the Play Store app, then the web
                                    // page in any app that handles it.
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.google.android.gms"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    intent.setPackage("com.android.vending");
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException e1) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        intent.setPackage("com.android.vending");
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException e2) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        activity.startActivity(intent);

                                    }
                                }
                            }
                        });
                        dialog.show();
                    }
                }
                
            return result;
        }
	}
	
	/**
	 * Replaces geofences through a Play services LocationClient. Both methods store the client and
	 * PendingIntent in the static fields, connect, and do the work in onConnected. Each later call
	 * overwrites the fields, and the callbacks read the fields, so they act on the most recently
	 * set client and intent.
	 */
	static public final class RadarHelper
	{
        // Holds the location client
        static LocationClient mLocationClient;
        
        // Stores the PendingIntent used to request geofence monitoring
        static PendingIntent mGeofenceRequestIntent;

		/**
		 * Remove all current Fence objects
		 * 
		 * @param context
		 * @param requestIntent
		 */
		public static void clearFences(Context context, PendingIntent requestIntent) {
			// Keep a reference to the requestIntent to be used in the onConnected() method
			mGeofenceRequestIntent = requestIntent;
			
			// Create a new instance of LocationClient
			mLocationClient = new LocationClient(context,
					new GooglePlayServicesClient.ConnectionCallbacks() {
						
						// Drops both shared references when the client reports a disconnect.
						@Override
						public void onDisconnected() {
							mLocationClient = null;
							mGeofenceRequestIntent = null;
						}
						
						// Removes every geofence registered with the stored PendingIntent, then
						// disconnects in whichever result callback fires, whatever the status
						// code.
						@Override
						public void onConnected(Bundle connectionHint) {
							// Clear the fences, and remove at the end
							mLocationClient.removeGeofences(mGeofenceRequestIntent, new LocationClient.OnRemoveGeofencesResultListener() {
																
								@Override
								public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
									mLocationClient.disconnect();								
								}
								
								@Override
								public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
									mLocationClient.disconnect();
								}
							});  
						}
					},
					new GooglePlayServicesClient.OnConnectionFailedListener() {
						
						// A failed connection is ignored: there is no retry, and the client stays
						// in the field.
						@Override
						public void onConnectionFailed(ConnectionResult result) {
						}
					}
			);
			
			// If it is not connected, connect it, all work flows after this point
			if (!mLocationClient.isConnected())
				mLocationClient.connect();		
		}
		
		/**
		 * Same connect-then-work flow as clearFences, but the new fences are added only after
		 * removal by PendingIntent reports back, so the old set is gone first. The new fences are
		 * registered under the requestIntent parameter captured here.
		 */
		public static void clearFencesAndAddNew(Context context, final PendingIntent requestIntent, final JSONArray fences) {
			// Keep a reference to the requestIntent to be used in the onConnected() method
			mGeofenceRequestIntent = requestIntent;
			
			// Create a new instance of LocationClient
			mLocationClient = new LocationClient(context,
					new GooglePlayServicesClient.ConnectionCallbacks() {
						
						@Override
						public void onDisconnected() {
							mLocationClient = null;
							mGeofenceRequestIntent = null;
						}
						
						@Override
						public void onConnected(Bundle connectionHint) {
							// Acts only if the client is still connected when the callback runs.
							if (mLocationClient.isConnected())
							{
								// Clear the fences
								mLocationClient.removeGeofences(mGeofenceRequestIntent, new LocationClient.OnRemoveGeofencesResultListener() {
																	
									// Removal was requested by PendingIntent, so the result
									// arrives in the other callback; this one only disconnects.
									@Override
									public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
										mLocationClient.disconnect();								
									}
									
									@Override
									public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
										
										// A new list on each run, built from the server JSON; each
										// entry is parsed on its own, and one that throws
										// JSONException is left out.
										ArrayList<Geofence> mCurrentGeofences = new ArrayList<Geofence>();

										for (int i = 0; i < fences.length(); i++)
										{	
											try
											{
												JSONObject fenceData = fences.getJSONObject(i);						
												RadarItem fenceItem = new RadarItem(fenceData);	
												
												// Get Expiration-->Convert to MilliSeconds
												Date expiryDate = TimeHelper.fromServer(fenceItem.getOfferExpiryDateString());
												Date currentDateTime = new Date(java.lang.System.currentTimeMillis());												
												// Lifetime in milliseconds from now to the offer's
												// expiry, which TimeHelper.fromServer reads as UTC;
												// an expiry one hour ahead gives 3600000.
												long expiryInMilliSecs =  expiryDate.getTime() - currentDateTime.getTime();
												
												GeofenceObject geoFence = new GeofenceObject(fenceItem.getOfferId(),fenceItem.getOfferLat(),
																					fenceItem.getOfferLong(),fenceItem.getOfferRadius(),
																					expiryInMilliSecs, 1);
												
												Geofence geofence = geoFence.toGeofence();
												
												// Build a list of geofence objects to add
												mCurrentGeofences.add(geofence);	
											}
											catch (JSONException e)
											{	
												mLocationClient.disconnect();
											}
										}
											
										// Every collected fence is registered under requestIntent,
										// and the client disconnects once the add result arrives,
										// whatever the status.
										mLocationClient.addGeofences(mCurrentGeofences, requestIntent,
												new LocationClient.OnAddGeofencesResultListener() {									
															
													@Override
													public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
														mLocationClient.disconnect();															
													}
												}
										);

									}
								}); 
							}
						}
					},
					new GooglePlayServicesClient.OnConnectionFailedListener() {
						
						@Override
						public void onConnectionFailed(ConnectionResult result) {
						}
					}
			);
			
			// If it is not connected, connect it, all work flows after this point
			if (!mLocationClient.isConnected())
				mLocationClient.connect();		
		}
	}


	
	///
	/// Screen Helper Methods
	/// 
	
	static public class ScreenHelper
	{
		public static int convertDpToPixels(float dp)
		{
			// applyDimension multiplies dp by the display density and the cast truncates: 10 dp at
			// density 2.0 is 20 px, and 3 dp at 1.5 is 4.5, which becomes 4.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Allavia.getAppContext().getResources().getDisplayMetrics());

			return px; 
		}
	}

	///
	/// Text Helper Methods
	/// 
	static public final class TextHelper
	{

		public static String capitalizeString(String inputString) {
			String outString = "";
			String[] words = null;
			try {
				// A null inputString throws NullPointerException, which this catch does not cover.
				words = inputString.split(" ");
			} catch (PatternSyntaxException e) {
			}

			if (words != null) {
				for (int i = 0; i < words.length; i++) {
					// Every word is lowercased first, then its first character uppercased: "hELLO
					// wORLD" gives "Hello World". split drops trailing empty strings, so "a b "
					// gives "A B", while a double space inside the text survives as an empty word.
					words[i] = words[i].toLowerCase(Locale.getDefault());
					StringBuilder sb = new StringBuilder(words[i]);

					// An empty input, or two spaces in a row, gives an empty word.
					if (words[i].length() > 0)
						sb.setCharAt(0, Character.toUpperCase(words[i].charAt(0)));

					outString = outString + sb.toString();
					if (i + 1 < words.length)
						outString += " ";
				}
			}
			return outString;
		}
		
		// Returns true if the target is a valid e-mail address.
	    public final static boolean isValidEmail(CharSequence target) {
	        // The whole sequence must match the platform's email pattern, so leading or trailing
	        // spaces make it fail.
	        if (target == null) 
	            return false;
	        else 
	            return Patterns.EMAIL_ADDRESS.matcher(target).matches();	        
	    }
	    
	    public static boolean startsWith(final String str, final String prefix, final boolean ignoreCase) {
	        boolean result = false;
	        
	        // handle null cases        
	        if ((str == null) || (prefix == null)) {
	            // Two nulls count as a match; exactly one null does not.
	            result = str == null && prefix == null;
	        } else {
	        
	        // prefix is longer than the string
	        if(prefix.length() > str.length()){
	            result = false;
	        }else{
	            // compare region, optionally case insensitive
	            final int strOffset = 0;
	            final int prefixOffset = 0;
	            final int prefixLength = prefix.length();
	            // Compares the first prefix.length() characters, ignoring case when asked:
	            // ("Hello", "he", true) is true, and with false it is false. An empty prefix
	            // always matches.
	            result =  str.regionMatches (ignoreCase, strOffset, prefix, prefixOffset, prefixLength);
	        }
	        
	        }
	        
	        return result;
	    }

	}
	
	///
	/// TextView Helper Methods
	/// 
	static public final class TextViewHelper
	{	
		public static void setTextIfnotNull(TextView tv, String text)
		{
			// Skips without a sound when either argument is null, and never touches visibility.
			if ((tv != null) && (text != null))
				tv.setText(text);
		}

		/**
		 * if TextView is present, attempt to set, or setVisibility(View.GONE)
		 * otherwise do nothing
		 * @param TextView tv
		 * @param String text 
		 */
		public static void setTextOrHide(TextView tv, String text)
		{
			// A null text hides the view, but setting text never makes it visible again, so a view
			// hidden by an earlier call stays GONE.
			if ((tv != null) && (text != null))
				tv.setText(text);
			else if (tv != null)
				tv.setVisibility(View.GONE);
		}

		public static void showHideTextView(TextView tv, String text)
		{
			// Changes only visibility, never the text: non-empty text shows the view, and null or
			// empty text hides it.
			if (tv != null)
				if ((text != null) && (text.length() > 0))
					tv.setVisibility(View.VISIBLE);
				else
					tv.setVisibility(View.GONE);
		}

		public static void setPriceIfnotNull(TextView tv, String text, String currencySymbol)
		{
			if ((tv != null) && (text != null) && !TextUtils.isEmpty(text))
			{
				// A literal "null" from the server is shown as zero; a null or empty text hides
				// the view instead.
				if (text.equals("null"))
					text = "0";

				if (currencySymbol == null)
					tv.setText(text);
				else
					try
					{
						// The currency symbol becomes a literal prefix of the pattern, and
						// formatting uses the default locale's symbols. Example: symbol "$" and
						// text "12,5" become 12.5 after the comma swap and show "$ 12.50".
						DecimalFormat moneyFormat = new DecimalFormat(currencySymbol + " 0.00");

						if (text.contains(","))
							text = text.replace( "," , "." );

						String moneyString = moneyFormat.format(Double.parseDouble(text));
						tv.setText(moneyString);

					} catch (Exception e)
					{

					}
			} else if (tv != null)
				tv.setVisibility(View.GONE);
		}

		public static String addIfNotNull(String inString)
		{
			// A non-null input always gains one trailing space, so even "" gives " "; null gives
			// "", which lets callers concatenate optional parts.
			String returnString = "";
			if (inString != null)
				returnString = inString + " ";

			return returnString;
		}

		public static String addIfNotNullLineBreak(String inString)
		{
			String returnString = TextViewHelper.addIfNotNull(inString);

			// The line break goes in front only when something was added: "Main" gives "\nMain ",
			// and null gives "".
			if (returnString.length() > 0)
				returnString = "\n" + returnString;

			return returnString;
		}
	}

	///
	/// Time / Date Helper Methods
	/// 
	public static class TimeHelper
	{

		private static final String	TAG	= TimeHelper.class.getName();

		public static Date fromServer(String dateStr)
		{

			Date date = new Date(0);

			// A new formatter on each call, so no SimpleDateFormat instance is shared between
			// threads; the string is read as UTC in the fixed pattern.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			try
			{
				date = formatter.parse(dateStr);
			} catch (ParseException e)
			{
				Log.e(TimeHelper.TAG, e.toString());
			}
			// After a parse failure the epoch, Date(0), comes back, never null.
			return date;
		}

		/**
		 * @param dateStr
		 *            in UTC server format 'YYYY-MM-DD hh:mm:ss'
		 * @param inDetail
		 *            Allow more detail or anything less than one hour away
		 * @return formatted time or filtered time to hour, day, date, week, or month
		 */
		public static String timeElapsed(String dateStr, boolean inDetail)
		{
			Date eventDate = TimeHelper.fromServer(dateStr);
			Date now = new Date();

			String formattedTime = "";

			if (eventDate != null)
			{
				// Elapsed time is now minus the server time; TimeUnit truncates it to whole
				// minutes, hours and days.
				long timeElapsed = now.getTime() - eventDate.getTime();

				long passedMinutes = TimeUnit.MILLISECONDS.toMinutes(timeElapsed);
				long passedHours = TimeUnit.MILLISECONDS.toHours(timeElapsed);
				long passedDays = TimeUnit.MILLISECONDS.toDays(timeElapsed);

				// Detail applies only within the first day: under 5 minutes is the now text, under
				// 60 the minutes text, under 120 the less-than text, and anything later the hours
				// text. Example: 12 minutes gives the minutes string with 12, and 3 hours gives
				// the hours string with 3.
				if ((inDetail == true) && (passedDays == 0))
				{
					if (passedMinutes < 60)
					{
						if (passedMinutes < 5)
						{
							formattedTime = Allavia.getAppContext().getString(R.string.time_format_now);
						} else
							formattedTime = String.format(Allavia.getAppContext().getString(R.string.time_format_mins), passedMinutes);

					} else if (passedMinutes < 120)
					{
						formattedTime = Allavia.getAppContext().getString(R.string.time_format_less);

					} else if (passedMinutes < 1440)
					{
						formattedTime = String.format(Allavia.getAppContext().getString(R.string.time_format_hours), passedHours);
					}
				} else
				{

					// Without detail, or after a day: under 24 hours is today and under 2 days
					// yesterday, followed by days, last week, weeks, last month, months, last year
					// and years.
					if (passedHours < 24)
					{
						formattedTime = Allavia.getAppContext().getString(R.string.time_format_today);
					} else if (passedDays < 2)
					{
						formattedTime = Allavia.getAppContext().getString(R.string.time_format_yesterday);
					} else if (passedDays < 7)
					{
						formattedTime = String.format(Allavia.getAppContext().getString(R.string.time_format_days), passedDays);
					} else if (passedDays < 14)
					{
						formattedTime = Allavia.getAppContext().getString(R.string.time_format_lastWeek);
					} else if (passedDays < 31)
					{
						// Long division already truncates, so 20 days gives 2 weeks and 30 days
						// gives 4.
						formattedTime = String.format(Allavia.getAppContext().getString(R.string.time_format_weeks), (int)Math.floor(passedDays / 7));
					} else if (passedDays < 61)
					{
						formattedTime = Allavia.getAppContext().getString(R.string.time_format_lastMonth);
					} else if (passedDays < 365)
					{
						// Months count as 30 days: 200 days gives 6.
						formattedTime = String.format(Allavia.getAppContext().getString(R.string.time_format_months), (int)Math.floor(passedDays / 30));
					} else if (passedDays < 731)
					{
						formattedTime = Allavia.getAppContext().getString(R.string.time_format_lastYear);
					} else
					{
						// Years count as 365 days: 800 days gives 2.
						formattedTime = String.format(Allavia.getAppContext().getString(R.string.time_format_years), (int)Math.floor(passedDays / 365));
					}

				}
			}

			return formattedTime;
		}
	}	

}
