/*
 * Checks that a feed download registers a proximity alert for each nearby offer and stores the
 * offers, and that entering a fence posts one notification per offer that leads to its detail
 * screen. fence probes for a registered alert without creating one; enter fires that alert as the
 * location service would and runs the transition service by hand. The tests then read the
 * notifications and the session state that result.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.allavia.auth.AllaviaSession;
import com.allavia.radar.ReceiveTransitionsIntentService;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.NotificationReceiverActivity;
import com.allavia.ui.OfferDetailActivity;
import com.google.android.gms.location.GeofenceReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** After a feed download the nearby offers go on the radar as geofences; entering one shows the offer. */
@RunWith(RobolectricTestRunner.class)
public class NearbyOffersTest extends JobTest {

	Context c;

	@Before
	public void setUp() {
		c = RuntimeEnvironment.getApplication();
		// Every test starts from the location HomeTabsTest.atTimesSquare sets.
		HomeTabsTest.atTimesSquare();
	}

	/** The proximity alert the location service holds for an offer's geofence, null if there is none. */
	PendingIntent fence(String offer) {
		// getBroadcast finds the registered alert only if this Intent equals it in component and
		// data (extras do not count) and the request code is 0 as well.
		Intent alert = new Intent(c, GeofenceReceiver.class).setData(Uri.fromParts("geofence", offer, null));
		// FLAG_NO_CREATE returns null instead of making a new PendingIntent; FLAG_MUTABLE lets
		// send merge in the entering extra from its fill-in Intent.
		return PendingIntent.getBroadcast(c, 0, alert, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
	}

	/** Walks into an offer's circle: the location service fires its alert, and the transition runs. */
	List<Notification> enter(String offer) throws Exception {
		// The fill-in Intent carries KEY_PROXIMITY_ENTERING true, as LocationManager does on an
		// entry; for an offer with no fence, fence() is null and this line throws.
		fence(offer).send(c, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		ShadowLooper.idleMainLooper();
		Intent transition = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ReceiveTransitionsIntentService.class.getName(), transition.getComponent().getClassName());
		// Robolectric records but does not run a started service, so the test builds it from that
		// Intent and runs handleIntent on this thread.
		Robolectric.buildIntentService(ReceiveTransitionsIntentService.class, transition).create().handleIntent();
		// All notifications posted so far, not only new ones, which is why the counts below go
		// from 1 to 2 and stay there.
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void feedDownloadPutsNearbyOffersOnTheRadar() throws Exception {
		HomeTabsTest.feed(HomeTabsTest.home(null, null));
		// The download answers asynchronously, so the first fence is waited for; the others come
		// from the same pass.
		waitFor(() -> fence("7001") != null);
		assertNotNull(fence("7002"));
		assertNotNull(fence("7003"));
		assertNull(fence("7005"));   // in San Francisco
		assertTrue(AllaviaSession.getOffersData(c).contains("Free engraving"));

		List<Notification> shown = enter("7002");
		assertEquals(1, shown.size());
		assertEquals("Three tees for two", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Thread & Needle", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("7002", AllaviaSession.getDisplayedOffers(c));
		// Walking into the same circle again shows nothing new; another offer's circle does, once,
		// also beside an offer shown before whose id contains its own.
		assertEquals(1, enter("7002").size());
		AllaviaSession.addDisplayedOffer("17001", c);
		// Count 2 means offer 7001 got its own notification although "17001" was marked as shown;
		// entering again keeps the count at 2.
		assertEquals(2, enter("7001").size());
		assertEquals(2, enter("7001").size());

		// tapping the first ends on its offer's detail, through the Offers tab
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		shown.get(0).contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The notification opens NotificationReceiverActivity, whose started Intent
		// DeepLinksTest.home turns into a HomeActivity.
		HomeActivity home = DeepLinksTest.home(shadowOf(Robolectric.buildActivity(NotificationReceiverActivity.class, tap).setup().get()).getNextStartedActivity());
		Intent[] open = new Intent[1];
		// A one-element array lets the lambda keep the Intent it read; intents without offer_data
		// are passed over until one carries it.
		waitFor(() -> (open[0] = shadowOf(home).getNextStartedActivity()) != null && open[0].hasExtra("offer_data"));
		assertEquals("Three tees for two", text(Robolectric.buildActivity(OfferDetailActivity.class, open[0]).setup().get(), R.id.txt_title));
	}

	@Test
	public void radarStaysOffWithLocationAlertsOff() throws Exception {
		// The radar preference is stored at 1 before the feed is downloaded; neither fences nor
		// stored offers may then appear.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("spkey_radar_notifications", 1).commit();
		HomeTabsTest.feed(HomeTabsTest.home(null, null));
		// One looper pass runs what is queued; since the checks are for absence there is no
		// condition to wait for.
		ShadowLooper.idleMainLooper();
		assertNull(fence("7001"));
		assertEquals("", AllaviaSession.getOffersData(c));
	}
}
