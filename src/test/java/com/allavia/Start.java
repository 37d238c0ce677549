/*
 * Runs the app's start-up as a standalone program. main starts a StubServer on loopback port 8047
 * and publishes its base URL in the allavia.server system property. It then runs this class's
 * launch test through JUnitCore, prints any failure traces and exits with 0 or 1. launch builds
 * the launcher activity and follows up to three activities it starts, printing each screen's name.
 */
package com.allavia;

import android.app.Activity;
import android.content.Intent;

import com.allavia.server.StubServer;
import com.allavia.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the server stand-in on loopback, then the launcher activity under Robolectric, its
 * host here, following each screen it opens and printing the one it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		StubServer server = StubServer.start(8047);
		// Set before runClasses, so code in the same JVM that reads allavia.server sees the
		// running server's address.
		System.setProperty("allavia.server", server.baseUrl());
		Result result = JUnitCore.runClasses(Start.class);
		for (org.junit.runner.notification.Failure f : result.getFailures())
			System.out.println(f.getTrace());
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		// Stops after three hops, or as soon as a screen starts nothing within three seconds of
		// looper time.
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null)
				break;
			// The started component's class is loaded and narrowed to Activity, so it can be built
			// with the very intent that started it, extras included.
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(cls, next).setup().get();
			System.out.println("screen: " + screen.getClass().getSimpleName());
		}
	}
}
