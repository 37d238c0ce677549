/*
 * Drives the account screens under Robolectric against the server that the shared test base
 * reaches through api. The tests click real views and check field errors, alert messages and the
 * session kept by AllaviaSession, then use direct api calls to check what the server stored.
 * Server answers arrive asynchronously, so every step that depends on them goes through waitFor or
 * alertMessage. The helpers at the end find started intents, finished request urls and new alerts,
 * and compute the upper-case SHA-1 hex the app sends as its secret.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.allavia.auth.AllaviaSession;
import com.allavia.objects.ListViewItem;
import com.allavia.rest.VolleySingleton;
import com.allavia.ui.EmailLoginActivity;
import com.allavia.ui.EmailSignupActivity;
import com.allavia.ui.ForgotPasswordActivity;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.IntroScreenActivity;
import com.allavia.ui.LoginActivity;
import com.allavia.ui.ProfileActivity;
import com.allavia.ui.SettingsActivity;
import com.allavia.ui.SnapCropActivity;
import com.allavia.ui.SuggestedStoresActivity;
import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Accounts by e-mail: log in, sign up with the profile form, password reset, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends JobTest {

	@Test
	public void emailLoginSendsSha1AndOpensTheSession() throws Exception {
		// Settings needs a session: it opens LoginActivity, which returns there.
		SettingsActivity gated = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(gated.isFinishing());
		// started waits until the application has started LoginActivity, which settings did, and
		// the login is built from that same intent, extras included.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
		login.findViewById(R.id.btn_email).performClick();
		Intent toEmail = shadowOf(login).getNextStartedActivityForResult().intent;
		EmailLoginActivity a = Robolectric.buildActivity(EmailLoginActivity.class, toEmail).setup().get();
		EditText user = (EditText) a.findViewById(R.id.edt_email_user_name), pwd = (EditText) a.findViewById(R.id.edt_password);
		// With both fields empty only the user field gets an error; the password error appears
		// once a user name is present, so the checks run in that order.
		a.findViewById(R.id.btn_login).performClick();
		assertEquals(a.getString(R.string.dlg_email_or_username_missing_body), user.getError().toString());
		user.setText("ben");
		a.findViewById(R.id.btn_login).performClick();
		assertEquals(a.getString(R.string.dlg_password_missing_title), pwd.getError().toString());
		pwd.setText("ben124");
		// The wrong password passes the local checks, so the server's refusal arrives as an alert
		// and no session is opened.
		a.findViewById(R.id.btn_login).performClick();
		assertEquals("Wrong e-mail, user name or password", alertMessage());
		assertFalse(AllaviaSession.isValid(a));
		pwd.setText("ben123");
		a.findViewById(R.id.btn_login).performClick();
		// The login finishes its activity only after the server answers, hence the wait before the
		// result is read.
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("2", AllaviaSession.getCurUserId(a));
		// The stored secret is the SHA-1 hex of the password, the same value that sha1 computes
		// here.
		assertEquals(sha1("ben123"), AllaviaSession.getCurUserSecret(a));
		assertEquals("ben", AllaviaSession.getCurUserName(a));
		// Delivering RESULT_OK to the login finishes it, and the settings screen that asked for
		// the login is started again.
		shadowOf(login).receiveResult(toEmail, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		started(SettingsActivity.class);

		// The intro's e-mail button, with an e-mail address this time.
		IntroScreenActivity intro = Robolectric.buildActivity(IntroScreenActivity.class).setup().get();
		intro.findViewById(R.id.btn_email_sgn).performClick();
		// The intro's click started two activities, read here in order: the e-mail login first,
		// then HomeActivity.
		Intent toEmailLogin = shadowOf(intro).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		EmailLoginActivity b = Robolectric.buildActivity(EmailLoginActivity.class, toEmailLogin).setup().get();
		((EditText) b.findViewById(R.id.edt_email_user_name)).setText("carla@example.com");
		((EditText) b.findViewById(R.id.edt_password)).setText("carla123");
		// The same field also accepts an e-mail address, which here logs in user 3.
		b.findViewById(R.id.btn_login).performClick();
		waitFor(b::isFinishing);
		assertEquals("3", AllaviaSession.getCurUserId(b));
		assertEquals(sha1("carla123"), AllaviaSession.getCurUserSecret(b));
	}

	@Test
	public void emailSignupChecksFieldsThenProfileCreatesTheAccountWithItsPhoto() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_email_sgn).performClick();
		EmailSignupActivity s = Robolectric.buildActivity(EmailSignupActivity.class,
				shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
		EditText email = (EditText) s.findViewById(R.id.edt_email), name = (EditText) s.findViewById(R.id.edt_username),
				pwd = (EditText) s.findViewById(R.id.edt_password);
		email.setText("quinn@example.com");
		name.setText("qu");
		// "qu" is refused locally without a request, so its error can be read at once; the later
		// checks need the server and wait for their error.
		s.findViewById(R.id.btn_signup).performClick();
		assertEquals(s.getString(R.string.dlg_username_short_body), name.getError().toString());
		email.setText("anna@example.com");
		name.setText("quinn");
		pwd.setText("quinn1");
		s.findViewById(R.id.btn_signup).performClick();
		waitFor(() -> email.getError() != null);
		assertEquals("This e-mail is already registered", email.getError().toString());
		email.setText("quinn@example.com");
		name.setText("ben");
		s.findViewById(R.id.btn_signup).performClick();
		waitFor(() -> name.getError() != null);
		assertEquals("This user name is taken", name.getError().toString());
		name.setText("quinn");
		s.findViewById(R.id.btn_signup).performClick();
		waitFor(s::isFinishing);
		Intent toProfile = shadowOf(s).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), toProfile.getComponent().getClassName());
		// The e-mail sign-up opens the profile form in mode 0.
		assertEquals(0, toProfile.getIntExtra("mode", -1));

		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, toProfile).setup().get();
		((EditText) p.findViewById(R.id.edt_username)).setText("Quinn Park");
		((EditText) p.findViewById(R.id.edt_city)).setText("Boston");
		choosePhoto(p);
		p.findViewById(R.id.btn_submit).performClick();
		// Submitting the profile creates the account and leads on to the suggested stores; only
		// after that does the session hold the new user's id.
		started(SuggestedStoresActivity.class);
		assertTrue(p.isFinishing());
		String id = AllaviaSession.getCurUserId(p);
		// The new account answers EmailLogin with the user name in the email field and the hashed
		// password, which shows that the server stored both as given at sign-up.
		JSONObject stored = api("EmailLogin", "email", "quinn", "password", sha1("quinn1"));
		assertEquals(id, stored.getString("user_id"));
		assertEquals(stored.getString("user_image_url"), AllaviaSession.getCurUserImageUrl(p));
		// The uploaded photo is served from the server's base url under images/user followed by
		// the new id.
		assertTrue(stored.getString("user_image_url").startsWith(server.baseUrl() + "images/user" + id));
		JSONObject profile = api("UserProfile", "cur_user_id", id, "cur_user_secret", sha1("quinn1")).getJSONObject("data");
		assertEquals("Quinn Park", profile.getString("real_name"));
		assertEquals("Boston", profile.getString("city"));
	}

	/** Picks a gallery picture through SelectPhotoDialog and crops it in SnapCropActivity. */
	private static void choosePhoto(ProfileActivity p) throws Exception {
		p.findViewById(R.id.btn_edit_photo).performClick();
		shadowOf(p.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("dialogSelectPhoto");
		AlertDialog chooser = (AlertDialog) dialog.getDialog();
		// Item 1 of the chooser is the gallery, as the ACTION_PICK check below confirms.
		shadowOf(chooser).clickOnItem(1);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real 300 by 300 JPEG in the cache directory gives the pick result a file that the crop
		// screen can open.
		File photo = new File(p.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The app answers the pick result by starting SnapCropActivity for a result, which is read
		// next.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(p).getNextStartedActivityForResult().intent;
		// visible() attaches the crop screen's window, and idling runs its posted work before the
		// upload button is clicked.
		SnapCropActivity c = Robolectric.buildActivity(SnapCropActivity.class, crop).setup().visible().get();
		shadowOf(c.getMainLooper()).idle();
		c.findViewById(R.id.upload_button).performClick();
		assertTrue(c.isFinishing());
		// The crop screen's own result code and intent are handed back to ProfileActivity as the
		// answer to its crop request.
		shadowOf(p).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	@Test
	public void forgottenPasswordChecksTheAddressAndConfirmsIt() throws Exception {
		EmailLoginActivity a = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.edt_email_user_name)).setText("anna");
		// The name typed in the login screen is carried over into the forgot-password field, as
		// the next assertion shows.
		a.findViewById(R.id.btn_forgot).performClick();
		ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		EditText email = (EditText) f.findViewById(R.id.edt_email_user_name);
		assertEquals("anna", email.getText().toString());
		// "anna" is not an e-mail address, so the form refuses it locally.
		f.findViewById(R.id.btn_submit).performClick();
		assertEquals(f.getString(R.string.dlg_email_invalid_body), email.getError().toString());
		email.setText("anna@example.com");
		f.findViewById(R.id.btn_submit).performClick();
		assertEquals(f.getString(R.string.dlg_password_sent_body, "anna@example.com"), alertMessage());
		// The confirmation's negative button closes the screen once the looper has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(f.getMainLooper()).idle();
		assertTrue(f.isFinishing());

		// The address can also come in the activity_extra_email extra; an address that no account
		// uses gets the server's message.
		ForgotPasswordActivity g = Robolectric.buildActivity(ForgotPasswordActivity.class,
				new Intent().putExtra("activity_extra_email", "nobody@example.com")).setup().get();
		g.findViewById(R.id.btn_submit).performClick();
		assertEquals("No account uses this e-mail", alertMessage());
	}

	@Test
	public void logoutDeletesThePushConfigAndClosesTheSession() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		logIn("1", "anna123");
		// A push registration id and the installed version code are stored under
		// spkey_registrationId and spkey_app_version, and the same token is registered with
		// UploadToken so that the logout has a config to delete.
		String token = "push-token-anna";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("spkey_registrationId", token)
				.putInt("spkey_app_version", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
		assertEquals("success", api("UploadToken", "cur_user_id", "1", "cur_user_secret", sha1("anna123"),
				"push_device_token", token, "push_device_timezone", "0", "push_text_config", "2").getString("status"));
		// The listener is attached before the logout, so the UploadToken request the logout sends
		// is recorded even if it finishes quickly.
		List<String> finished = finishedRequests();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickRow(settings, R.string.settings_logout);
		assertFalse(AllaviaSession.isValid(settings));
		started(HomeActivity.class);
		assertTrue(settings.isFinishing());
		// The server forgets the token only once the logout's UploadToken request has finished, so
		// that request is awaited before the check.
		waitFor(() -> finished.stream().anyMatch(u -> u.endsWith("/UploadToken")));
		assertEquals("Unknown device token", api("UploadToken", "push_device_token", token).getString("message"));
	}

	@Test
	public void authenticationRequiredClosesTheSession() throws Exception {
		// User 2 with a wrong secret: the session looks valid locally until the server refuses the
		// first authenticated call.
		logIn("2", "not-bens-password");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickRow(settings, R.string.settings_edit_profile);
		assertEquals("authentication required", alertMessage());
		assertFalse(AllaviaSession.isValid(settings));
		// Closing the session leaves an empty user id, not null.
		assertEquals("", AllaviaSession.getCurUserId(settings));
	}

	/** Clicks the settings row with this title. */
	private static void clickRow(SettingsActivity settings, int title) {
		ListView list = (ListView) settings.findViewById(R.id.lst_settings);
		// Rows that are not a ListViewItem, or that have another title, are skipped; the first
		// match is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ListViewItem && ((ListViewItem) item).getTitle().equals(settings.getString(title))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				// Idling runs what the click posted, such as the screen or dialog it opens.
				shadowOf(settings.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + settings.getString(title));
	}

	/** Waits for the app to start an activity of this class and gives its intent; the other starts are dropped. */
	static Intent started(Class<?> cls) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each pass drains every start the application recorded and drops implicit intents
			// without a component. The last match wins; it is held in an array because a lambda
			// can capture only effectively final locals.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Urls of the app's requests that finish from now on. */
	static List<String> finishedRequests() throws Exception {
		Field f = VolleySingleton.class.getDeclaredField("mRequestQueue");
		f.setAccessible(true);
		// The queue field is private, so reflection reads it from the singleton; the listener then
		// records only requests that finish after this call.
		RequestQueue queue = (RequestQueue) f.get(VolleySingleton.getInstance(RuntimeEnvironment.getApplication()));
		List<String> urls = new ArrayList<>();
		queue.addRequestFinishedListener(r -> urls.add(r.getUrl()));
		return urls;
	}

	private static AlertDialog lastAlert;

	/** Waits for a new alert (not a progress dialog) and gives its message. */
	static String alertMessage() throws Exception {
		// ProgressDialog extends AlertDialog, so it is excluded here. lastAlert is static and kept
		// across tests, so a dialog that was already returned is never returned again.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != lastAlert
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		lastAlert = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(lastAlert).getMessage().toString();
	}

	static String sha1(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		// %02X gives two upper-case hex digits per byte and formats a negative byte as its
		// unsigned value: -1 gives "FF" and 10 gives "0A". The 20 SHA-1 bytes give 40 characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

}
