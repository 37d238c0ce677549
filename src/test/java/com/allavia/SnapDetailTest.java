/*
 * Tests for the snap detail screen (ImageDetailActivity). Each test opens a snap by its id through
 * open(), which waits until the screen has loaded from the server and switched to its grid. The
 * test then drives the screen with clicks and checks two things: what the screen shows, and what
 * the server now holds, read back through api() and likeCount(). The small static helpers (click,
 * next, shareWith, post, editOrDelete) are shared by the tests. The Facebook SDK's active session
 * is the one piece of state that outlives a test, so closeFacebook() resets it after every test.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.allavia.adapter.ImageMinAdapter;
import com.allavia.auth.AllaviaSession;
import com.allavia.customviews.FeedGridView;
import com.allavia.customviews.SquareViewPager;
import com.allavia.rest.objects.Image;
import com.allavia.twitter.TwitterRequestTokenActivity;
import com.allavia.twitter.TwitterSessionStore;
import com.allavia.ui.BrowserActivity;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.ImageDetailActivity;
import com.allavia.ui.InviteEmailSMSActivity;
import com.allavia.ui.LoginActivity;
import com.allavia.ui.SnapDetailsActivity;
import com.allavia.ui.StoreDetailActivity;
import com.allavia.ui.UserProfileActivity;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The snap detail: view, like, buy, store map, share, and the owner's delete and edit. */
@RunWith(RobolectricTestRunner.class)
public class SnapDetailTest extends JobTest {

	/** The Facebook SDK keeps its first context, so its token cache outlives a test: clear it. */
	@After
	public void closeFacebook() {
		// Session is static inside the SDK, so a session opened by an earlier test would still be
		// active here. Closing it also clears its stored token, so a later test does not silently
		// reuse the login.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		// Clearing the token alone would still leave the closed session registered as active.
		// Nulling it makes the next Session.getActiveSession() return null, which is the state
		// facebookShareReusesTheSavedLogin starts from on purpose.
		Session.setActiveSession(null);
	}

	/** Opens a snap as a feed cell does (ImageOnClickListener) and waits until its grid is shown. */
	static ActivityController<ImageDetailActivity> open(String imageId) throws Exception {
		// The "image_id" extra is the only input the screen reads here, just as when a feed cell
		// opens it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class).putExtra("image_id", imageId);
		// setup() runs create, start and resume at once. The snap itself arrives later from the
		// server, which is why the method waits below before returning.
		ActivityController<ImageDetailActivity> c = Robolectric.buildActivity(ImageDetailActivity.class, i).setup();
		final ImageDetailActivity a = c.get();
		// Two conditions are checked, because each alone comes true too early. The user name is
		// filled in once the data has arrived, and the ViewAnimator must have left its progress
		// child for headerGrid, since the "4999" case shows the progress stays up when loading
		// fails. The findViewById check keeps text() from reading a view that is not in the layout
		// yet.
		waitClock(() -> a.findViewById(R.id.txt_username) != null && text(a, R.id.txt_username).length() > 0
				&& ((ViewAnimator) a.findViewById(R.id.van_animator)).getCurrentView().getId() == R.id.headerGrid);
		return c;
	}

	/** Like waitFor, but also moves the main looper's clock on, for the screen's delayed steps. */
	static void waitClock(final Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			// Robolectric's main looper only runs delayed messages when its clock is moved on.
			// Each poll pushes the clock 50 ms, so work the screen posts with a delay still runs
			// while the test waits.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static Intent next(Activity a, Class<?> expected) {
		// Unlike the helper of the same name in SnapUploadTest, this one takes the very next
		// started intent without skipping any. The test fails if another screen was started first,
		// and a NullPointerException is thrown if nothing was started at all.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Taps a row of the share popup (0 Facebook, 1 Twitter, 2 Google, 3 e-mail). */
	static void shareWith(ImageDetailActivity a, int row) {
		click(a, R.id.btn_share);
		// The share choices sit in a popup window, not in the activity's own view tree, so the
		// list is found through the application's latest popup.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lst_fields);
		// The row's view is built through the adapter and clicked directly, so the listener this
		// reaches is whatever the adapter set on that row's view.
		list.getAdapter().getView(row, null, list).performClick();
		// 150 ms lets the steps the screen posts after the tap run, such as showing a dialog or
		// starting another screen, before the caller looks for them.
		ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
	}

	static String likeCount(String imageId) throws Exception {
		// Reads the like count straight from the server's ImageDetails answer. This checks what
		// the server stored, separately from the count the screen shows.
		return api("ImageDetails", "image_id", imageId).getJSONObject("data").getString("like_count");
	}

	/**
	 * Snap 5001 is one of the seed snaps: it belongs to the store Sole Street, has three pictures
	 * and one like.
	 */
	@Test
	public void viewsSnapWithItsPicturesAndOpensMoreFrom() throws Exception {
		ActivityController<ImageDetailActivity> c = open("5001");
		ImageDetailActivity a = c.get();
		assertEquals("Aurel", text(a, R.id.txt_designer_name));
		assertEquals("Sole Street", text(a, R.id.txt_username));
		assertTrue(((NetworkImageView) a.findViewById(R.id.img_user)).getImageURL().endsWith("/images/store101.jpg"));
		assertEquals("Sole Street", text(a, R.id.txt_store_name));
		assertEquals("Leather ankle boot", text(a, R.id.txt_description));
		assertEquals("$ 120.00", text(a, R.id.txt_price));
		// The like button's label is the count followed by "loves", even for a count of one.
		assertEquals("1 loves", text(a, R.id.btn_love));
		assertEquals("More from Sole Street", text(a, R.id.txt_moreFrom));
		assertEquals(3, ((SquareViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());

		// A cell of the "More from" grid opens the other snap in this same screen.
		GridView grid = (GridView) a.findViewById(R.id.headerGrid);
		View cell = null;
		// Each position's cell is built through the adapter until one shows the brand Brisa. While
		// getItemAtPosition is null the cell stays null and the loop simply moves on to the next
		// position.
		for (int p = 0; cell == null || !"Brisa".equals(text(cell, R.id.txt_brand_name)); p++)
			cell = grid.getItemAtPosition(p) == null ? null : grid.getAdapter().getView(p, null, grid);
		cell.performClick();
		// The tapped cell starts ImageDetailActivity again. Handing that intent to newIntent on
		// the same controller checks that the open screen reloads in place for the other snap.
		c.newIntent(next(a, ImageDetailActivity.class));
		waitClock(() -> text(a, R.id.txt_designer_name).equals("Brisa"));
		assertEquals("Canvas sneaker", text(a, R.id.txt_description));
		// The Brisa snap has one picture, so once it has loaded the pager shrinks from 3 to 1.
		assertEquals(1, ((SquareViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());

		// A snap the server no longer has leaves the progress shown.
		Intent gone = new Intent(a, ImageDetailActivity.class).putExtra("image_id", "4999");
		ImageDetailActivity b = Robolectric.buildActivity(ImageDetailActivity.class, gone).setup().get();
		// The real sleep gives the request on the network thread time to fail. The looper idle
		// that follows then runs whatever the screen posted in response, and the animator is
		// checked after that.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ViewAnimator animator = (ViewAnimator) b.findViewById(R.id.van_animator);
		assertEquals(R.id.prb_progress, animator.getCurrentView().getId());
	}

	/** Whether the feed's cell of this snap shows it liked; null while it is not in the feed. */
	static Boolean likedInFeed(FeedGridView feed, String imageId) {
		// The adapter is null until the feed's first page has arrived. The loop then returns null,
		// so the caller keeps waiting.
		ImageMinAdapter cells = (ImageMinAdapter) feed.getAdapter();
		for (int p = 0; cells != null && p < cells.getCount(); p++)
			if (cells.getImage(p).getImage_id().equals(imageId))
				return cells.getImage(p).get_user_liked();
		return null;
	}

	@Test
	public void likesAndUnlikesFromTheDetailAndTheFeedFollows() throws Exception {
		logIn("1", "anna123");
		// Stored before HomeActivity is built, so that its first start already sees
		// spkey_intro_shown set to true.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("spkey_intro_shown", true).commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		final FeedGridView feed = find(home.get().getWindow().getDecorView(), FeedGridView.class);
		waitFor(() -> likedInFeed(feed, "5001") != null);
		assertFalse(likedInFeed(feed, "5001"));
		// Home is paused while the detail screen is in front. Its resume later is what brings the
		// feed up to date with the like.
		home.pause();

		ActivityController<ImageDetailActivity> c = open("5001");
		ImageDetailActivity a = c.get();
		final Button love = (Button) a.findViewById(R.id.btn_love), overlay = (Button) a.findViewById(R.id.btn_love_overlay);
		assertFalse(love.isSelected());
		// The count and the selected state change at once, before the server answers. The
		// assertions just after the click, with no wait, prove that.
		love.performClick();
		assertEquals("2 loves", text(a, R.id.btn_love));
		// Both like buttons, the one in the bar and the one over the picture, must follow the same
		// state.
		assertTrue(love.isSelected() && overlay.isSelected());
		waitFor(() -> likeCount("5001").equals("2"));
		// The steps run in the order a user's back press would cause: the detail pauses, its
		// posted work runs, and then home resumes and reloads the feed.
		c.pause();
		ShadowLooper.idleMainLooper();
		home.resume();
		waitFor(() -> Boolean.TRUE.equals(likedInFeed(feed, "5001")));

		c.resume();
		// Unliking through the overlay button also clears the bar button, and the count goes from
		// 2 back to 1.
		overlay.performClick();
		assertEquals("1 loves", text(a, R.id.btn_love));
		assertFalse(love.isSelected() || overlay.isSelected());
		waitFor(() -> likeCount("5001").equals("1"));

		// Another snap, already liked by anna, opens liked.
		ImageDetailActivity b = open("5009").get();
		assertTrue(b.findViewById(R.id.btn_love).isSelected());
		assertEquals("2 loves", text(b, R.id.btn_love));
	}

	@Test
	public void likeWantsLoginAndTakesBackWhatTheServerRefuses() throws Exception {
		ImageDetailActivity a = open("5010").get();
		final Button love = (Button) a.findViewById(R.id.btn_love);
		// With no session, the like only opens LoginActivity. Neither the label nor the selection
		// changes, as the next two checks show.
		love.performClick();
		next(a, LoginActivity.class);
		assertFalse(love.isSelected());
		assertEquals("0 loves", text(a, R.id.btn_love));

		// Here the login is one the server then refuses. The like still shows at once (1 loves),
		// and is taken back to 0 when the refusal arrives. The refusal also ends the session, and
		// the server count stays at 0.
		logIn("1", "anna-old");
		love.performClick();
		assertEquals("1 loves", text(a, R.id.btn_love));
		waitFor(() -> !love.isSelected());
		assertEquals("0 loves", text(a, R.id.btn_love));
		assertFalse(AllaviaSession.isValid(a));
		assertEquals("0", likeCount("5010"));
	}

	@Test
	public void buyOpensTheShopOrShowsOutOfStock() throws Exception {
		ImageDetailActivity a = open("5001").get();
		Button buy = (Button) a.findViewById(R.id.btn_buy_now);
		assertTrue(buy.isShown() && buy.isEnabled());
		// The shop link of snap 5001 is handed to BrowserActivity in the "url" extra.
		buy.performClick();
		assertEquals("http://solestreet.example.com/shop/aurel-boot", next(a, BrowserActivity.class).getStringExtra("url"));

		ImageDetailActivity b = open("5003").get();
		buy = (Button) b.findViewById(R.id.btn_buy_now);
		assertTrue(buy.isShown());
		// An out-of-stock snap keeps the button visible but disabled, and relabels it.
		assertFalse(buy.isEnabled());
		assertEquals("Out of stock", buy.getText().toString());

		// No shop link: no button.
		assertEquals(View.GONE, open("5002").get().findViewById(R.id.btn_buy_now).getVisibility());
	}

	@Test
	public void storeLineFlipsToTheMapAndThePinsOpenTheirPages() throws Exception {
		// Location permission and a last-known GPS position are needed for the directions link to
		// carry a start point.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7411);
		here.setLongitude(-73.9897);
		here.setAccuracy(20);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		ActivityController<ImageDetailActivity> c = open("5001");
		final ImageDetailActivity a = c.get();
		click(a, R.id.store_line);
		// The store line flips between the picture (imgLayout) and the map (mapViewHolder), so
		// exactly one of the two is shown at a time.
		waitClock(() -> a.findViewById(R.id.mapViewHolder).isShown());
		assertFalse(a.findViewById(R.id.imgLayout).isShown());
		GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Marker store = map.getMarkers().get(0);
		assertEquals("Sole Street", store.getTitle());
		assertEquals(40.7386, store.getPosition().latitude, 1e-6);
		// Tapping the pin's info window starts directions. saddr comes from the last-known
		// position set above (40.7411,-73.9897) and daddr from the store's pin (40.7386,-73.9899).
		map.getOnInfoWindowClickListener().onInfoWindowClick(store);
		Intent directions = shadowOf(a).getNextStartedActivity();
		assertEquals("http://maps.google.com/maps?saddr=40.7411,-73.9897&daddr=40.7386,-73.9899", directions.getDataString());
		// A second tap on the store line flips back to the picture.
		click(a, R.id.store_line);
		waitClock(() -> a.findViewById(R.id.imgLayout).isShown());
		assertFalse(a.findViewById(R.id.mapViewHolder).isShown());

		// The nearby pin opens the other store that has the brand; the uploader opens its page.
		click(a, R.id.nearby_available);
		// The nearby pin opens the other store that carries the brand (102), with store_info set.
		Intent nearby = next(a, StoreDetailActivity.class);
		assertEquals("102", nearby.getStringExtra("store_id"));
		assertTrue(nearby.getBooleanExtra("store_info", false));
		// The uploader of 5001 is a store, so tapping the uploader opens StoreDetailActivity for
		// store 101 rather than a user profile.
		click(a, R.id.lyt_user);
		assertEquals("101", next(a, StoreDetailActivity.class).getStringExtra("store_id"));
		// Rebuilt from its saved state, the snap is still a store's.
		ImageDetailActivity again = PeopleTest.restored(c, ImageDetailActivity.class, c.getIntent());
		click(again, R.id.lyt_user);
		assertEquals("101", next(again, StoreDetailActivity.class).getStringExtra("store_id"));

		// A snap of a person with no store: no store line, and tapping where it was keeps the picture.
		final ImageDetailActivity b = open("5013").get();
		assertEquals(View.GONE, b.findViewById(R.id.store_line).getVisibility());
		// performClick still runs the listener of a view that is GONE. The check after it is that
		// the picture stays shown, meaning no flip to a map happens without a store.
		click(b, R.id.store_line);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(b.findViewById(R.id.imgLayout).isShown());
		click(b, R.id.lyt_user);
		// For a person rather than a store, the uploader row opens UserProfileActivity with that
		// user's id (2).
		assertEquals("2", next(b, UserProfileActivity.class).getStringExtra("user_id"));
	}

	/** Types into the open share dialog and posts; it closes once the server took the share. */
	static void post(final ImageDetailActivity a, String words) throws Exception {
		// "socialDialog" is the tag the screen gives its compose dialog for Facebook and Twitter.
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("socialDialog");
		((EditText) dialog.getView().findViewById(R.id.edt_post)).setText(words);
		dialog.getView().findViewById(R.id.btn_post).performClick();
		// The dialog is removed only after the server has taken the share. Waiting for it to
		// disappear is therefore the check that the post went through.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("socialDialog") == null);
	}

	static void openFacebookSession() {
		// Builds a token that expires an hour from now (3600000 ms) and was last refreshed now,
		// with the two publish permissions. The Facebook share then finds an open session with no
		// login screen.
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken("fb-token-anna",
				new Date(System.currentTimeMillis() + 3600000), new Date(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
				Arrays.asList("publish_stream", "publish_actions")), null);
	}

	@Test
	public void sharesOnFacebookAndTwitterAndByMail() throws Exception {
		logIn("1", "anna123");
		openFacebookSession();
		ImageDetailActivity a = open("5001").get();
		// Row 0 is Facebook. With user 1 logged in and a Facebook session open, the compose dialog
		// appears directly.
		shareWith(a, 0);
		post(a, "These boots!");

		// Stored Twitter tokens make row 1 open the compose dialog instead of the set-up prompt.
		TwitterSessionStore.save(RuntimeEnvironment.getApplication(), "tw-token", "tw-secret");
		ImageDetailActivity b = open("5006").get();
		shareWith(b, 1);
		DialogFragment tweet = (DialogFragment) b.getSupportFragmentManager().findFragmentByTag("socialDialog");
		assertEquals("Tweet", text(tweet.getView(), R.id.btn_post));
		post(b, "Linen weather");

		shareWith(b, 3);
		// The e-mail row hands the snap to InviteEmailSMSActivity with type 1, the share flag and
		// the snap id.
		Intent mail = next(b, InviteEmailSMSActivity.class);
		assertEquals(1, mail.getIntExtra("type", 0));
		assertTrue(mail.getBooleanExtra("share", false));
		assertEquals("5006", mail.getStringExtra("imageid"));
	}

	static boolean profileRefreshed(String imageId) {
		// Every broadcast sent so far is scanned, not only the latest. Both sides go through
		// String.valueOf, so a null imageId matches a refresh broadcast that has no imageID extra
		// ("null" equals "null").
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.allavia.allavia.RefreshUserProfile".equals(i.getAction()) && String.valueOf(imageId).equals(String.valueOf(i.getStringExtra("imageID"))))
				return true;
		return false;
	}

	static void editOrDelete(ImageDetailActivity a, int button) {
		click(a, R.id.imgbutton_edit);
		// The dialog fragment is added in a transaction that commits on the looper. It only
		// becomes visible to findFragmentByTag after this idle.
		ShadowLooper.idleMainLooper();
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DeleteEditDialog")).getView().findViewById(button).performClick();
	}

	@Test
	public void ownerDeletesOneSnapAndEditsAnother() throws Exception {
		logIn("1", "anna123");
		// A snap of anna's own to delete, so the seed snaps stay for the other tests.
		final String id = uploadSnap("1", "anna123", "Corvo");
		final ImageDetailActivity a = open(id).get();
		assertTrue(a.findViewById(R.id.imgbutton_edit).isShown());
		editOrDelete(a, R.id.btn_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this snap?", shadowOf(confirm).getMessage().toString());
		// The delete goes to the server only after the confirmation dialog's positive button is
		// pressed.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitClock(() -> a.isFinishing());
		// The screen closes once the delete has gone through, and tells profile screens to refresh
		// with the deleted snap's id.
		assertTrue(profileRefreshed(id));
		// The server now answers ImageDetails for this id with status "error".
		assertEquals("error", api("ImageDetails", "image_id", id).getString("status"));
		// opened again, as from an old mailbox entry: the server's message, and the screen closes
		final ImageDetailActivity gone = Robolectric.buildActivity(ImageDetailActivity.class, new Intent().putExtra("image_id", id)).setup().get();
		// Loading a deleted snap ends differently from the "4999" case above. Here the screen
		// shows the server's message as a toast and then finishes.
		waitClock(gone::isFinishing);
		assertEquals("This snap no longer exists", ShadowToast.getTextOfLatestToast());

		ActivityController<ImageDetailActivity> c = open("5014");
		final ImageDetailActivity b = c.get();
		editOrDelete(b, R.id.btn_edit);
		// Edit starts SnapDetailsActivity for a result, passing the whole Image parcel in
		// "extra_snap_image_json".
		IntentForResult edit = shadowOf(b).getNextStartedActivityForResult();
		assertEquals(SnapDetailsActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals("5014", ((Image) edit.intent.getParcelableExtra("extra_snap_image_json")).getImage_id());
		// Returning RESULT_OK makes the screen reload the snap. The wait below is until the
		// animator is back on headerGrid.
		shadowOf(b).receiveResult(edit.intent, Activity.RESULT_OK, null);
		waitClock(() -> ((ViewAnimator) b.findViewById(R.id.van_animator)).getCurrentView().getId() == R.id.headerGrid);
		c.pause();
		// The refresh broadcast checked here carries no imageID, which is what
		// profileRefreshed(null) matches.
		assertTrue(profileRefreshed(null));

		// Someone else's snap has no edit button.
		assertEquals(View.GONE, open("5013").get().findViewById(R.id.imgbutton_edit).getVisibility());
	}

	@Test
	public void shareAsksForLoginThenSetsUpEachNetwork() throws Exception {
		ActivityController<ImageDetailActivity> c = open("5001");
		ImageDetailActivity a = c.get();
		shareWith(a, 0);
		// Sharing without a session first goes to LoginActivity, with returnScreen set to
		// "NOREDIRECT".
		assertEquals("NOREDIRECT", next(a, LoginActivity.class).getStringExtra("returnScreen"));
		// Back logged in, the Facebook share goes on and, with no Facebook login, offers to set it up.
		logIn("1", "anna123");
		// Pausing and resuming stands for coming back from the login screen. The Facebook share
		// the user chose carries on from there.
		c.pause().resume();
		AlertDialog setUp = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Facebook is not set up", shadowOf(setUp).getTitle().toString());
		setUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Accepting the set-up dialog starts the Facebook SDK's own login activity.
		assertEquals("com.facebook.LoginActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		shareWith(a, 1);
		setUp = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Twitter is not set up", shadowOf(setUp).getTitle().toString());
		setUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		next(a, TwitterRequestTokenActivity.class);
		// Saving Twitter tokens and resuming stands for coming back from the Twitter sign-in. The
		// pending Twitter share then opens its compose dialog.
		TwitterSessionStore.save(a, "tw-token", "tw-secret");
		c.pause().resume();
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("socialDialog"));

		// A Google account must be on the device for row 2 to go straight to the share request,
		// rather than asking for an account.
		shadowOf(AccountManager.get(a)).addAccount(new Account("anna@example.com", "com.google"));
		shareWith(a, 2);
		IntentForResult plus = shadowOf(a).getNextStartedActivityForResult();
		// The Google share is started for a result with request code 61, and its text ends with
		// the snap's link.
		assertEquals(61, plus.requestCode);
		assertTrue(plus.intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/image_id/5001"));
	}

	static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while no alert has been shown, so the waitFor below keeps polling rather
		// than failing.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void shareDialogWantsTextAndShowsTheServersRefusal() throws Exception {
		logIn("1", "anna123");
		TwitterSessionStore.save(RuntimeEnvironment.getApplication(), "tw-token", "tw-secret");
		final ImageDetailActivity a = open("5003").get();
		shareWith(a, 1);
		View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("socialDialog")).getView();
		// Posting with an empty text field only shows a warning. The check is on the alert's
		// message.
		dialog.findViewById(R.id.btn_post).performClick();
		assertEquals("Please write something to share.", alertMessage());

		// The server no longer takes this session: the dialog says so and stays open.
		logIn("1", "anna-old");
		((EditText) dialog.findViewById(R.id.edt_post)).setText("Suede!");
		dialog.findViewById(R.id.btn_post).performClick();
		// A refused session shows the server's message and leaves the dialog open, so the text can
		// be sent again. It also makes the local session invalid.
		waitFor(() -> "authentication required".equals(alertMessage()));
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("socialDialog"));
		assertFalse(AllaviaSession.isValid(a));
	}

	@Test
	public void facebookShareReusesTheSavedLogin() throws Exception {
		logIn("1", "anna123");
		openFacebookSession();
		// As after a restart: the login is only in the token cache.
		Session.setActiveSession(null);
		ImageDetailActivity a = open("5002").get();
		shareWith(a, 0);
		post(a, "Sneakers");
	}
}
