/*
 * Drives the app's social sign-in flows under Robolectric: Facebook, Google account and Twitter
 * logins, each taken as far as the app's own code and the test server reach. Helpers reach private
 * members by reflection: graphAnswer calls LoginActivity's Graph handler, callback reads the
 * activity's callback URL constant, and answerAccessToken replaces its static twitter client with
 * a dynamic proxy. Inherited helpers such as waitFor, api and logIn, and the statically imported
 * started, alertMessage and finishedRequests, read what activities launched, showed or sent.
 * Logging in and closing AllaviaSession change application-wide state, so each test's steps must
 * run in the order written.
 */
package com.allavia;

import static com.allavia.AccountsTest.alertMessage;
import static com.allavia.AccountsTest.finishedRequests;
import static com.allavia.AccountsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.allavia.auth.AllaviaSession;
import com.allavia.twitter.TwitterRequestTokenActivity;
import com.allavia.twitter.TwitterSessionStore;
import com.allavia.ui.IntroScreenActivity;
import com.allavia.ui.LoginActivity;
import com.allavia.ui.ProfileActivity;
import com.allavia.ui.SuggestedStoresActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.Twitter;

/** Accounts through Facebook, Google+ and Twitter, each up to the call that needs their own servers. */
@RunWith(RobolectricTestRunner.class)
public class SocialAccountsTest extends JobTest {

	/** The intro's Facebook button runs up to the SDK's login screen; cancelling it gives the buttons back. */
	@Test
	public void facebookButtonOpensTheSdkLogin() throws Exception {
		LoginActivity login = fromIntro(R.id.btn_facebook);
		// getNextStartedActivityForResult pops the next queued start, so the click made in
		// fromIntro must already have reached the SDK login by the end of its 200 ms idle.
		ShadowActivity.IntentForResult sdk = shadowOf(login).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", sdk.intent.getComponent().getClassName());
		assertEquals(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, sdk.requestCode);
		assertFalse(login.findViewById(R.id.btn_googleplus).isEnabled());
		// Delivering a cancel and then idling the main looper lets any UI update the result posts
		// run before the button is checked again.
		shadowOf(login).receiveResult(sdk.intent, Activity.RESULT_CANCELED, null);
		shadowOf(login.getMainLooper()).idle();
		assertTrue(login.findViewById(R.id.btn_googleplus).isEnabled());
	}

	/** From the Graph answer on: FBLogin finds an existing user or makes a new one, who goes to ProfileActivity in mode 3. */
	@Test
	public void facebookUserLogsInOrSignsUp() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Opening the active session directly skips the SDK screen, so the flow starts at the
		// Graph answer.
		facebookSession(login, "fb-token-carla");
		// This answer has no link field and ends in the failure dialog; the next one adds the link
		// and goes through.
		graphAnswer(login, "{id:'100003', name:'Carla Diaz', email:'carla@example.com'}");
		assertEquals(login.getString(R.string.dlg_facebook_login_failed_title), alertMessage());
		graphAnswer(login, "{id:'100003', name:'Carla Diaz', email:'carla@example.com', link:'https://facebook.com/carla'}");
		waitFor(login::isFinishing);
		// Finishing without a profile screen means the e-mail was already known; the session keeps
		// the server's id and the Facebook token as its secret.
		assertEquals("3", AllaviaSession.getCurUserId(login));
		assertEquals("fb-token-carla", AllaviaSession.getCurUserSecret(login));
		assertTrue(AllaviaSession.isFBUser(login));

		// A fresh activity with another token and e-mail takes the sign-up branch and opens
		// ProfileActivity instead of finishing.
		LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
		facebookSession(second, "fb-token-gil");
		graphAnswer(second, "{id:'100771', name:'Gil Hart', email:'gil.hart@example.com', link:'https://facebook.com/gil',"
				+ " location:{id:'106003956105810', name:'Boston, Massachusetts'}}");
		Intent profile = started(ProfileActivity.class);
		assertEquals(3, profile.getIntExtra("mode", -1));
		assertEquals("Gil Hart", profile.getStringExtra("username"));
		String id = AllaviaSession.getCurUserId(second);
		// The account already exists on the server, reachable with the new id and the Facebook
		// token, before the profile form is sent.
		assertEquals("success", api("UserProfile", "cur_user_id", id, "cur_user_secret", "fb-token-gil").getString("status"));
		finishProfile(profile, "gilhart");
		assertEquals("gilhart", api("UserProfile", "cur_user_id", id, "cur_user_secret", "fb-token-gil").getJSONObject("data").getString("user_name"));
	}

	/** The session the SDK's login opens, with this token. */
	private static void facebookSession(LoginActivity login, String token) {
		// The token was issued now, expires 3600_000 ms (one hour) later and holds only the email
		// permission; the null callback means no listener hears of the open.
		Session.openActiveSessionWithAccessToken(login, AccessToken.createFromExistingAccessToken(token,
				new Date(System.currentTimeMillis() + 3600_000), new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList("email")), null);
	}

	/** What the SDK's /me callback hands on: LoginActivity.LoginWithFB(GraphUser). */
	private static void graphAnswer(LoginActivity login, String user) throws Exception {
		// getDeclaredMethod with setAccessible reaches the handler whatever its access modifier.
		Method m = LoginActivity.class.getDeclaredMethod("LoginWithFB", GraphUser.class);
		m.setAccessible(true);
		// org.json accepts the unquoted keys and single-quoted values used by the callers; the
		// factory wraps that JSON so GraphUser getters read its fields.
		m.invoke(login, GraphObject.Factory.create(new JSONObject(user), GraphUser.class));
	}

	/** Types a user name in the sign-up's profile form and sends it. */
	private static void finishProfile(Intent toProfile, String userName) throws Exception {
		// Built from the very intent LoginActivity started, so the activity sees its mode, email
		// and username extras.
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, toProfile).setup().get();
		((EditText) p.findViewById(R.id.edt_username)).setText(userName);
		p.findViewById(R.id.btn_submit).performClick();
		started(SuggestedStoresActivity.class);
		assertEquals(userName, AllaviaSession.getCurUserName(p));
	}

	/** The first Google account of the device signs in; a new user completes the profile, a known e-mail logs in. */
	@Test
	public void googleLoginUsesTheDeviceAccount() throws Exception {
		LoginActivity none = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With no Google account on the device, the click leaves the button disabled until a
		// cancelled result for request code 3 gives it back.
		none.findViewById(R.id.btn_googleplus).performClick();
		shadowOf(none.getMainLooper()).idle();
		assertFalse(none.findViewById(R.id.btn_googleplus).isEnabled());
		shadowOf(none).callOnActivityResult(3, Activity.RESULT_CANCELED, null);
		assertTrue(none.findViewById(R.id.btn_googleplus).isEnabled());

		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// The only account added, so it is the first Google account the login finds.
		shadowOf(accounts).addAccount(new Account("hana.ito@gmail.com", "com.google"));
		LoginActivity login = fromIntro(R.id.btn_googleplus);
		Intent profile = started(ProfileActivity.class);
		assertEquals(1, profile.getIntExtra("mode", -1));
		assertEquals("hana.ito@gmail.com", profile.getStringExtra("email"));
		assertTrue(AllaviaSession.isGooglePlusUser(login));
		finishProfile(profile, "hanaito");
		// Handing the profile's RESULT_OK back to LoginActivity is what makes it finish.
		shadowOf(login).receiveResult(profile, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());

		// Clearing first makes this account the first one again; its known e-mail logs straight in
		// as user 2 with no profile step.
		shadowOf(accounts).removeAllAccounts();
		shadowOf(accounts).addAccount(new Account("ben@example.com", "com.google"));
		LoginActivity ben = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ben.findViewById(R.id.btn_googleplus).performClick();
		waitFor(ben::isFinishing);
		assertEquals("2", AllaviaSession.getCurUserId(ben));
		assertEquals("ben", AllaviaSession.getCurUserName(ben));

		// the account is gone before its token is asked for: no token, no login
		AllaviaSession.close(RuntimeEnvironment.getApplication());
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTask work is queued in the list instead of run, so the account can be removed
		// between the click and the token request.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		LoginActivity gone = Robolectric.buildActivity(LoginActivity.class).setup().get();
		gone.findViewById(R.id.btn_googleplus).performClick();
		waitFor(() -> !tasks.isEmpty());
		shadowOf(accounts).removeAllAccounts();
		// Runs the queued task with no account left: the error alert shows, the session stays
		// invalid and the button comes back.
		tasks.get(0).run();
		assertEquals(gone.getString(R.string.login_with_google_error), alertMessage());
		assertFalse(AllaviaSession.isValid(gone));
		assertTrue(gone.findViewById(R.id.btn_googleplus).isEnabled());
	}

	/** The intro's button opens HomeActivity and then LoginActivity with its action. */
	private static LoginActivity fromIntro(int button) throws Exception {
		IntroScreenActivity intro = Robolectric.buildActivity(IntroScreenActivity.class).setup().get();
		intro.findViewById(button).performClick();
		// The intent the intro's click launched is rebuilt into a visible activity, so its extras
		// and action reach LoginActivity's setup.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().visible().get();
		// Advancing the clock 200 ms runs tasks posted with up to that delay, which callers rely
		// on to find the login already under way.
		shadowOf(login.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		return login;
	}

	/** The request token can't reach Twitter; the callback's verifier gives the tokens, which UploadTwitter stores. */
	@Test
	public void twitterCallbackStoresTheTokens() throws Exception {
		// A logged-in user 1 gives UploadTwitter the session it needs.
		logIn("1", "anna123");
		ActivityController<TwitterRequestTokenActivity> c = Robolectric.buildActivity(TwitterRequestTokenActivity.class).setup();
		// The request-token step can't reach Twitter and finishes the activity; the controller
		// still delivers new intents to it afterwards.
		waitFor(c.get()::isFinishing);
		c.newIntent(new Intent(Intent.ACTION_VIEW, callback("?denied=xyz")));
		assertEquals(c.get().getString(R.string.twitter_login_failed), ShadowToast.getTextOfLatestToast());

		answerAccessToken("7001-anna-token", "anna-secret");
		// The list is polled after each callback, so counting URLs ending in /UploadTwitter up to
		// 1 and then 2 tells the two uploads apart.
		List<String> finished = finishedRequests();
		c.newIntent(new Intent(Intent.ACTION_VIEW, callback("?oauth_token=rt&oauth_verifier=v1")));
		waitFor(() -> finished.stream().filter(u -> u.endsWith("/UploadTwitter")).count() == 1);
		assertEquals("7001-anna-token", TwitterSessionStore.getToken(c.get()));
		assertEquals("anna-secret", TwitterSessionStore.getTokenSecret(c.get()));
		// twitter4j's AccessToken takes the user id from the token's part before the first dash,
		// so 7001-anna-token gives 7001.
		assertEquals("7001", TwitterSessionStore.getTwitterId(c.get()));

		// Without a session the server refuses the tokens, which are dropped again.
		AllaviaSession.close(c.get());
		answerAccessToken("7002-ben-token", "ben-secret");
		c.newIntent(new Intent(Intent.ACTION_VIEW, callback("?oauth_token=rt&oauth_verifier=v2")));
		waitFor(() -> finished.stream().filter(u -> u.endsWith("/UploadTwitter")).count() == 2);
		// With the session closed the server's refusal message is shown as a toast and the stored
		// token is cleared again.
		assertEquals("authentication required", ShadowToast.getTextOfLatestToast());
		assertNull(TwitterSessionStore.getToken(c.get()));
	}

	/** The callback URL the activity names, with this query. */
	private static Uri callback(String query) throws Exception {
		// The constant is static, hence f.get(null); the query is appended as is, so it must begin
		// with "?".
		Field f = TwitterRequestTokenActivity.class.getDeclaredField("TWITTER_CALLBACK_URL");
		f.setAccessible(true);
		return Uri.parse(f.get(null) + query);
	}

	/** Stands in for Twitter's answer to the token exchange. */
	private static void answerAccessToken(String token, String secret) throws Exception {
		Field f = TwitterRequestTokenActivity.class.getDeclaredField("twitter");
		f.setAccessible(true);
		// The proxy answers getOAuthAccessToken with the given pair and returns null for every
		// other method; the null target in set means the field is static.
		f.set(null, Proxy.newProxyInstance(Twitter.class.getClassLoader(), new Class<?>[] {Twitter.class},
				(proxy, method, args) -> method.getName().equals("getOAuthAccessToken") ? new twitter4j.auth.AccessToken(token, secret) : null));
	}
}
