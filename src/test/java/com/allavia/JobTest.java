/*
 * Gives every Robolectric job test one stub server on loopback, started by the first test class to
 * run and reused by all the rest, plus helpers that call it over HTTP the way the app does. Tests
 * drive screens, then call waitFor so the main looper delivers Volley's answers, and newVolley
 * tears the queue down after each test. api, apiAs and send build form-encoded or multipart POSTs
 * and parse each answer as a JSON object; uploadSnap chains three such calls in a fixed order.
 */
package com.allavia;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavia.auth.AllaviaSession;
import com.allavia.server.StubServer;
import com.allavia.util.Util;

import com.allavia.rest.VolleySingleton;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the job tests share: the server stand-in on loopback, one for the run, and a wait that runs
 * the main looper while Volley's answers come in.
 */
public abstract class JobTest {

	/**
	 * Static in the shared base class, so every subclass in the run sees the same server and its
	 * data, including whatever earlier tests changed.
	 */
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// JUnit runs this once per test class; the null check keeps later classes from starting a
		// second server.
		if (server == null) {
			server = StubServer.start(0);
			// The base URL goes into the allavia.server system property before any test body runs.
			System.setProperty("allavia.server", server.baseUrl());
		}
	}

	/**
	 * Each test ends as its process would: no answer of its Volley queue reaches the next test's
	 * start, and the next test's queue and image cache are made anew.
	 */
	@After
	public void newVolley() throws Exception {
		// mInstance is read as a static field (get(null)), mRequestQueue as a field of that
		// instance; both are private, hence reflection.
		Field instance = VolleySingleton.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			Field queue = VolleySingleton.class.getDeclaredField("mRequestQueue");
			queue.setAccessible(true);
			RequestQueue requestQueue = (RequestQueue) queue.get(instance.get(null));
			// The predicate accepts every request, so all pending ones are cancelled before the
			// queue's threads are stopped.
			requestQueue.cancelAll(request -> true);
			requestQueue.stop();
			instance.set(null, null);
		}
	}

	/**
	 * Runs the main looper, its clock going on with the real one as on a device (so that a retry
	 * posted with a delay runs), until the condition holds; fails after 10 s.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before the looper runs, so one that already holds returns at
		// once; a condition that throws ends the wait with that exception.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			// Each turn advances the looper clock by 20 ms and sleeps 20 ms of real time, keeping
			// the two clocks roughly in step.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** The first view of this type in a view's tree, the view itself included. */
	public static <T extends View> T find(View v, Class<T> type) {
		// Depth-first, each parent before its children, so the earliest branch wins; null when
		// nothing matches.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	public static String text(Activity a, int id) {
		// A missing view throws NullPointerException, one that is not a TextView
		// ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A stand-in for one of the phone's providers: it answers queries and changes nothing. */
	public abstract static class QueryOnlyProvider extends ContentProvider {
		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes report nothing done: no URI inserted, no rows deleted or updated.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the session of a seed user, as EmailLoginActivity does after "login success". */
	public static void logIn(String userId, String password) {
		// The session is opened on the Robolectric application, which every screen built in the
		// same test shares.
		Context context = RuntimeEnvironment.getApplication();
		AllaviaSession.open(context, userId, Util.EncryptionHelper.sha1Hash(password));
	}

	/** A call to the server stand-in, as the app makes it: a form-encoded POST. */
	public static JSONObject api(String call, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		// kv holds name-value pairs and only values are URL-encoded; an odd length makes kv[i + 1]
		// throw. For ("user_id", "2", "feed", "followers") the body is user_id=2&feed=followers.
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return send(call, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The same call in a user's session. */
	public static JSONObject apiAs(String userId, String password, String call, String... kv) throws Exception {
		// The session's two pairs go first, then the caller's: apiAs("1", "pw", "X", "a", "b")
		// sends cur_user_id=1&cur_user_secret=(sha1Hash of pw)&a=b.
		String[] all = new String[kv.length + 4];
		all[0] = "cur_user_id";
		all[1] = userId;
		all[2] = "cur_user_secret";
		all[3] = Util.EncryptionHelper.sha1Hash(password);
		System.arraycopy(kv, 0, all, 4, kv.length);
		return api(call, all);
	}

	public static JSONObject send(String call, String type, byte[] body) throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL(server.baseUrl() + call).openConnection();
		// Turning output on makes HttpURLConnection send a POST.
		h.setDoOutput(true);
		h.setRequestProperty("Content-Type", type);
		try (OutputStream o = h.getOutputStream()) {
			o.write(body);
		}
		// An error status makes getInputStream throw IOException, and an answer that is not a JSON
		// object throws JSONException, so a refused call fails the test.
		return new JSONObject(new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A user's snap with a picture and a brand, uploaded as the upload screens do; returns its id. */
	public static String uploadSnap(String userId, String password, String brand) throws Exception {
		// The three calls must run in this order: UploadImagePrepare issues the image id that both
		// the upload and the details then name.
		String id = apiAs(userId, password, "UploadImagePrepare").getString("image_id");
		// One multipart part: the first %s is the field name, the second extra Content-Disposition
		// parameters (a filename for the file part), the third the value; boundary b matches the
		// Content-Type given to send.
		String part = "--b\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
		String body = String.format(part, "cur_user_id", "", userId) + String.format(part, "cur_user_secret", "", Util.EncryptionHelper.sha1Hash(password))
				+ String.format(part, "image_id", "", id) + String.format(part, "image", "; filename=\"user_snap.jpg\"", "jpeg") + "--b--\r\n";
		// The body ends with the closing --b-- delimiter; the answer is parsed but not used.
		send("UploadImage", "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
		apiAs(userId, password, "UploadImageDetails", "image_id", id, "brand_name", brand);
		return id;
	}
}
