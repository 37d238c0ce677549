/*
 * Drives the people screens under Robolectric against the shared stub server: profiles, followers
 * and followings, the mailbox, friend search, Facebook friends, e-mail and SMS invites and the
 * contest popup. Each test logs a seed user in, builds a screen from an Intent, waits with waitFor
 * for the server's answers, then checks rows and reads the server's own state back with
 * followerIds, invites or direct api calls. Server data outlives a test, so every follow a test
 * makes is undone before it ends and uploaded snaps are deleted. The helpers find started Intents
 * and rows, rebuild screens from parceled state, and serve contacts from an in-memory SQLite
 * provider whose gate can hold a query back.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.allavia.auth.AllaviaSession;
import com.allavia.fragment.InviteEmailSMS;
import com.allavia.ui.BrowserActivity;
import com.allavia.ui.FollowersActivity;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.ImageDetailActivity;
import com.allavia.ui.InviteEmailSMSActivity;
import com.allavia.ui.InviteFBFriendsActivity;
import com.allavia.ui.InvitePopupActivity;
import com.allavia.ui.LoginActivity;
import com.allavia.ui.MailboxActivity;
import com.allavia.ui.SettingsActivity;
import com.allavia.ui.UserProfileActivity;
import com.allavia.util.Util;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** People: profiles, followers, mailbox, find friends, Facebook friends, invites by e-mail and SMS, the contest popup. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends JobTest {

	/** No Facebook session and no cached token, in this test or in the next. */
	@Before
	@After
	public void dropFacebookSession() {
		// Building a fresh Session and closing it with closeAndClearTokenInformation clears any
		// cached token; clearing the active session then leaves no session for the screens to
		// find.
		new Session.Builder(RuntimeEnvironment.getApplication()).build().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void ownProfileFromTheMenu() throws Exception {
		logIn("1", "anna123");
		// fromMenu starts from HomeActivity, so the menu entry is checked along with the screen.
		Intent i = fromMenu(R.id.menu_my_profile, UserProfileActivity.class);
		ActivityController<UserProfileActivity> pc = Robolectric.buildActivity(UserProfileActivity.class, i).setup();
		final UserProfileActivity p = pc.get();
		// The profile loads asynchronously; the user name being filled in is the sign that the
		// answer arrived.
		waitFor(() -> text(p, R.id.txt_user).equals("anna"));
		assertEquals("Shoes first, questions later.", text(p, R.id.txt_descr));
		// Hidden on one's own profile; the end of the test checks it is visible for another user.
		assertEquals(View.GONE, p.findViewById(R.id.btn_follow).getVisibility());
		// The grid view is looked up once; each tab switch is then read through its current
		// adapter.
		AbsListView grid = view(p, R.id.grid_view);
		assertEquals(3, grid.getAdapter().getCount());
		TabHost tabs = view(p, R.id.grid_tabhost);
		tabs.setCurrentTab(1);
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(hasRow(grid, R.id.txt_store_name, "Sole Street"));
		tabs.setCurrentTab(2);
		assertEquals(2, grid.getAdapter().getCount());

		p.findViewById(R.id.txt_web).performClick();
		// next skips starts of other classes, so the BrowserActivity Intent is found even if
		// others came first.
		assertEquals("http://anna.example.com", next(p, BrowserActivity.class).getStringExtra("url"));
		p.findViewById(R.id.txt_followers).performClick();
		Intent f = next(p, FollowersActivity.class);
		assertEquals("1", f.getStringExtra("user_id"));
		// The -1 default tells a missing follow_mode apart from mode 0, the followers list.
		assertEquals(0, f.getIntExtra("follow_mode", -1));

		// another user's profile brought into the same screen has its follow button
		pc.pause().stop().newIntent(new Intent().putExtra("user_id", "2")).restart().start().resume();
		waitFor(() -> text(p, R.id.txt_user).equals("ben"));
		assertEquals(View.VISIBLE, p.findViewById(R.id.btn_follow).getVisibility());
	}

	@Test
	public void anotherProfileOnItsSnapsTabFollowAndUnfollow() throws Exception {
		logIn("3", "carla123");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
				.putExtra("user_id", "2").putExtra("extra_selected_tab", 2);
		final UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, i).setup().get();
		waitFor(() -> text(p, R.id.txt_user).equals("ben"));
		AbsListView grid = view(p, R.id.grid_view);
		assertEquals(2, ((TabHost) view(p, R.id.grid_tabhost)).getCurrentTab());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("1 followers", text(p, R.id.txt_followers));

		final ToggleButton follow = view(p, R.id.btn_follow);
		follow.performClick();
		// The count changes at once, before the server answers; the wait that follows confirms the
		// follow reached it.
		assertEquals("2 followers", text(p, R.id.txt_followers));
		waitFor(() -> followerIds("2").contains("3"));
		follow.performClick();
		assertEquals("1 followers", text(p, R.id.txt_followers));
		// Unfollowing at the end leaves the server's follows as the other tests expect them.
		waitFor(() -> !followerIds("2").contains("3"));
	}

	@Test
	public void followersAndFollowingsListFollowAndOpenProfiles() throws Exception {
		logIn("2", "ben123");
		final FollowersActivity f = Robolectric.buildActivity(FollowersActivity.class, new Intent()
				.putExtra("user_id", "1").putExtra("follow_mode", 0)).setup().get();
		final AbsListView grid = view(f, R.id.grid_follow);
		// The adapter is set only once the list has arrived, so its presence is what to wait for.
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("carla", text(row(grid, 1), R.id.txt_user_name));
		((ToggleButton) row(grid, 1).findViewById(R.id.btn_follow)).performClick();
		waitFor(() -> followerIds("3").contains("2"));
		// Row 0 is user 2, the one logged in; a click opens that user's profile.
		grid.performItemClick(row(grid, 0), 0, 0);
		assertEquals("2", next(f, UserProfileActivity.class).getStringExtra("user_id"));
		((ToggleButton) row(grid, 1).findViewById(R.id.btn_follow)).performClick();
		// The second click on the same toggle unfollows, restoring the server's state.
		waitFor(() -> !followerIds("3").contains("2"));

		final FollowersActivity g = Robolectric.buildActivity(FollowersActivity.class, new Intent()
				.putExtra("user_id", "1").putExtra("follow_mode", 1)).setup().get();
		final AbsListView grid2 = view(g, R.id.grid_follow);
		waitFor(() -> grid2.getAdapter() != null);
		// follow_mode 1 lists whom user 1 follows: three rows.
		assertEquals(3, grid2.getAdapter().getCount());
	}

	@Test
	public void mailboxFromTheMenuOpensTheSenderOrTheSnap() throws Exception {
		logIn("1", "anna123");
		Intent i = fromMenu(R.id.menu_mailbox, MailboxActivity.class);
		final MailboxActivity m = Robolectric.buildActivity(MailboxActivity.class, i).setup().get();
		final ListView list = view(m, R.id.mailbox);
		waitFor(() -> list.getAdapter() != null);
		// Seven events for user 1; rows 0 and 2 are checked by their text, rows 2 and 5 by where a
		// click leads.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("carla commented on your snap.", text(row(list, 0), R.id.txt_event));
		assertEquals("Which size did you get?", text(row(list, 0), R.id.txt_comment));
		assertEquals("carla started following you.", text(row(list, 2), R.id.txt_event));
		// A follow event opens the follower's profile; the snap event in row 5 opens the snap by
		// its image_id.
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals("3", next(m, UserProfileActivity.class).getStringExtra("user_id"));
		list.performItemClick(row(list, 5), 5, 5);
		assertEquals("5014", next(m, ImageDetailActivity.class).getStringExtra("image_id"));

		// logIn replaces the session, so the mailbox built next belongs to user 2.
		logIn("2", "ben123");
		final ListView box = view(Robolectric.buildActivity(MailboxActivity.class, fromMenu(R.id.menu_mailbox, MailboxActivity.class)).setup().get(), R.id.mailbox);
		waitFor(() -> box.getAdapter() != null);
		assertTrue(hasRow(box, R.id.txt_event, "carla also commented on anna's snap."));
	}

	@Test
	public void mailboxLoggedOutOpensLogin() throws Exception {
		// Taken before the screen starts, so the list can show any request this screen makes.
		List<String> finished = AccountsTest.finishedRequests();
		// create() alone: a screen that finishes in onCreate is not resumed.
		MailboxActivity m = Robolectric.buildActivity(MailboxActivity.class).create().get();
		// Without a session the screen finishes in onCreate and starts LoginActivity with
		// returnScreen naming itself.
		assertTrue(m.isFinishing());
		Intent login = next(m, LoginActivity.class);
		assertEquals(MailboxActivity.class.getCanonicalName(), login.getStringExtra("returnScreen"));
		// and asks the server for nothing (an answer would have come within these 2 s)
		for (int k = 0; k < 50; k++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		// An empty list means no request reached the server.
		assertEquals("[]", finished.toString());
	}

	@Test
	public void findFriendsSearchesFollowsAndOpensProfiles() throws Exception {
		logIn("1", "anna123");
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// settings_edit_friends swaps the settings list for the find-friends menu; its adapter is
		// kept to tell the menu from search results.
		clickTitle(s, R.id.lst_settings, getString(R.string.settings_edit_friends));
		final ListView list = view(s, R.id.lst_friends);
		final ListAdapter menu = list.getAdapter();

		((TextView) s.findViewById(R.id.edt_search)).setText("");
		s.findViewById(R.id.btn_search).performClick();
		// Robolectric resets its shadows between tests, so null means the empty search showed no
		// dialog at all.
		assertNull(ShadowDialog.getLatestDialog());

		((TextView) s.findViewById(R.id.edt_search)).setText("i");
		s.findViewById(R.id.btn_search).performClick();
		// Results replace the menu adapter, so a different adapter marks their arrival.
		waitFor(() -> list.getAdapter() != menu);
		assertEquals("ben", text(row(list, 0), R.id.txt_user_name));
		assertEquals("carla", text(row(list, 1), R.id.txt_user_name));
		((ToggleButton) row(list, 1).findViewById(R.id.btn_follow)).performClick();
		waitFor(() -> followerIds("3").contains("1"));
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("2", next(s, UserProfileActivity.class).getStringExtra("user_id"));
		((ToggleButton) row(list, 1).findViewById(R.id.btn_follow)).performClick();
		waitFor(() -> !followerIds("3").contains("1"));

		s.findViewById(R.id.btn_done).performClick();
		// Done brings the same menu adapter back.
		assertEquals(menu, list.getAdapter());

		// 33 new users, finder10 to finder42, so that the search below needs a second page.
		for (int k = 10; k < 43; k++)
			signUp("finder" + k);
		((TextView) s.findViewById(R.id.edt_search)).setText("finder");
		s.findViewById(R.id.btn_search).performClick();
		waitFor(() -> list.getAdapter() != menu);
		// The first page holds 30; selecting its last row, position 29, asks for the next, which
		// brings the remaining 3.
		assertEquals(30, list.getAdapter().getCount());
		list.setSelection(29);
		waitFor(() -> list.getAdapter().getCount() == 33);
		s.findViewById(R.id.btn_done).performClick();
		// The idle, a second of real time and a final idle give any answer still coming time to
		// land; the menu must remain after it.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(menu, list.getAdapter());

		// A new search that the server refuses empties the results shown.
		((TextView) s.findViewById(R.id.edt_search)).setText("i");
		s.findViewById(R.id.btn_search).performClick();
		waitFor(() -> list.getAdapter() != menu);
		// A stale secret makes the server refuse the next search.
		AllaviaSession.setCurUserSecret(s, "stale");
		((TextView) s.findViewById(R.id.edt_search)).setText("ben");
		s.findViewById(R.id.btn_search).performClick();
		// HomeTabsTest.shown finds the refusal's message; the list is then laid out so getCount
		// reads its current, emptied adapter.
		waitFor(() -> !HomeTabsTest.shown("authentication required").isEmpty());
		list.layout(0, 0, 480, 800);
		assertEquals(0, list.getCount());
	}

	@Test
	public void findFriendsMenuOpensInvitesAndAsksToSetUpFacebook() throws Exception {
		logIn("1", "anna123");
		// The contacts provider and a ready SIM are in place before the settings screen is built.
		contacts();
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickTitle(s, R.id.lst_settings, getString(R.string.settings_edit_friends));

		clickTitle(s, R.id.lst_friends, getString(R.string.find_friends_text));
		InviteEmailSMS invite = (InviteEmailSMS) s.getSupportFragmentManager().findFragmentByTag("InviteEmailSMS");
		// The find_friends_text row opens InviteEmailSMS with type 2, the type used for SMS
		// invites elsewhere in this class.
		assertEquals(2, invite.getArguments().getInt("type"));
		// Popping the fragment brings the menu back so its Facebook row can be clicked.
		s.getSupportFragmentManager().popBackStackImmediate();

		clickTitle(s, R.id.lst_friends, getString(R.string.find_friends_facebook));
		// With no Facebook session the row asks first; its positive button starts the Facebook
		// SDK's LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertNotNull(next(s, com.facebook.LoginActivity.class));
	}

	@Test
	public void facebookFriendsFollowInviteAndAutoFollow() throws Exception {
		logIn("1", "anna123");
		// The Facebook id and an open session are both in place before the settings screen is
		// built.
		AllaviaSession.setCurUserFBId(RuntimeEnvironment.getApplication(), "100001");
		openFacebookSession();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickTitle(s, R.id.lst_settings, getString(R.string.settings_edit_friends));
		clickTitle(s, R.id.lst_friends, getString(R.string.find_friends_facebook));
		final View fb = s.getSupportFragmentManager().findFragmentByTag("FacebookFriends").getView();
		final ListView list = fb.findViewById(R.id.lst_friends);
		waitFor(() -> list.getAdapter() != null);
		// Row 1 is an app user with a follow toggle, row 3 a friend outside the app with an invite
		// toggle; both sit under the btn_follow_invite id.
		assertEquals("carla", text(row(list, 1), R.id.txt_user_name));
		assertEquals("Dora Evans", text(row(list, 3), R.id.txt_user_name));

		((ToggleButton) row(list, 1).findViewById(R.id.btn_follow_invite)).performClick();
		waitFor(() -> followerIds("3").contains("1"));
		final ToggleButton auto = fb.findViewById(R.id.autoFollow);
		// The toggle is disabled while its change is sent; enabled again means the server
		// answered, and GetAutoFollow reads the stored value back.
		auto.performClick();
		waitFor(() -> auto.isEnabled());
		assertEquals("1", api("GetAutoFollow", anna()).getString("auto_follow_fb"));
		auto.performClick();
		waitFor(() -> auto.isEnabled());
		assertEquals("0", api("GetAutoFollow", anna()).getString("auto_follow_fb"));

		((ToggleButton) row(list, 3).findViewById(R.id.btn_follow_invite)).performClick();
		// Row 3's toggle only marks the friend; btn_invite then opens the Facebook requests
		// WebDialog.
		fb.findViewById(R.id.btn_invite).performClick();
		WebDialog requests = webDialog();
		Uri url = Uri.parse(shadowOf(find(requests.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
		// The loaded URL names the chosen friend's Facebook id in to, and its message starts with
		// the inviter's name.
		assertEquals("100009", url.getQueryParameter("to"));
		assertTrue(url.getQueryParameter("message").startsWith("anna invites you"));
		Bundle sent = new Bundle();
		sent.putString("request", "req-1");
		// The dialog's listener gets a result with a request id, as after a sent request; the app
		// then tells the server, which marks the friend invited.
		requests.getOnCompleteListener().onComplete(sent, null);
		waitFor(() -> api("GetFBFriends", anna()).getJSONArray("data").getJSONObject(1).getString("invited").equals("1"));
		// After the invite, the toggle's off text becomes generic_reInvite.
		assertEquals(getString(R.string.generic_reInvite), ((ToggleButton) row(list, 3).findViewById(R.id.btn_follow_invite)).getTextOff());

		((ToggleButton) row(list, 1).findViewById(R.id.btn_follow_invite)).performClick();
		// Unfollowing user 3 restores the server's state.
		waitFor(() -> !followerIds("3").contains("1"));
	}

	@Test
	public void facebookFriendsShowAlsoWhenTheAutoFollowOrInviteTextCannotBeHad() throws Exception {
		logIn("1", "anna123");
		AllaviaSession.setCurUserFBId(RuntimeEnvironment.getApplication(), "100001");
		openFacebookSession();
		for (String call : new String[] {"GetAutoFollow", "GetInviteText"}) {
			// callAt points the call at another URL and returns the one it had; with that call
			// failing, the list must still get its adapter.
			String url = HomeTabsTest.callAt(call, "http://127.0.0.1:9/" + call);
			try {
				final ListView list = view(Robolectric.buildActivity(InviteFBFriendsActivity.class).setup().get(), R.id.lst_friends);
				waitFor(() -> list.getAdapter() != null);
			} finally {
				// Put back in finally so a failure here does not leave the call broken for later
				// tests.
				HomeTabsTest.callAt(call, url);
			}
		}
	}

	@Test
	public void emailInviteToChosenContacts() throws Exception {
		logIn("1", "anna123");
		contacts();
		InviteEmailSMSActivity a = Robolectric.buildActivity(InviteEmailSMSActivity.class, new Intent()
				.putExtra("type", 1).putExtra("share", false)).setup().get();
		final ListView list = view(a, R.id.lst_friends);
		waitFor(() -> list.getAdapter() != null);
		// The provider's last contacts cursor is closed once the list is shown.
		assertTrue(Contacts.people.isClosed());
		// In the provider's data only contacts 1 and 2 have a non-empty address, and the list
		// shows those two.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Eli Fox", text(row(list, 1), R.id.txt_title));
		// Row 1 has one address and is checked by its click; row 0 has two, so its click opens a
		// popup and pickInPopup(1) takes the second.
		list.performItemClick(row(list, 1), 1, 1);
		list.performItemClick(row(list, 0), 0, 0);
		pickInPopup(1);
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1));

		view(a, R.id.btn_invite).performClick();
		// The invite goes through a chooser started for a result; the mail Intent is its
		// EXTRA_INTENT.
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// BCC follows the order of the clicks: row 1's address, then row 0's second one.
		assertEquals(Arrays.asList("eli@example.org", "dora.work@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_BCC)));
		assertEquals("Join me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("anna invites you"));
		final int before = invites("1", "mail");
		// The chooser's RESULT_OK is fed back; the server's count of mail invites for user 1 must
		// then rise by one.
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		waitFor(() -> invites("1", "mail") == before + 1);
	}

	@Test
	public void smsInviteNeedsAChoiceThenTextsTheChosenNumbers() throws Exception {
		logIn("2", "ben123");
		contacts();
		InviteEmailSMSActivity a = Robolectric.buildActivity(InviteEmailSMSActivity.class, new Intent()
				.putExtra("type", 2).putExtra("share", false)).setup().get();
		final ListView list = view(a, R.id.lst_friends);
		waitFor(() -> list.getAdapter() != null);
		// Three rows: contacts 1, 2 and 4 have phone numbers, contact 3 has none.
		assertEquals(3, list.getAdapter().getCount());
		// Inviting with nothing chosen shows invite_friends_error.
		view(a, R.id.btn_invite).performClick();
		assertEquals(getString(R.string.invite_friends_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Row 1 has two numbers, so pickInPopup(1) takes the second; row 2 has one and is chosen
		// by its click.
		list.performItemClick(row(list, 1), 1, 1);
		pickInPopup(1);
		list.performItemClick(row(list, 2), 2, 2);
		final int before = invites("2", "sms");
		view(a, R.id.btn_invite).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The sms: URI lists the chosen numbers in click order, each followed by a semicolon.
		assertEquals("sms:555-0103;555-0104;", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("ben invites you"));
		waitFor(() -> invites("2", "sms") == before + 1);
	}

	@Test
	public void contactsPausedWhileLoadingLoadOnReturn() throws Exception {
		logIn("1", "anna123");
		contacts();
		// A closed gate holds the contacts query in the provider, so the load is still running
		// when the screen pauses.
		Contacts.gate = new java.util.concurrent.CountDownLatch(1);
		try {
			ActivityController<InviteEmailSMSActivity> c = Robolectric.buildActivity(InviteEmailSMSActivity.class, new Intent()
					.putExtra("type", 1).putExtra("share", false)).setup();
			final Object invite = c.get().getSupportFragmentManager().findFragmentByTag("InviteEmailSMS");
			final Field task = InviteEmailSMS.class.getDeclaredField("mGetContactsTask");
			task.setAccessible(true);
			// The fragment's mGetContactsTask being set shows the load has begun.
			waitFor(() -> task.get(invite) != null);
			c.pause();
			// The gate opens while the screen is paused; the rows that arrive then must show after
			// resume.
			Contacts.gate.countDown();
			c.resume();
			final ListView list = view(c.get(), R.id.lst_friends);
			waitFor(() -> list.getAdapter() != null);
			assertEquals(2, list.getAdapter().getCount());
		} finally {
			// Cleared so that later queries never wait.
			Contacts.gate = null;
		}
	}

	@Test
	public void contestPopupOpensTheInvitesOnceLoggedIn() throws Exception {
		// The intro counts as shown; HomeActivity then starts the popup on its own, and the wait
		// is for that start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("spkey_intro_shown", true).commit();
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		InvitePopupActivity popup = Robolectric.buildActivity(InvitePopupActivity.class, next(home, InvitePopupActivity.class)).setup().get();
		assertEquals("Invite by e-mail", text(popup, R.id.btn_invite_email));

		popup.findViewById(R.id.btn_invite_email).performClick();
		// Logged out, an invite button starts LoginActivity and the popup stays open.
		next(popup, LoginActivity.class);
		assertFalse(popup.isFinishing());

		logIn("1", "anna123");
		popup.findViewById(R.id.btn_invite_sms).performClick();
		// Logged in, the popup finishes and starts the SMS invites with type 2 and share false.
		assertTrue(popup.isFinishing());
		Intent sms = next(popup, InviteEmailSMSActivity.class);
		assertEquals(2, sms.getIntExtra("type", 0));
		assertFalse(sms.getBooleanExtra("share", true));
		// The popup is finishing, yet its Facebook button still starts InviteFBFriendsActivity
		// with invite true.
		popup.findViewById(R.id.btn_invite_fb).performClick();
		assertTrue(next(popup, InviteFBFriendsActivity.class).getBooleanExtra("invite", false));
	}

	// ---------------------------------------------------------------- rules, branches and error paths

	@Test
	public void longListsPageOnScrollAlsoAfterARestore() throws Exception {
		// A user who gets 31 followers, one more than a page of 30.
		String star = signUp("90000");
		for (int k = 1; k <= 31; k++)
			api("FollowPerson", "cur_user_id", signUp(String.valueOf(90000 + k)), "cur_user_secret", secret("pw"), "user_id", star);
		logIn(star, "pw");
		Intent i = new Intent().putExtra("user_id", star).putExtra("follow_mode", 0);
		ActivityController<FollowersActivity> fc = Robolectric.buildActivity(FollowersActivity.class, i).setup();
		final AbsListView first = view(fc.get(), R.id.grid_follow);
		waitFor(() -> first.getAdapter() != null);
		assertEquals(30, first.getAdapter().getCount());
		// The rebuilt screen shows 30 rows without a new wait, so they came back from the saved
		// state; scrolling to row 29 must still fetch the 31st.
		final AbsListView grid = view(restored(fc, FollowersActivity.class, i), R.id.grid_follow);
		assertEquals(30, grid.getAdapter().getCount());
		grid.setSelection(29);
		waitFor(() -> grid.getAdapter().getCount() == 31);

		ActivityController<MailboxActivity> mc = Robolectric.buildActivity(MailboxActivity.class).setup();
		final ListView box = view(mc.get(), R.id.mailbox);
		waitFor(() -> box.getAdapter() != null);
		String event = text(row(box, 0), R.id.txt_event);
		// The newest mailbox event is the last follow; the restored mailbox must show the same
		// first row and page on the same way.
		assertTrue(event.endsWith("started following you."));
		final ListView list = view(restored(mc, MailboxActivity.class, new Intent()), R.id.mailbox);
		assertEquals(event, text(row(list, 0), R.id.txt_event));
		assertEquals(30, list.getAdapter().getCount());
		list.setSelection(29);
		waitFor(() -> list.getAdapter().getCount() == 31);
	}

	@Test
	public void aFirstPageStillComingWhenTheScreenPausesOrTurnsIsShownOnce() throws Exception {
		List<String> finished = AccountsTest.finishedRequests();
		logIn("2", "ben123");
		ActivityController<FollowersActivity> fc;
		MailboxActivity m;
		// the server answers once the followers screen has paused and the mailbox has turned
		synchronized (StoresSearchTest.api()) {
			fc = Robolectric.buildActivity(FollowersActivity.class, new Intent().putExtra("user_id", "1").putExtra("follow_mode", 0)).setup();
			// Paused and resumed while the first request is still unanswered.
			fc.pause().resume();
			m = restored(Robolectric.buildActivity(MailboxActivity.class).setup(), MailboxActivity.class, new Intent());
		}
		final AbsListView grid = view(fc.get(), R.id.grid_follow);
		final ListView box = view(m, R.id.mailbox);
		// Two GetFollowData requests finish, yet the grid shows two rows, not four.
		waitFor(() -> finished.stream().filter(u -> u.endsWith("/GetFollowData")).count() == 2 && box.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(hasRow(box, R.id.txt_event, "carla also commented on anna's snap."));
	}

	@Test
	public void aProfilePageThatFailsIsAskedForAgain() throws Exception {
		String star = signUp("90200");
		List<String> snaps = new ArrayList<>();
		// 31 snaps, one more than a page.
		for (int k = 0; k < 31; k++)
			snaps.add(uploadSnap(star, "pw", "Brisa"));
		try {
			logIn("1", "anna123");
			final UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, new Intent()
					.putExtra("user_id", star).putExtra("extra_selected_tab", 2)).setup().get();
			final AbsListView grid = view(p, R.id.grid_view);
			// Tab 2 shows the user's snaps; the first page is 30.
			waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 30);
			// the session has gone stale: the server refuses the page
			List<String> finished = AccountsTest.finishedRequests();
			AllaviaSession.open(RuntimeEnvironment.getApplication(), "1", "stale");
			grid.setSelection(29);
			waitFor(() -> finished.stream().anyMatch(u -> u.endsWith("/DownloadFeed")));
			// The refused page adds nothing.
			assertEquals(30, grid.getAdapter().getCount());
			// Scrolling back to the top and down again asks for the page once more, and this time
			// the 31st snap arrives.
			grid.setSelection(0);
			ShadowLooper.idleMainLooper();
			grid.setSelection(29);
			waitFor(() -> grid.getAdapter().getCount() == 31);
		} finally {
			// the other tests' feeds show the seed snaps again
			for (String id : snaps)
				api("DeleteImage", "cur_user_id", star, "cur_user_secret", secret("pw"), "image_id", id);
		}
	}

	@Test
	public void anEmptyMailboxSaysSoAndCloses() throws Exception {
		// A freshly signed-up user has no mailbox events.
		logIn(signUp("90100"), "pw");
		MailboxActivity m = Robolectric.buildActivity(MailboxActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(getString(R.string.mailbox_no_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The dialog's negative button closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(m.isFinishing());
	}

	@Test
	public void followingsOpenedOnAFollowersScreenBroughtToFrontShowTheFollowings() throws Exception {
		logIn("2", "ben123");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user_id", "1");
		final UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, i).setup().get();
		waitFor(() -> text(p, R.id.txt_user).equals("anna"));
		p.findViewById(R.id.txt_followers).performClick();
		ActivityController<FollowersActivity> fc = Robolectric.buildActivity(FollowersActivity.class, next(p, FollowersActivity.class)).setup();
		final AbsListView grid = view(fc.get(), R.id.grid_follow);
		// User 1's followers list has two rows.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

		p.findViewById(R.id.txt_following).performClick();
		// The followings Intent reaches the same FollowersActivity as a new Intent; its grid must
		// switch to user 1's three followings, a store among them.
		fc.pause().stop().newIntent(next(p, FollowersActivity.class)).restart().start().resume();
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		assertTrue(hasRow(grid, R.id.txt_user_name, "Sole Street"));
	}

	@Test
	public void profileNeedsAKnownUserAndFollowingNeedsLogin() throws Exception {
		// create() alone: a screen that finishes in onCreate is not resumed.
		UserProfileActivity own = Robolectric.buildActivity(UserProfileActivity.class).create().get();
		// Without a session or user_id, the profile finishes and starts LoginActivity with
		// returnScreen naming itself.
		assertTrue(own.isFinishing());
		assertEquals(UserProfileActivity.class.getName(), next(own, LoginActivity.class).getStringExtra("returnScreen"));

		// Another user's profile loads without a session.
		final UserProfileActivity ben = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("user_id", "2")).setup().get();
		waitFor(() -> text(ben, R.id.txt_user).equals("ben"));
		// Following needs a login: the click starts LoginActivity and the toggle stays off.
		ben.findViewById(R.id.btn_follow).performClick();
		next(ben, LoginActivity.class);
		assertFalse(((ToggleButton) ben.findViewById(R.id.btn_follow)).isChecked());

		logIn("1", "anna123");
		// An id the server does not know finishes the screen with a toast.
		final UserProfileActivity nobody = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("user_id", "99999")).setup().get();
		waitFor(() -> nobody.isFinishing());
		assertEquals("This user doesn't exist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFollowTheServerRefusesIsSwitchedBack() throws Exception {
		logIn("2", "ben123");
		FollowersActivity f = Robolectric.buildActivity(FollowersActivity.class, new Intent()
				.putExtra("user_id", "1").putExtra("follow_mode", 0)).setup().get();
		final AbsListView grid = view(f, R.id.grid_follow);
		waitFor(() -> grid.getAdapter() != null);
		// Row 0 is user 2, the one logged in; the server refuses this follow, and the toggle,
		// checked at once, is switched back when the refusal comes.
		final ToggleButton self = row(grid, 0).findViewById(R.id.btn_follow);
		self.performClick();
		assertTrue(self.isChecked());
		waitFor(() -> !self.isChecked());
	}

	@Test
	public void facebookInviteFromThePopupLeavesOutAppUsersAndNeedsAChoice() throws Exception {
		logIn("3", "carla123");
		AllaviaSession.setCurUserFBId(RuntimeEnvironment.getApplication(), "100003");
		openFacebookSession();
		// With invite true only friends outside the app are listed: two rows.
		InviteFBFriendsActivity a = Robolectric.buildActivity(InviteFBFriendsActivity.class, new Intent().putExtra("invite", true)).setup().get();
		final ListView list = view(a, R.id.lst_friends);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Eli Fox", text(row(list, 1), R.id.txt_user_name));
		view(a, R.id.btn_invite).performClick();
		// Inviting with none chosen shows invite_friends_error.
		assertEquals(getString(R.string.invite_friends_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((ToggleButton) row(list, 1).findViewById(R.id.btn_follow_invite)).performClick();
		view(a, R.id.btn_invite).performClick();
		Bundle sent = new Bundle();
		sent.putString("request", "req-2");
		final int before = invites("3", "fb");
		// The dialog's completion with a request id records one fb invite for user 3.
		webDialog().getOnCompleteListener().onComplete(sent, null);
		waitFor(() -> invites("3", "fb") == before + 1);
	}

	@Test
	public void anEmailWithoutServerTextUsesTheBundledSubjectAndBody() throws Exception {
		// A stale secret makes the server refuse the invite text, so the screen falls back on the
		// bundled strings.
		AllaviaSession.open(RuntimeEnvironment.getApplication(), "1", "stale");
		contacts();
		InviteEmailSMSActivity a = Robolectric.buildActivity(InviteEmailSMSActivity.class, new Intent()
				.putExtra("type", 1).putExtra("share", false)).setup().get();
		final ListView list = view(a, R.id.lst_friends);
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(row(list, 1), 1, 1);
		view(a, R.id.btn_invite).performClick();
		Intent mail = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// On this path the one chosen address comes in EXTRA_EMAIL, where
		// emailInviteToChosenContacts found its two in EXTRA_BCC.
		assertEquals(Arrays.asList("eli@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("I am using Allavia"));
	}

	// ---------------------------------------------------------------- helpers

	static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** HomeActivity's menu item, and the screen it starts. */
	static Intent fromMenu(int itemId, Class<? extends Activity> target) {
		// The intro counts as shown before HomeActivity is built, as in
		// contestPopupOpensTheInvitesOnceLoggedIn.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("spkey_intro_shown", true).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home).clickMenuItem(itemId);
		return next(home, target);
	}

	/** The next activity started from a with the given class; others started before it are skipped. */
	static Intent next(Activity a, Class<?> cls) {
		Intent i;
		// Idles first so starts posted to the looper are recorded; every Intent read is removed
		// from the queue, so skipped ones are gone for later calls too.
		ShadowLooper.idleMainLooper();
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		// Reached when the queue empties without a match; Intents without a component, such as a
		// chooser's, never match.
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T view(Activity a, int id) {
		// Unchecked: the caller's variable type decides the cast, and a mismatch throws
		// ClassCastException there.
		return (T) a.findViewById(id);
	}

	/** The row shown at a position, once pending layouts are done, laid out or not. */
	static View row(AdapterView<?> list, int position) {
		ShadowLooper.idleMainLooper();
		// Children count from the first visible row: position 5 with first visible 3 is child 2.
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		// When the row is not laid out the child is null, and the adapter builds a detached view
		// with no convertView.
		return v != null ? v : list.getAdapter().getView(position, null, list);
	}

	/** Whether a row shows the text in the view id; other tests' follows change the order. */
	static boolean hasRow(AdapterView<?> list, int id, String text) {
		// Checks every position, laid out or not, through row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(text(row(list, i), id)))
				return true;
		return false;
	}

	/** Clicks the row of a list whose txt_title is title. */
	static void clickTitle(Activity a, int listId, String title) {
		ShadowLooper.idleMainLooper();
		ListView list = view(a, listId);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			// Each row is built fresh from the adapter, so rows off screen are found too; rows
			// without txt_title are passed over.
			View v = list.getAdapter().getView(p, null, list);
			TextView t = v.findViewById(R.id.txt_title);
			if (t != null && title.equals(t.getText().toString())) {
				list.performItemClick(v, p, p);
				// The idle after the click runs the fragment change or dialog it posts.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	static String secret(String password) {
		return Util.EncryptionHelper.sha1Hash(password);
	}

	static String[] anna() {
		// User 1's session pairs, for api.
		return new String[] {"cur_user_id", "1", "cur_user_secret", secret("anna123")};
	}

	/** The activity rebuilt from its saved state after that went through a Parcel, as after the process was killed. */
	static <T extends Activity> T restored(ActivityController<T> c, Class<T> cls, Intent i) {
		Bundle state = new Bundle();
		// saveInstanceState on the old controller fills the Bundle.
		c.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		// Only values the Parcel can carry come back from this round trip.
		parcel.writeBundle(state);
		parcel.setDataPosition(0);
		// The class's loader lets Parcelables in the state be rebuilt.
		Bundle back = parcel.readBundle(cls.getClassLoader());
		parcel.recycle();
		// The old screen is torn down before the new one is set up with the restored state.
		c.pause().stop().destroy();
		return Robolectric.buildActivity(cls, i).setup(back).get();
	}

	/** A new user with password "pw"; its id. */
	static String signUp(String name) throws Exception {
		// The e-mail is built from name, so every name must be new on the shared server; the
		// answer's user_id is returned.
		return api("EmailSignup", "email", name + "@example.net", "password", secret("pw"), "user_name", name).getString("user_id");
	}

	/** The invites of a kind the server recorded for a user (InviteSent). */
	@SuppressWarnings("unchecked")
	static int invites(String userId, String what) throws Exception {
		Object api = StoresSearchTest.api();
		// The object StoresSearchTest.api returns keeps a private log list, read by reflection.
		Field l = api.getClass().getDeclaredField("log");
		l.setAccessible(true);
		int n = 0;
		// Read under that object's own monitor, the one
		// aFirstPageStillComingWhenTheScreenPausesOrTurnsIsShownOnce also holds; optString gives
		// "" for a missing key, so such entries never match.
		synchronized (api) {
			for (JSONObject e : (List<JSONObject>) l.get(api))
				if (e.optString("kind").equals("invite") && e.optString("user_id").equals(userId) && e.optString("what").equals(what))
					n++;
		}
		return n;
	}

	/** A Facebook session opened from a token, as the SDK leaves it after a login. */
	static void openFacebookSession() {
		// The token carries only the email permission; the Session opened from it becomes active.
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
				AccessToken.createFromExistingAccessToken("fb-token", null, null, null, Arrays.asList("email")), null);
	}

	static WebDialog webDialog() {
		// The first WebDialog among those shown; AssertionError if none.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof WebDialog)
				return (WebDialog) d;
		throw new AssertionError("no requests dialog");
	}

	/** Picks a line of the popup that lists a contact's addresses or numbers. */
	static void pickInPopup(int position) {
		// The latest PopupWindow the application shows, opened by clicking a contact with several
		// addresses or numbers.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView fields = popup.getContentView().findViewById(R.id.lst_fields);
		fields.performItemClick(row(fields, position), position, position);
		// 200 ms of looper time lets the popup's choice and dismissal finish.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	/** The device's contacts, through a provider for the ContactsContract authority. */
	static void contacts() {
		// Registers the provider under ContactsContract.AUTHORITY, so the screens' queries of
		// contact URIs reach it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
	}

	/** Stand-in for the contacts provider: the tables and columns InviteEmailSMS queries, in SQLite. */
	public static class Contacts extends QueryOnlyProvider {
		/**
		 * One in-memory database per provider instance, made in onCreate.
		 */
		SQLiteDatabase db;
		/** The last cursor of the contacts themselves. */
		static Cursor people;
		/** While it is set and not open, a query of the contacts waits (up to 5 s). */
		static java.util.concurrent.CountDownLatch gate;

		@Override
		public boolean onCreate() {
			// A null path makes an in-memory database.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number integer, in_visible_group integer)");
			db.execSQL("create table phones (_id integer primary key, contact_id integer, data1 text, data2 integer, data3 text)");
			db.execSQL("create table emails (_id integer primary key, contact_id integer, data1 text)");
			// Contact 3 has no phone and no address, contact 4 an empty address, contact 2 two
			// phones and contact 1 two addresses; the invite lists check these cases.
			db.execSQL("insert into contacts values (1, 'Dora Evans', 1, 1), (2, 'Eli Fox', 1, 1), (3, 'Finn Gray', 0, 1), (4, 'Gus Hale', 1, 1)");
			db.execSQL("insert into phones (contact_id, data1, data2, data3) values (1, '555-0101', 2, null), (2, '555-0102', 2, null), (2, '555-0103', 3, null), (4, '555-0104', 2, null)");
			db.execSQL("insert into emails (contact_id, data1) values (1, 'dora@example.org'), (1, 'dora.work@example.org'), (2, 'eli@example.org'), (4, '')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			List<String> path = uri.getPathSegments();
			// The first path segment picks the table: contacts alone is the contacts table, a
			// longer contacts path gets no cursor, and otherwise the second segment names it, as
			// data/phones gives phones.
			String table = path.get(0).equals("contacts") ? (path.size() == 1 ? "contacts" : null) : path.get(1);
			// Only queries of the contacts table are held.
			if (gate != null && "contacts".equals(table))
				while (gate.getCount() > 0)
					try {
						// A wait ends when the gate opens or after 5 s; an interrupt goes back
						// round the loop and waits again.
						gate.await(5, TimeUnit.SECONDS);
						break;
					} catch (InterruptedException e) {
						// cancelled with its task: it waits on
					}
			// null when no table matches.
			Cursor c = table == null ? null : db.query(table, projection, selection, args, null, null, sortOrder);
			if ("contacts".equals(table))
				people = c;
			return c;
		}

	}

	static List<String> followerIds(String userId) throws Exception {
		// No session fields are sent: a user's followers are read without login.
		JSONArray a = api("GetFollowData", "user_id", userId, "feed", "followers").getJSONArray("data");
		List<String> ids = new ArrayList<String>();
		for (int k = 0; k < a.length(); k++)
			ids.add(a.getJSONObject(k).getString("user_id"));
		return ids;
	}
}
