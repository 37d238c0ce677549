/*
 * Checks the app's first screens under Robolectric against the server that JobTest sets up. The
 * first test follows the splash on to Home. With no intro preference stored, Home goes straight on
 * to the intro screen. The second test stores that preference so Home stays open. That lets its
 * tabs and fragment be checked, and the test then waits for it to open the invite popup.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.allavia.fragment.HomeFragment;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.IntroScreenActivity;
import com.allavia.ui.InvitePopupActivity;
import com.allavia.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The start: splash, first-run intro, home with its three tabs and the server's version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobTest {

	@Test
	public void splashOpensHomeAndFirstRunOpensIntro() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After 600 ms the splash must still be showing, with no next activity started yet.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		GridView grid = splash.findViewById(R.id.splash_grid_view);
		List<Bitmap> logos = new ArrayList<>();
		// Each asset logo is decoded once, to compare against the bitmaps the grid shows.
		for (String name : splash.getAssets().list("intro/Logos"))
			logos.add(BitmapFactory.decodeStream(splash.getAssets().open("intro/Logos/" + name)));
		assertTrue(grid.getChildCount() > 0);
		for (int i = 0; i < grid.getChildCount(); i++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.frontPicture)).getDrawable()).getBitmap();
			// removeIf drops every asset bitmap equal to the shown one and reports whether any
			// matched. So each cell must show an asset logo, and a logo already matched cannot be
			// counted for a second cell.
			assertTrue(logos.removeIf(shown::sameAs));
		}
		// Three more seconds of looper time end the splash: Home is started and the splash is
		// finishing.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Home is built from the intent the splash started, so it gets the same extras.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// No intro preference is stored in this test, so Home opens the intro screen and finishes
		// itself.
		assertEquals(IntroScreenActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeShowsThreeTabsAndTheContest() throws Exception {
		// Marks the intro as seen, so Home stays open for the checks that follow.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("spkey_intro_shown", true).commit();
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(3, home.getSupportActionBar().getTabCount());
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag("HomeFragment"));
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("HomeFragment") instanceof HomeFragment);
		// The popup starts some time after setup, so the test waits for it before reading the
		// started intent.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(InvitePopupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
