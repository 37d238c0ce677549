package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.allavia.auth.AllaviaSession;
import com.allavia.customviews.FeedGridView;
import com.allavia.fragment.FindFriendsFragment;
import com.allavia.gcm.GcmRegistration;
import com.allavia.twitter.TwitterRequestTokenActivity;
import com.allavia.twitter.TwitterSessionStore;
import com.allavia.ui.BrowserActivity;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.LoginActivity;
import com.allavia.ui.MailboxActivity;
import com.allavia.ui.SettingsActivity;
import com.allavia.ui.SnapCropActivity;
import com.allavia.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Settings: the sections, edit profile, about, password, sharing, push and location alerts, admin. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends JobTest {

	/** Opened as the generic menu's settings item opens it. */
	static ActivityController<SettingsActivity> settings() {
		// The intent is built on the application context, so it carries no caller activity.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// setup() runs create, start, resume and visible, so the settings list is filled before
		// any caller reads it.
		return Robolectric.buildActivity(SettingsActivity.class, i).setup();
	}

	/** Settings, then the row with this title. */
	static SettingsActivity open(String row) {
		// The controller is dropped here, so tests that must pause or resume the activity call
		// settings() themselves.
		SettingsActivity a = settings().get();
		tap(list(a), row);
		return a;
	}

	static ListView list(SettingsActivity a) {
		return (ListView) a.findViewById(R.id.lst_settings);
	}

	/** What each row shows, headers in brackets. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Passing a null convertView makes the adapter inflate a new row each time, so no row
			// view is reused between reads.
			View row = ad.getView(i, null, list);
			TextView header = (TextView) row.findViewById(R.id.txt_section_title);
			// A row counts as a header only if it has txt_section_title, and it then reads as
			// "[Social]". Any other row must have txt_title, or the cast read throws a
			// NullPointerException.
			out.add(header != null ? "[" + header.getText() + "]" : ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
		}
		return out;
	}

	static void tap(ListView list, String title) {
		// indexOf finds the first row with this exact text. With duplicate titles the first one
		// wins, and a header can only be matched in its bracketed form.
		int pos = rows(list).indexOf(title);
		assertTrue(title, pos >= 0);
		// The id passed is always 0. Idling afterwards lets the fragment transaction or dialog the
		// click posts actually run.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	static AlertDialog dialog() {
		// This is the most recent dialog shown in the test, or null if none was shown, so press()
		// then fails with a NullPointerException.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** waitFor, letting the clock run too: the image loader hands out its bitmaps after 100 ms. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Each poll moves the clock 100 ms before it checks, so delayed deliveries such as loaded
		// bitmaps get a chance to arrive between checks.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	/** A POST to the server stand-in in a user's session. */
	static JSONObject post(String call, String userId, String password, String... params) throws Exception {
		return apiAs(userId, password, call, params);
	}

	/** A new e-mail user on the server, with these profile fields; returns its id. */
	static String signUp(String name, String password, String... profile) throws Exception {
		// The password goes up as its SHA-1 hash, the same value the password test later compares
		// against the session secret.
		String[] params = {"email", name + "@example.com", "user_name", name, "password", Util.EncryptionHelper.sha1Hash(password)};
		// The profile pairs are appended after the six fixed values. For example, two profile
		// values give an eight-element array in which the fixed pairs come first.
		String[] all = java.util.Arrays.copyOf(params, params.length + profile.length);
		System.arraycopy(profile, 0, all, params.length, profile.length);
		// Empty user id and password make the sign-up call outside any session.
		return post("EmailSignup", "", "", all).getString("user_id");
	}

	static JSONObject profile(String userId, String password) throws Exception {
		return post("UserProfile", userId, password).getJSONObject("data");
	}

	/** A field of the server stand-in's state, which it offers no call to read. */
	static Object serverState(String name) throws Exception {
		Field api = server.getClass().getDeclaredField("api");
		api.setAccessible(true);
		Field f = api.get(server).getClass().getDeclaredField(name);
		f.setAccessible(true);
		// This returns the live object, not a copy, so a map read here shows later server changes.
		return f.get(api.get(server));
	}

	/** The photo dialog's choice (0 camera, 1 gallery); returns the intent it started for a result. */
	static Intent choosePhoto(SettingsActivity a, int choice) {
		// The looper is idled so the choice dialog is showing before one of its items is clicked.
		a.findViewById(R.id.btn_edit_photo).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(dialog()).clickOnItem(choice);
		// This takes the next queued for-result start, so it must run before anything else starts
		// an activity for a result.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** The cropper the profile form opens, confirmed as it comes, and its answer handed back. */
	static void crop(SettingsActivity a) {
		// The cropper has to be the next for-result start after the photo result was handed back.
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SnapCropActivity.class.getName(), crop.getComponent().getClassName());
		SnapCropActivity cropper = Robolectric.buildActivity(SnapCropActivity.class, crop).setup().get();
		cropper.findViewById(R.id.upload_button).performClick();
		// The cropper's own result intent is passed back to the settings activity as if the
		// cropper had finished.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
	}

	/** The media store as a gallery answers for the one picture picked: its file path, no rotation. */
	public static class Gallery extends QueryOnlyProvider {
		/**
		 * Static and set by the test before the provider is registered, so it stays in place for
		 * later tests too.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Whatever uri, selection or sort is asked for, this returns exactly one row with the
			// requested columns.
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? path : "0";
			c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	static void writeJpeg(File f, int w, int h) throws Exception {
		// Writes an all-black JPEG of w by h pixels through the JVM's ImageIO, since the tests run
		// on a desktop JVM.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	@Test
	public void phoneListsTheSectionsOfTheAccountKind() throws Exception {
		logIn("1", "anna123");
		SettingsActivity a = settings().get();
		// The order is fixed: Social, then Account, then About.
		assertEquals("[Social], Find friends, Sharing, [Account], Edit profile, Location alerts, Push notifications, Change password, Log out, [About], About",
				String.join(", ", rows(list(a))));
		tap(list(a), "Location alerts");
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("LocationAlerts"));
		// Back pops the Location alerts fragment off the back stack and leaves the list in place.
		a.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("LocationAlerts"));

		// Facebook and Google+ users change no password here; Google+ users get a Google+ row
		AllaviaSession.setIsFBUser(a, true);
		// The session flags are stored for the app, so a freshly built settings activity reflects
		// them.
		assertFalse(rows(list(settings().get())).contains("Change password"));
		AllaviaSession.setIsFBUser(a, false);
		AllaviaSession.setIsGooglePlusUser(a, true);
		List<String> google = rows(list(settings().get()));
		assertTrue(google.contains("Google+"));
		assertFalse(google.contains("Change password"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletOpensRowsInTheRightPane() throws Exception {
		logIn("1", "anna123");
		SettingsActivity a = settings().get();
		// On a tablet, Find friends is already in the right pane before anything is tapped.
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frameRight) instanceof FindFriendsFragment);
		tap(list(a), "About");
		assertEquals("AboutFragment", a.getSupportFragmentManager().findFragmentById(R.id.frameRight).getTag());
		// The list fragment stays in its own frame while the right pane changes.
		assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletOpensTheProfileAgainAfterGooglePlusIsKept() throws Exception {
		logIn("1", "anna123");
		AllaviaSession.setIsGooglePlusUser(RuntimeEnvironment.getApplication(), true);
		AllaviaSession.setIsGooglePlusAccount(RuntimeEnvironment.getApplication(), true);
		SettingsActivity a = settings().get();
		tap(list(a), "Edit profile");
		Object profile = a.getSupportFragmentManager().findFragmentById(R.id.frameRight);
		assertEquals("ProfileFragment", ((android.support.v4.app.Fragment) profile).getTag());
		tap(list(a), "Google+");
		// The negative button keeps the Google+ link as it was.
		press(DialogInterface.BUTTON_NEGATIVE);
		tap(list(a), "Edit profile");
		// Tapping Edit profile again must bring back the same fragment instance, not build a new
		// one.
		assertEquals(profile, a.getSupportFragmentManager().findFragmentById(R.id.frameRight));
	}

	@Test
	public void notLoggedInGoesToLogin() throws Exception {
		SettingsActivity a = settings().get();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// returnScreen holds the full class name, so login can come back to settings.
		assertEquals("com.allavia.ui.SettingsActivity", next.getStringExtra("returnScreen"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void editProfileLoadsTakesAPhotoCropsItAndSaves() throws Exception {
		// signUp returns the new user's id, which is then used to log in with that user's
		// password.
		logIn(signUp("edith", "edith1", "real_name", "Edith Hale", "city", "Salem", "url", "http://edith.example.com"), "edith1");
		SettingsActivity a = open("Edit profile");
		// The submit button stays disabled until the profile load has filled the form.
		waitFor(() -> a.findViewById(R.id.btn_submit).isEnabled());
		assertEquals("Salem", text(a, R.id.edt_city));
		// The username field shows the real_name profile field, not user_name.
		assertEquals("Edith Hale", text(a, R.id.edt_username));
		assertEquals("http://edith.example.com", text(a, R.id.edt_my_website));
		type(a, R.id.edt_username, "Edith M. Hale");
		type(a, R.id.edt_city, "Boston");

		// the camera writes the temp file; the cropper gives back a square of it
		Intent camera = choosePhoto(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture result carries no data, so the picture has to be in the temp file before the
		// result arrives. At 640 by 480 it is landscape, not square.
		writeJpeg(Util.FileHelper.getTempFile(a), 640, 480);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		crop(a);
		a.findViewById(R.id.btn_submit).performClick();
		// The profile fragment removes itself once the save succeeds.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("ProfileFragment") == null);
		JSONObject after = profile(AllaviaSession.getCurUserId(a), "edith1");
		assertEquals("Edith M. Hale", after.getString("real_name"));
		assertEquals("Boston", after.getString("city"));
		assertTrue(after.getString("user_image_url").contains("/images/user"));
		// The session's image URL is updated to the one the server now holds.
		assertEquals(after.getString("user_image_url"), AllaviaSession.getCurUserImageUrl(a));
	}

	@Test
	public void editProfileWhoseLoadFailedStillSendsTheForm() throws Exception {
		// With a wrong password the profile load fails, yet the form still comes up enabled.
		logIn("2", "not-bens-password");
		SettingsActivity a = open("Edit profile");
		waitFor(() -> a.findViewById(R.id.btn_submit).isEnabled());
		type(a, R.id.edt_username, "Ben B.");
		a.findViewById(R.id.btn_submit).performClick();
		// Submit disables itself while the request is in flight and enables again once it fails.
		assertFalse(a.findViewById(R.id.btn_submit).isEnabled());
		waitFor(() -> a.findViewById(R.id.btn_submit).isEnabled());
	}

	@Test
	public void editProfileWithTheCameraCancelledKeepsThePhoto() throws Exception {
		logIn("2", "ben123");
		JSONObject before = profile("2", "ben123");
		SettingsActivity a = open("Edit profile");
		// await advances the clock so the current photo's bitmap is delivered before the camera is
		// opened.
		await(() -> a.findViewById(R.id.btn_submit).isEnabled() && ((ImageView) a.findViewById(R.id.img_user)).getDrawable() != null);
		shadowOf(a).receiveResult(choosePhoto(a, 0), Activity.RESULT_CANCELED, null);
		// A cancelled camera starts no cropper.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		a.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("ProfileFragment") == null);
		// Comparing the whole profile text shows the submit sent no new photo and left every field
		// unchanged.
		assertEquals(before.toString(), profile("2", "ben123").toString());
	}

	@Test
	public void editProfileTakesAPhotoFromTheGallery() throws Exception {
		logIn(signUp("fay", "fay123"), "fay123");
		SettingsActivity a = open("Edit profile");
		waitFor(() -> a.findViewById(R.id.btn_submit).isEnabled());
		Intent gallery = choosePhoto(a, 1);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File f = File.createTempFile("gallery", ".jpg");
		// At 500 by 700 the picture is portrait, the opposite shape to the camera test's picture.
		writeJpeg(f, 500, 700);
		Gallery.path = f.getPath();
		// It is registered under the "media" authority so the picked content uri resolves to
		// Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Uri picked = Uri.parse("content://media/external/images/media/77");
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		crop(a);
		a.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("ProfileFragment") == null);
		assertTrue(profile(AllaviaSession.getCurUserId(a), "fay123").getString("user_image_url").contains("/images/user"));
	}

	@Test
	public void aboutShowsTheVersionAndOpensItsLinks() throws Exception {
		logIn("1", "anna123");
		SettingsActivity a = open("About");
		assertEquals("Version 1.0 (placeholder build)", text(a, R.id.txt_version));
		ListView about = (ListView) a.findViewById(R.id.lst_about);
		String[] urls = {"http://www.company.example", null, "http://company.example/User/rules/pp/version/mobile", null, "file:///android_asset/licenses.htm"};
		// Only rows 0, 2 and 4 open the in-app browser. The nulls mark rows 1 and 3, which do
		// something else.
		for (int i : new int[] {0, 2, 4}) {
			about.performItemClick(null, i, 0);
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(urls[i], next.getStringExtra("url"));
		}
		about.performItemClick(null, 3, 0);
		// Row 3 starts a chooser, and the mail intent sits in its EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:hello@company.example", mail.getDataString());
	}

	@Test
	public void changePasswordChecksTheFormThenSendsTheNewOne() throws Exception {
		logIn(signUp("pwuser", "first1"), "first1");
		SettingsActivity a = open("Change password");
		type(a, R.id.edt_current_pwd, "wrong1");
		// Four characters is below the five-character minimum, so length is reported before
		// anything else.
		type(a, R.id.edt_new_pwd, "abcd");
		type(a, R.id.edt_new_pwd_confirm, "abcd");
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("The password must be at least 5 characters long.", error(a, R.id.edt_new_pwd).toString());
		type(a, R.id.edt_new_pwd, "second2");
		type(a, R.id.edt_new_pwd_confirm, "second3");
		// Once the length passes, a mismatched confirmation is reported next, on the confirm
		// field.
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals(a.getString(R.string.dlg_change_password_no_match_body), error(a, R.id.edt_new_pwd_confirm));
		type(a, R.id.edt_new_pwd_confirm, "second2");
		// Only a form that is otherwise valid reaches the current-password check, which puts its
		// error on the current-password field.
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals(a.getString(R.string.dlg_change_password_incorrect_body), error(a, R.id.edt_current_pwd));
		type(a, R.id.edt_current_pwd, "first1");
		a.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> a.getString(R.string.password_changed).equals(shadowOf(dialog()).getMessage().toString()));
		// Logging in with the hash of the new password shows that the server took the change.
		assertEquals("login success", post("EmailLogin", "", "", "email", "pwuser", "password", Util.EncryptionHelper.sha1Hash("second2")).getString("status"));
		assertEquals(Util.EncryptionHelper.sha1Hash("second2"), AllaviaSession.getCurUserSecret(a));
		press(DialogInterface.BUTTON_NEGATIVE);
		// Dismissing the confirmation closes the change-password screen.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("ChangePasswordFragment"));
	}

	@Test
	public void sharingAsksToSetUpTwitterAndFacebookThenKeepsTheChoice() throws Exception {
		logIn("1", "anna123");
		// The controller is kept so the test can pause and resume the same activity later.
		ActivityController<SettingsActivity> c = settings();
		SettingsActivity a = c.get();
		tap(list(a), "Sharing");
		ToggleButton twitter = (ToggleButton) a.findViewById(R.id.twitterBtn), fb = (ToggleButton) a.findViewById(R.id.fbButton);
		fb.performClick();
		// Without a configured account the toggle stays off, and a set-up dialog is shown instead.
		assertFalse(fb.isChecked());
		assertEquals(a.getString(R.string.fb_not_config), shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("com.facebook.LoginActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		twitter.performClick();
		assertFalse(twitter.isChecked());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TwitterRequestTokenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// back from a Twitter login that stored the token
		TwitterSessionStore.save(a, "token", "secret");
		// Resuming reads the stored Twitter token again, which turns that toggle on.
		c.pause().resume();
		assertTrue(twitter.isChecked());
		// Pausing writes the toggles to the session: Twitter on, Facebook still off.
		c.pause();
		assertTrue(AllaviaSession.getTwitterShare(a));
		assertFalse(AllaviaSession.getFBShare(a));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pushLevelIsStoredAndSentWhenLeaving() throws Exception {
		logIn("3", "carla123");
		// Registering first gives the device a token, which the server keys push configs by.
		GcmRegistration.register(RuntimeEnvironment.getApplication());
		// The live map is held so the test can poll it after the pause sends the config.
		Map<String, JSONObject> configs = (Map<String, JSONObject>) serverState("pushConfigs");
		ActivityController<SettingsActivity> c = settings();
		SettingsActivity a = c.get();
		tap(list(a), "Push notifications");
		// Detail is the level selected by default.
		assertTrue(a.findViewById(R.id.notif_detail).isSelected());
		a.findViewById(R.id.notif_summary).performClick();
		assertTrue(a.findViewById(R.id.notif_summary).isSelected());
		assertFalse(a.findViewById(R.id.notif_detail).isSelected());
		// Summary is stored as level 1.
		assertEquals(1, AllaviaSession.getPushSettings(a));
		// The level goes to the server only when the screen pauses.
		c.pause();
		String token = android.preference.PreferenceManager.getDefaultSharedPreferences(a).getString("spkey_registrationId", "");
		waitFor(() -> configs.containsKey(token) && "1".equals(configs.get(token).optString("config")));
		assertEquals("3", configs.get(token).getString("user_id"));
	}

	/** The home feed of a new HomeActivity, once it has items. */
	static FeedGridView homeFeed() throws Exception {
		// Marking the intro as shown lets HomeActivity go straight to the feed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("spkey_intro_shown", true).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		List<View> found = new ArrayList<>();
		waitFor(() -> {
			// Views are collected again on each poll, because the grid and its adapter may not
			// exist on the first pass.
			found.clear();
			collect(home.getWindow().getDecorView(), FeedGridView.class, found);
			return !found.isEmpty() && ((FeedGridView) found.get(0)).getFeedAdapter() != null && ((FeedGridView) found.get(0)).getFeedAdapter().getCount() > 0;
		});
		return (FeedGridView) found.get(0);
	}

	static void collect(View v, Class<?> type, List<View> out) {
		// Walks the tree depth first and gathers every view of the type, the root included.
		if (type.isInstance(v))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}

	@Test
	public void locationAlertsOffStopTheHomeFeedFetchingNearbyOffers() throws Exception {
		logIn("1", "anna123");
		// Mock mode is turned on for this user before the home feeds below are built.
		AllaviaSession.setCurUserMockMode(RuntimeEnvironment.getApplication(), true);
		SettingsActivity a = open("Location alerts");
		assertTrue(a.findViewById(R.id.notif_on).isSelected());
		a.findViewById(R.id.notif_off).performClick();
		// Opening a new settings activity shows that the off choice was stored, not just shown.
		assertTrue(open("Location alerts").findViewById(R.id.notif_off).isSelected());
		homeFeed();
		// With location alerts off, the feed leaves the offers data empty.
		assertEquals("", AllaviaSession.getOffersData(a));

		open("Location alerts").findViewById(R.id.notif_on).performClick();
		homeFeed();
		// Once alerts are back on, a new feed fetches offers and stores data.
		waitFor(() -> AllaviaSession.getOffersData(a).contains("data"));
	}

	@Test
	public void adminTogglesAndCancelledRestartKeepsTheServer() throws Exception {
		logIn("33", "admin1");
		SettingsActivity a = settings().get();
		// Only administrators get this section. The last lines of the test show that a regular
		// user does not.
		assertTrue(rows(list(a)).containsAll(java.util.Arrays.asList("[Administrators]", "Administrator Settings", "Mock Location")));
		tap(list(a), "Administrator Settings");
		((ToggleButton) a.findViewById(R.id.silentMode)).performClick();
		assertTrue(AllaviaSession.getCurUserIsSilent(a));
		// The log is cleared so only the mailbox's own analytics calls are checked.
		ShadowLog.clear();
		Robolectric.buildActivity(MailboxActivity.class).setup();
		for (ShadowLog.LogItem tag : ShadowLog.getLogsForTag("LocalyticsSession"))
			assertFalse(tag.msg, tag.msg.startsWith("tagEvent Request"));
		ToggleButton debug = (ToggleButton) a.findViewById(R.id.debugServer);
		debug.performClick();
		assertEquals("Restart Needed", shadowOf(dialog()).getTitle());
		// The negative button cancels the restart, and the toggle and the stored server choice
		// both stay off.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(debug.isChecked());
		assertFalse(AllaviaSession.getCurUserServerIsDebug(a));
		logIn("1", "anna123");
		assertFalse(rows(list(settings().get())).contains("[Administrators]"));
	}

	/** A config of its own gives the test a new sandbox, where the app takes its server base anew. */
	@Test
	@Config(instrumentedPackages = "com.allavia.rest")
	public void debugServerOnAtStartTakesTheDebugServer() throws Exception {
		System.setProperty("allavia.debugServer", server.baseUrl());
		System.setProperty("allavia.server", "http://127.0.0.1:9/");
		try {
			AllaviaSession.setCurUserServerToDebug(RuntimeEnvironment.getApplication(), true);
			logIn("1", "anna123");
			final ListView box = (ListView) Robolectric.buildActivity(MailboxActivity.class).setup().get().findViewById(R.id.mailbox);
			waitFor(() -> box.getAdapter() != null);
		} finally {
			System.setProperty("allavia.server", server.baseUrl());
		}
	}

	@Test
	public void mockLocationNeedsCoordinatesThenFeedsTheLocationHelper() throws Exception {
		logIn("33", "admin1");
		SettingsActivity a = open("Mock Location");
		ToggleButton mock = (ToggleButton) a.findViewById(R.id.mockLocation);
		mock.performClick();
		assertEquals("Location Needed", shadowOf(dialog()).getTitle());
		// Declining the dialog leaves mock location off, because no coordinates were entered yet.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(mock.isChecked());
		assertFalse(AllaviaSession.getCurUserIsMockLocation(a));
		type(a, R.id.edt_lat, "48.8566");
		type(a, R.id.edt_lon, "2.3522");
		mock.performClick();
		// With coordinates entered, turning the toggle on makes LocationHelper report exactly
		// those values.
		Location l = Util.LocationHelper.getLastKnownLocation2(a);
		assertEquals(48.8566, l.getLatitude(), 1e-9);
		assertEquals(2.3522, l.getLongitude(), 1e-9);
	}
}
