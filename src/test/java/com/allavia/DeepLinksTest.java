/*
 * Builds HomeActivity, NotificationReceiverActivity, BrowserActivity and RateActivity under
 * Robolectric and checks which screen each one opens, with which extras, and what reaches the
 * server. Settings live in the default shared preferences, the store the app reads, so a test
 * writes the intro flag, start counts and dates there before building a screen. The helpers build
 * a screen and report the next activity it started.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.allavia.auth.AllaviaSession;
import com.allavia.ui.BrowserActivity;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.ImageDetailActivity;
import com.allavia.ui.MailboxActivity;
import com.allavia.ui.NotificationReceiverActivity;
import com.allavia.ui.RateActivity;
import com.allavia.ui.SearchActivity;
import com.allavia.ui.SettingsActivity;
import com.allavia.ui.StoreDetailActivity;
import com.allavia.ui.UserProfileActivity;
import com.google.android.gms.plus.PlusShare;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** Push registration, deep links, the in-app browser, the rate prompt and the generic menu. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest extends JobTest {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Home as a later start opens it: the intro already seen. */
	static HomeActivity home(Intent i) {
		prefs().edit().putBoolean("spkey_intro_shown", true).commit();
		return Robolectric.buildActivity(HomeActivity.class, i).setup().get();
	}

	static String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// The short class name of an app screen starts with ".ui.", so ".ui.HomeActivity" comes
		// back as "HomeActivity"; null means nothing was started.
		return next == null ? null : next.getComponent().getShortClassName().replace(".ui.", "");
	}

	/** What the receiver opens for a push carrying objType and objId. */
	static Intent push(String type, String id) {
		Intent i = new Intent(app(), NotificationReceiverActivity.class).putExtra("objType", type).putExtra("objId", id);
		NotificationReceiverActivity r = Robolectric.buildActivity(NotificationReceiverActivity.class, i).setup().get();
		// The receiver must finish after routing, even when it starts nothing, in which case the
		// returned intent is null.
		assertTrue(r.isFinishing());
		return shadowOf(r).getNextStartedActivity();
	}

	static BrowserActivity browser(Intent i) {
		return Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void homeRegistersForPushAndSendsTheConfigOnlyWhileLoggedIn() throws Exception {
		Map<String, JSONObject> configs = (Map<String, JSONObject>) SettingsTest.serverState("pushConfigs");
		home(null);
		// The registration id appears only after Home's asynchronous registration, so it is
		// awaited.
		waitFor(() -> !prefs().getString("spkey_registrationId", "").isEmpty());
		String token = prefs().getString("spkey_registrationId", "");
		// the stand-in keeps one id for the install, which an earlier test may have sent
		JSONObject before = configs.get(token);
		home(null);
		// The pause gives any config request time to arrive; the identical reference then shows
		// that no config was sent while logged out.
		Thread.sleep(300);
		assertTrue(before == configs.get(token));

		logIn("2", "ben123");
		home(null);
		// Once logged in, Home sends a new config object, detected by the changed reference, which
		// carries the user id and config "2".
		waitFor(() -> configs.get(token) != before);
		assertEquals("2", configs.get(token).getString("user_id"));
		assertEquals("2", configs.get(token).getString("config"));

		// logging out takes the config off the server
		SettingsActivity s = SettingsTest.open("Log out");
		// The config's removal reaches the server after the logout screen has moved on, so it is
		// awaited below.
		assertEquals("HomeActivity", started(s));
		assertFalse(AllaviaSession.isValid(s));
		waitFor(() -> !configs.containsKey(token));
	}

	@Test
	public void deepLinksOpenTheirScreens() throws Exception {
		Intent image = push("image", "5001");
		assertEquals(ImageDetailActivity.class.getName(), image.getComponent().getClassName());
		// Each push type maps to a screen and puts the id under that screen's extra: image_id for
		// image and store_id for store. inbox needs no id, and feed opens Home with selFragment
		// "home".
		assertEquals("5001", image.getStringExtra("image_id"));
		assertEquals(StoreDetailActivity.class.getName(), push("store", "101").getComponent().getClassName());
		assertEquals("101", push("store", "101").getStringExtra("store_id"));
		assertEquals(MailboxActivity.class.getName(), push("inbox", "").getComponent().getClassName());
		assertEquals("home", push("feed", "7").getStringExtra("selFragment"));

		// a link: the host is the type, objid the id
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("allavia://user?objid=2"));
		NotificationReceiverActivity r = Robolectric.buildActivity(NotificationReceiverActivity.class, link).setup().get();
		Intent user = shadowOf(r).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("2", user.getStringExtra("user_id"));

		// a Google+ deep link "type/id"
		Intent plus = new Intent().putExtra(PlusShare.EXTRA_DEEP_LINK_ID, "offer/7001");
		r = Robolectric.buildActivity(NotificationReceiverActivity.class, plus).setup().get();
		HomeActivity offers = home(shadowOf(r).getNextStartedActivity());
		// "offer/7001" is split at the slash; type offer reaches Home and selects the third
		// navigation item, index 2.
		assertEquals(2, offers.getSupportActionBar().getSelectedNavigationIndex());

		// For the url type, the id itself is the address that the browser loads.
		BrowserActivity web = browser(push("url", "http://company.example/news"));
		assertEquals("http://company.example/news", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void deepLinksWithoutAKnownTypeOpenHomeOrNothing() throws Exception {
		// A push without a type, and a Google+ link without a "/id" part, fall back to Home.
		assertEquals(HomeActivity.class.getName(), push(null, "1").getComponent().getClassName());
		Intent plus = new Intent().putExtra(PlusShare.EXTRA_DEEP_LINK_ID, "image");
		NotificationReceiverActivity r = Robolectric.buildActivity(NotificationReceiverActivity.class, plus).setup().get();
		assertEquals("HomeActivity", started(r));
		Intent home = push("home", "");
		// "home" opens Home without selFragment, and an unknown type such as "party" opens
		// nothing.
		assertNull(home.getStringExtra("selFragment"));
		assertNull(push("party", "3"));
	}

	@Test
	public void browserLoadsTheLinkAndItsButtonsWork() throws Exception {
		Intent scheme = new Intent(Intent.ACTION_VIEW, Uri.parse("com.allavia.link://company.example/sale"));
		assertEquals("http://company.example/sale", shadowOf((WebView) browser(scheme).findViewById(R.id.webView1)).getLastLoadedUrl());

		BrowserActivity a = browser(new Intent(app(), BrowserActivity.class).putExtra("url", "http://company.example/"));
		WebView web = (WebView) a.findViewById(R.id.webView1);
		// With nothing loaded yet, both back and stop start out disabled.
		assertFalse(a.findViewById(R.id.btn_back).isEnabled());
		assertFalse(a.findViewById(R.id.btn_stop).isEnabled());
		// a link followed in the page stays in the browser
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://company.example/two"));
		// A true result from shouldOverrideUrlLoading goes with the client loading the url into
		// this same WebView, as the last loaded url shows.
		assertEquals("http://company.example/two", shadowOf(web).getLastLoadedUrl());
		// the shadow keeps no history of its own
		shadowOf(web).pushEntryToHistory("http://company.example/");
		shadowOf(web).pushEntryToHistory("http://company.example/two");
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://company.example/two", null);
		// Stop is enabled while a page loads. When loading finishes, stop is disabled and back
		// follows canGoBack, which the two history entries make true.
		assertTrue(a.findViewById(R.id.btn_stop).isEnabled());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://company.example/two");
		assertFalse(a.findViewById(R.id.btn_stop).isEnabled());
		assertTrue(a.findViewById(R.id.btn_back).isEnabled());
		a.findViewById(R.id.btn_back).performClick();
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://company.example/");
		// After going back to the first entry, the finished callback finds no history behind it,
		// so back is disabled.
		assertFalse(a.findViewById(R.id.btn_back).isEnabled());
		a.findViewById(R.id.btn_forward).performClick();
		a.findViewById(R.id.btn_refresh).performClick();
		// Each button makes exactly one WebView call, as counted by the shadow.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// "More": open externally, copy
		a.onContextItemSelected(new RoboMenuItem(2));
		// The context items are chosen by id: 2 sends an ACTION_VIEW intent with the page url, and
		// 3 puts the url into the clipboard as the clip's first item.
		Intent external = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(web.getUrl(), external.getDataString());
		a.onContextItemSelected(new RoboMenuItem(3));
		assertEquals(web.getUrl(), ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void ratePromptEveryTenthStartTwoDaysApart() throws Exception {
		AllaviaSession.setNumberOfStarts(app(), 10);
		HomeActivity h = home(null);
		assertEquals("RateActivity", started(h));
		// Only one screen is started for the 10th start.
		assertNull(started(h));
		// the next 10th start within two days asks nothing and shows the contest instead
		AllaviaSession.setNumberOfStarts(app(), 20);
		HomeActivity h2 = home(null);
		waitFor(() -> shadowOf(h2).peekNextStartedActivity() != null);
		assertEquals("InvitePopupActivity", started(h2));
		// Dates the last popup three days back (3 × 86400000 ms = 259200000 ms); after that, start
		// 15 still gets the invite popup and start 30 gets the rate prompt.
		prefs().edit().putLong("key_popup_shown_date", System.currentTimeMillis() - 3 * 86400000L).commit();
		AllaviaSession.setNumberOfStarts(app(), 15);
		HomeActivity h3 = home(null);
		waitFor(() -> shadowOf(h3).peekNextStartedActivity() != null);
		assertEquals("InvitePopupActivity", started(h3));
		AllaviaSession.setNumberOfStarts(app(), 30);
		assertEquals("RateActivity", started(home(null)));

		RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
		rate.findViewById(R.id.btn_rate).performClick();
		// The rate button opens the store page of the package com.allavia.
		assertEquals("market://details?id=com.allavia", shadowOf(rate).getNextStartedActivity().getDataString());
		rate.findViewById(R.id.btn_later).performClick();
		assertTrue(rate.isFinishing());
	}

	@Test
	public void aReturnAfterFifteenSecondsCountsAsAStart() throws Exception {
		AllaviaSession.setNumberOfStarts(app(), 4);
		// Setting up a screen counts a start when the last stop was more than 15 seconds ago:
		// 16000 ms raises the count from 4 to 5, while 10000 ms leaves it at 5.
		prefs().edit().putLong("spkey_terminated_time", System.currentTimeMillis() - 16000).commit();
		Robolectric.buildActivity(RateActivity.class).setup();
		assertEquals(5, AllaviaSession.getNumberOfStarts(app()));
		prefs().edit().putLong("spkey_terminated_time", System.currentTimeMillis() - 10000).commit();
		Robolectric.buildActivity(RateActivity.class).setup();
		assertEquals(5, AllaviaSession.getNumberOfStarts(app()));
	}

	@Test
	public void genericMenuOnEveryScreen() throws Exception {
		BrowserActivity a = browser(new Intent(app(), BrowserActivity.class).putExtra("url", "http://company.example/"));
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// The home item shows on every screen except Home itself.
		assertTrue(menu.findItem(R.id.menu_home).isVisible());
		RoboMenu homeMenu = new RoboMenu(a);
		home(null).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, homeMenu);
		assertFalse(homeMenu.findItem(R.id.menu_home).isVisible());

		shadowOf(a).clickMenuItem(R.id.menu_home);
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Masking with the flag checks that CLEAR_TOP is set, whatever other flags the intent
		// carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shadowOf(a).clickMenuItem(R.id.menu_my_profile);
		// Profile and camera need a session, so without one both open LoginActivity.
		assertEquals("LoginActivity", started(a));
		shadowOf(a).clickMenuItem(R.id.menu_camera);
		assertEquals("LoginActivity", started(a));
		logIn("1", "anna123");
		shadowOf(a).clickMenuItem(R.id.menu_my_profile);
		assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("user_id"));
		shadowOf(a).clickMenuItem(R.id.menu_camera);
		ShadowLooper.idleMainLooper();
		// When logged in, the camera item shows the photo dialog fragment tagged
		// "dialogelectPhoto", with forUpload set to true.
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("dialogelectPhoto").getArguments().getBoolean("forUpload"));
		shadowOf(a).clickMenuItem(R.id.menu_mailbox);
		assertEquals("MailboxActivity", started(a));
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		assertEquals("SettingsActivity", started(a));

		// search: an overlay over the screen; back closes it, a search opens SearchActivity
		shadowOf(a).clickMenuItem(R.id.menu_search);
		assertNotNull(a.findViewById(R.id.search_bg));
		// Back first closes the search overlay, removing search_bg, and leaves the screen open.
		a.onBackPressed();
		assertNull(a.findViewById(R.id.search_bg));
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(R.id.menu_search);
		EditText term = (EditText) a.findViewById(R.id.search_popup_edt);
		term.setText("boots");
		// The IME search action starts SearchActivity with the term in extra_search_term and also
		// closes the overlay, so the next back finishes the screen.
		term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("boots", search.getStringExtra("extra_search_term"));
		assertNull(a.findViewById(R.id.search_bg));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
