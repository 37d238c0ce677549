package com.allavia;

import static org.junit.Assert.fail;

import android.content.Context;

import com.allavia.auth.AllaviaSession;
import com.allavia.server.StubServer;
import com.allavia.util.Util;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * What the job tests share: the server stand-in on loopback, one for the run, and a wait that runs
 * the main looper while Volley's answers come in.
 */
public abstract class JobTest {

	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("allavia.server", server.baseUrl());
		}
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Opens the session of a seed user, as EmailLoginActivity does after "login success". */
	public static void logIn(String userId, String password) {
		Context context = RuntimeEnvironment.getApplication();
		AllaviaSession.open(context, userId, Util.EncryptionHelper.sha1Hash(password));
	}
}
