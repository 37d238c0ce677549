/*
 * Robolectric tests that open HomeActivity and drive its three tabs against the server that the
 * api, uploadSnap and logIn helpers reach. The tabs are the snap feed grid (paging, pull to
 * refresh, categories, likes), the stores list and map (location sources, search, follow) and the
 * offers grid with its detail screen. setUp runs before every test and seeds the intro flag,
 * location permissions and a current network fix, so the activity finds them as it starts.
 * tearDown deletes the snaps that upload() recorded. Server replies arrive asynchronously, so most
 * checks poll with waitFor rather than asserting at once, and the static helpers build activities,
 * find views, collect alerts and redirect one endpoint by reflection.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.allavia.auth.AllaviaSession;
import com.allavia.customviews.FeedGridView;
import com.allavia.customviews.SectionedListViewContainer;
import com.allavia.fragment.ShopsFragment;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.ImageMin;
import com.allavia.ui.BrowserActivity;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.ImageDetailActivity;
import com.allavia.ui.LoginActivity;
import com.allavia.ui.OfferDetailActivity;
import com.allavia.ui.StoreDetailActivity;
import com.allavia.util.Util;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The three tabs of the home screen: the snap feed, the stores near by with their map, the offers. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest extends JobTest {

	/**
	 * Hashes from Util.EncryptionHelper.sha1Hash, sent as cur_user_secret on direct server calls:
	 * BEN for user 2 in liked(), CARLA for user 3 in tearDown. They are static so that static
	 * helpers can use them.
	 */
	static final String BEN = Util.EncryptionHelper.sha1Hash("ben123"), CARLA = Util.EncryptionHelper.sha1Hash("carla123");
	/** Snaps a test uploads, deleted again after it. */
	final List<String> uploaded = new ArrayList<String>();
	/**
	 * The application context, set in setUp and used for system services, preferences and
	 * connectivity in the tests.
	 */
	Context c;

	@Before
	public void setUp() {
		c = RuntimeEnvironment.getApplication();
		// This has to run before any activity is built, because HomeActivity and its fragments
		// read the preference, the permissions and the last known location while they start.
		atTimesSquare();
	}

	/** Past the intro, with location on and a fresh fix at Times Square, a few hundred metres from the New York stores. */
	static void atTimesSquare() {
		Context c = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the flag is stored before the next line and before any
		// activity is created.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("spkey_intro_shown", true).commit();
		// Permissions are granted on the application shadow, so checks made through the app
		// context see both location permissions as held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// at() stamps the fix with the current time, so it counts as recent;
		// offersWaitingForALocationLoadOnReturnFromAPause replaces it with an hour-old one.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(40.7580, -73.9855));
	}

	@After
	public void tearDown() throws Exception {
		// Each id is deleted as user 3, the uploader in upload(). @After runs even when a test
		// fails, so snaps uploaded before the failure are still removed.
		for (String id : uploaded)
			api("DeleteImage", "cur_user_id", "3", "cur_user_secret", CARLA, "image_id", id);
	}

	/**
	 * Looked up again on each call rather than cached, so tests reach the same shadowed service
	 * that setUp configured.
	 */
	LocationManager locations() {
		return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Builds a network-provider fix with 20 m accuracy, timed now. Tests that need a GPS fix
	 * change its provider afterwards, as storesAskGpsAgainOnceTwoMinutesHavePassed does.
	 */
	static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Carla uploads a snap with a picture and a brand, as the upload screens do. */
	String upload(String brand) throws Exception {
		// The id is added to the list before it is returned, so tearDown deletes it even if a
		// later step of the test throws.
		String id = uploadSnap("3", "carla123", brand);
		uploaded.add(id);
		return id;
	}

	/** Row i as the list or grid builds it. */
	static View row(AdapterView<?> list, int i) {
		// Passing null as convertView makes the adapter build a fresh view every time, so a check
		// never sees a recycled cell. Each call still runs the adapter's binding, and the feed
		// test relies on that to trigger prefetching.
		return list.getAdapter().getView(i, null, list);
	}

	/** HomeActivity as the app opens it: from the splash screen, or with a deep link's tab and data. */
	static HomeActivity home(String tab, String data) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
		// With no tab there are no extras at all, as when the splash screen opens the activity.
		// With a tab, the data extra is put even when it is null.
		if (tab != null)
			i.putExtra(HomeActivity.SELECTED_FRAGMENT, tab).putExtra(HomeActivity.SELECTED_FRAGMENT_DATA, data);
		// setup() takes the activity through create, start, resume and visible, so the fragments
		// and their views exist when this returns.
		return Robolectric.buildActivity(HomeActivity.class, i).setup().get();
	}

	static FeedGridView feed(HomeActivity a) throws Exception {
		// The feed fragment is found by its tag, and the grid is the first FeedGridView under its
		// view.
		final FeedGridView grid = find(a.getSupportFragmentManager().findFragmentByTag("HomeFragment").getView(), FeedGridView.class);
		// The adapter is set only after the first response, so this waits for it to exist and hold
		// at least one snap.
		waitFor(() -> grid.getFeedAdapter() != null && grid.getFeedAdapter().getCount() > 0);
		return grid;
	}

	/** The alerts shown so far with this message. */
	static List<AlertDialog> shown(String message) {
		List<AlertDialog> dialogs = new ArrayList<AlertDialog>();
		// getShownDialogs covers every dialog shown so far in the test. String.valueOf turns a
		// null message into the text "null", so a dialog without a message never matches and never
		// throws.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				dialogs.add((AlertDialog) d);
		return dialogs;
	}

	/** Sends one server call to this URL instead (until set back); gives back the URL it had. */
	static String callAt(String call, String url) throws Exception {
		// The call name must match a static String field of EndpointsURL, because get(null) and
		// set(null, …) only work on static fields.
		Field f = Class.forName("com.allavia.rest.EndpointsURL").getDeclaredField(call);
		f.setAccessible(true);
		String was = (String) f.get(null);
		f.set(null, url);
		// Callers keep the returned URL and pass it back in a finally block, so a failing test
		// does not leave the endpoint redirected.
		return was;
	}

	/** Runs the main looper for this long. */
	static void idleFor(long ms) throws Exception {
		// The end time uses the wall clock, so the loop lasts about ms real milliseconds however
		// fast waitFor polls.
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	static String brands(GridView grid) {
		StringBuilder s = new StringBuilder();
		// Joins brand names with commas and no spaces, for example three cells give
		// "Delmar,Aurel,Delmar". An empty grid gives "".
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : ",").append(text(row(grid, i), R.id.txt_brand_name));
		return s.toString();
	}

	// ---------------------------------------------------------------- feed

	@Test
	public void feedShowsHomeSnapsAndSwitchesCategory() throws Exception {
		Intent start = new Intent(c, HomeActivity.class);
		ActivityController<HomeActivity> hc = Robolectric.buildActivity(HomeActivity.class, start).setup();
		HomeActivity a = hc.get();
		FeedGridView grid = feed(a);
		// The fixture data yields 14 home snaps before any uploads.
		assertEquals(14, grid.getAdapter().getCount());
		View first = row(grid, 0), second = row(grid, 1);
		assertEquals("Fenwick", text(first, R.id.txt_brand_name));
		assertEquals("Thread & Needle", text(first, R.id.txt_store_name));
		// Only the first snap names a store, so only its "at" label shows; the second's is GONE.
		assertEquals(View.VISIBLE, first.findViewById(R.id.txt_at).getVisibility());
		assertEquals("$ 150", text(first, R.id.txt_product_price));
		assertEquals("Delmar", text(second, R.id.txt_brand_name));
		assertEquals(View.GONE, second.findViewById(R.id.txt_at).getVisibility());
		// Cells bound as the grid scrolls, each twice, fetch the pictures of the cells below them ahead.
		for (int i = 0; i < 16; i++)
			row(grid, i % 8);
		ImageLoader pictures = VolleySingleton.getInstance(c).getImageLoader();
		// Row 10 was never bound, so finding its 400-px picture in the Volley cache can only come
		// from the prefetch. Passing 0, 0 as the maximum size matches an unscaled request.
		ImageMin ahead = grid.getFeedAdapter().getImage(10);
		waitFor(() -> pictures.isCached(ahead.getUrl_400(), 0, 0));

		// Rebuilt from its saved state, the grid keeps its snaps' descriptions.
		HomeActivity again = PeopleTest.restored(hc, HomeActivity.class, start);
		FeedGridView kept = feed(again);
		assertEquals("Spotted this coat", text(row(kept, 0), R.id.hover_description));
		// The spinner holds 8 categories, and position 4 is "Shoes".
		assertEquals(8, again.homeSpinner.getAdapter().getCount());
		assertEquals("Shoes", again.homeSpinner.getAdapter().getItem(4).toString());
		again.homeSpinner.setSelection(4);
		final TextView category = (TextView) again.findViewById(R.id.txt_category_name);
		// Both the header text and the new count are awaited, because the header can change before
		// the category's 5 snaps replace the old contents.
		waitFor(() -> category.getText().toString().equals("Shoes") && kept.getAdapter().getCount() == 5);
		assertEquals("Corvo,Brisa,Corvo,Brisa,Aurel", brands(kept));
	}

	@Test
	public void deepLinkOpensItsCategory() throws Exception {
		// The deep link's data "6" ends with spinner position 5 selected, so the data is not
		// itself a spinner position.
		HomeActivity a = home("home", "6");
		final FeedGridView grid = feed(a);
		final TextView category = (TextView) a.findViewById(R.id.txt_category_name);
		waitFor(() -> category.getText().toString().equals("Bags") && grid.getAdapter().getCount() == 3);
		assertEquals("Delmar,Aurel,Delmar", brands(grid));
		assertEquals(5, a.homeSpinner.getSelectedItemPosition());
	}

	@Test
	public void scrollingPagesAndPullingRefreshes() throws Exception {
		// 20 uploads plus the 14 fixture snaps make 34. The first page holds 30, and selecting row
		// 29 loads the remaining 4, giving 34.
		for (int i = 0; i < 20; i++)
			upload("Brand" + i);
		HomeActivity a = home(null, null);
		final FeedGridView grid = feed(a);
		assertEquals(30, grid.getAdapter().getCount());
		grid.setSelection(29);
		waitFor(() -> grid.getAdapter().getCount() == 34);
		// The uploads fill the earlier rows, so the last row, 33, holds a fixture snap.
		assertEquals("Aurel", text(row(grid, 33), R.id.txt_brand_name));

		grid.setSelection(0);
		ShadowLooper.idleMainLooper();
		// Pull the grid down past the header's height and let go: the feed loads again.
		Object before = grid.getAdapter();
		View container = (View) grid.getParent();
		// Every event shares one timestamp. The finger goes down at y 0, moves in steps to y 400
		// and is released there, which passes the header height.
		long t = SystemClock.uptimeMillis();
		int[] ys = {0, 10, 100, 200, 300, 400};
		container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 0, 0));
		for (int y : ys)
			container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
		final TextView header = (TextView) container.findViewById(R.id.txt_refresh);
		// Right after release the header reads as loading. Once the 30-snap first page is back it
		// returns to the pull text.
		assertEquals(a.getString(R.string.refresh_loading), header.getText().toString());
		waitFor(() -> grid.getAdapter() != before && grid.getAdapter().getCount() == 30);
		assertEquals(a.getString(R.string.refresh_pull), header.getText().toString());

		// Another category picked while the next page is on its way shows only its own snaps.
		grid.setSelection(29);
		// Idling lets the grid send the next-page request before the category changes.
		ShadowLooper.idleMainLooper();
		a.homeSpinner.setSelection(4);
		waitFor(() -> grid.getAdapter().getCount() == 5);
		// The sleep and idle give the stale page time to arrive. The assertion shows that it is
		// not appended to the new category.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals("Corvo,Brisa,Corvo,Brisa,Aurel", brands(grid));
	}

	@Test
	public void offlineFeedAsksToRetryAndThenPagesOn() throws Exception {
		for (int i = 0; i < 20; i++)
			upload("Brand" + i);
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so the test can restore it. Setting null makes the
		// device look offline.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeActivity a = home(null, null);
		// Each tab that downloads shows its own alert, in no fixed order.
		List<AlertDialog> retries = shown(a.getString(R.string.no_internet_retry));
		// At least one retry alert is expected. Their number and order depend on which tabs tried
		// to load.
		assertFalse(retries.isEmpty());

		// Back online, OK loads the feed; the retry asked for the first page again, so paging goes on from 30.
		shadowOf(cm).setActiveNetworkInfo(online);
		// Every collected alert is answered, since more than one tab may have shown one.
		for (AlertDialog dialog : retries)
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		final FeedGridView grid = feed(a);
		// 30 shows that the retry loaded the first page, so the following page brings the count to
		// 34.
		assertEquals(30, grid.getAdapter().getCount());
		grid.setSelection(29);
		waitFor(() -> grid.getAdapter().getCount() == 34);
	}

	// ---------------------------------------------------------------- like and open

	@Test
	public void likeUnlikeAndOpenSnapFromGrid() throws Exception {
		// Logs in as user 2, whose likes liked() checks with the BEN hash.
		logIn("2", "ben123");
		HomeActivity a = home(null, null);
		FeedGridView grid = feed(a);
		int pos = 12;   // Brisa (5002), from a store, not liked by Ben
		View cell = row(grid, pos);
		assertEquals("Brisa", text(cell, R.id.txt_brand_name));
		final View love = cell.findViewById(R.id.btn_love);
		assertFalse(love.isSelected());
		// The heart is selected at once, before the server replies. waitFor then polls the server
		// until the like is stored.
		love.performClick();
		assertTrue(love.isSelected());
		waitFor(() -> liked("5002"));
		love.performClick();
		assertFalse(love.isSelected());
		waitFor(() -> !liked("5002"));
		assertTrue(row(grid, 13).findViewById(R.id.btn_love).isSelected());   // Aurel (5001), liked by Ben

		// Tapping the cell itself, not the heart, opens the detail screen with the snap's id as
		// the image_id extra.
		cell.performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("5002", open.getStringExtra("image_id"));
	}

	static boolean liked(String image) throws Exception {
		// Asks the server as user 2 whether that user likes the snap; cur_user_liked must be
		// exactly "1".
		return api("ImageDetails", "cur_user_id", "2", "cur_user_secret", BEN, "image_id", image).getJSONObject("data").getString("cur_user_liked").equals("1");
	}

	@Test
	public void likeNeedsASessionTheServerAccepts() throws Exception {
		// No logIn is done here, so there is no session when the heart is tapped.
		HomeActivity a = home(null, null);
		FeedGridView grid = feed(a);
		View love = row(grid, 12).findViewById(R.id.btn_love);
		love.performClick();
		// Without a session the heart stays empty and the login screen is started instead.
		assertFalse(love.isSelected());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// A session the server no longer accepts: the heart fills at once and empties again.
		logIn("2", "not-bens-password");
		// The row is bound again so the new session is read. The old cell view kept the earlier
		// state.
		final View heart = row(grid, 12).findViewById(R.id.btn_love);
		heart.performClick();
		assertTrue(heart.isSelected());
		// The server refuses the session, so the heart is cleared again once the reply comes back.
		waitFor(() -> !heart.isSelected());
		// The rejected reply also ends the stored session, and the server shows no like.
		assertFalse(AllaviaSession.isValid(c));
		assertFalse(liked("5002"));
	}

	// ---------------------------------------------------------------- stores

	static ShopsFragment stores(HomeActivity a) {
		// Navigation item 1 is the stores tab. Fragment transactions commit on the main looper, so
		// without the idle findFragmentByTag could still return null.
		a.getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		return (ShopsFragment) a.getSupportFragmentManager().findFragmentByTag("ShopsFragment");
	}

	static ListView storeList(ShopsFragment f) {
		// getList can be null before the stores load, which is why the tests check it for null
		// before reading an adapter.
		return ((SectionedListViewContainer) f.getView().findViewById(R.id.container)).getList();
	}

	@Test
	public void storesNearbyOnMapAndSearchAnotherArea() throws Exception {
		HomeActivity a = home(null, null);
		final ShopsFragment shops = stores(a);
		// simulateLocation sends the fix to the listeners the fragment registered, which starts
		// the nearby search.
		shadowOf(locations()).simulateLocation(at(40.7580, -73.9855));
		waitFor(() -> storeList(shops) != null && storeList(shops).getAdapter().getCount() > 0);
		ListView list = storeList(shops);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Thread & Needle", text(row(list, 0), R.id.txt_store_name));
		assertEquals("New York", text(row(list, 0), R.id.txt_store_location));
		// The distance is shown in miles with two decimals; the first store is 0.09 mi from the
		// fix.
		assertEquals("0.09 mi", text(row(list, 0), R.id.txt_store_distance));
		assertEquals("Glimmer Jewels", text(row(list, 1), R.id.txt_store_name));
		assertEquals("Jersey City", text(row(list, 4), R.id.txt_store_location));

		final GoogleMap map = ((SupportMapFragment) shops.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		// The map holds 8 markers while the list shows 6, so some markers are for stores outside
		// the list.
		assertEquals(8, map.getMarkers().size());
		assertEquals("Harbor Outlet", map.getMarkers().get(2).getTitle());

		// The user pans to San Francisco and searches there.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(37.78, -122.41)).zoom(10).build()));
		final View search = shops.getView().findViewById(R.id.btn_search);
		// The search button only becomes visible after the camera moves away from the searched
		// area.
		waitFor(() -> search.getVisibility() == View.VISIBLE);
		search.performClick();
		waitFor(() -> storeList(shops).getAdapter().getCount() == 1);
		assertEquals("Harbor Outlet", text(row(storeList(shops), 0), R.id.txt_store_name));
		// Searching the new area changes the list to a single store but leaves all 8 markers on
		// the map.
		assertEquals(8, map.getMarkers().size());
	}

	@Test
	public void storesAtoZFollowAndOpenStore() throws Exception {
		logIn("2", "ben123");
		HomeActivity a = home(null, null);
		final ShopsFragment shops = stores(a);
		// No location update arrives: the stores load with the last known one after 5 s.
		waitFor(() -> storeList(shops) != null && storeList(shops).getAdapter().getCount() > 0);

		TabHost tabs = find(shops.getView(), TabHost.class);
		tabs.setCurrentTab(1);   // the Search tab
		ShadowLooper.idleMainLooper();
		final ListView list = storeList(shops);
		// The A to Z tab lists 7 stores in name order.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Bag Bureau", text(row(list, 0), R.id.txt_store_name));
		assertEquals("Harbor Outlet", text(row(list, 2), R.id.txt_store_name));
		LinearLayout index = (LinearLayout) ((ViewGroup) shops.getView().findViewById(R.id.container)).getChildAt(1);
		// The index column beside the list has one letter per group, 5 in all, with "G" second.
		assertEquals(5, index.getChildCount());
		assertEquals("G", ((TextView) index.getChildAt(1)).getText().toString());
		((TextView) shops.getView().findViewById(R.id.edt_search)).setText("glim");
		// Typing "glim" scrolls the list so row 1, the matching store, becomes first visible; the
		// row count does not change.
		waitFor(() -> list.getFirstVisiblePosition() == 1);

		View harbor = row(list, 2);
		ToggleButton follow = (ToggleButton) harbor.findViewById(R.id.btn_follow);
		assertFalse(follow.isChecked());
		assertTrue(((ToggleButton) row(list, 0).findViewById(R.id.btn_follow)).isChecked());   // Ben follows Bag Bureau
		// The toggle is checked at once. waitFor then confirms through follows() that the server
		// recorded it.
		follow.performClick();
		assertTrue(follow.isChecked());
		waitFor(() -> follows("105"));
		follow.performClick();
		waitFor(() -> !follows("105"));

		list.performItemClick(harbor, 2, 0);
		// The store screen is started for a result, so its reply can update the follow state in
		// the list.
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(StoreDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("105", open.getStringExtra("store_id"));
		assertEquals("1007", open.getStringExtra("store_collection_id"));
		// The result reports that store 105 is now followed, and row 2's toggle has to show that
		// when bound again.
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("storeId", "105").putExtra("Following", true));
		assertTrue(((ToggleButton) row(list, 2).findViewById(R.id.btn_follow)).isChecked());
	}

	@Test
	public void storesAskGpsAgainOnceTwoMinutesHavePassed() throws Exception {
		// Network location is off, and GPS was last asked ten minutes ago.
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// 600000 ms is ten minutes, more than the two minutes after which GPS may be asked for
		// again.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putLong("gpsQueryDate", System.currentTimeMillis() - 600000).commit();
		final ShopsFragment shops = stores(home(null, null));
		// Exactly one GPS listener shows the fragment turned to GPS because network location is
		// off.
		assertEquals(1, shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		Location fix = at(40.7580, -73.9855);
		// The provider is changed to GPS so the fix reaches the GPS listener.
		fix.setProvider(LocationManager.GPS_PROVIDER);
		shadowOf(locations()).simulateLocation(fix);
		waitFor(() -> storeList(shops) != null && storeList(shops).getAdapter().getCount() == 6);
	}

	@Test
	public void storesStopRetryingAFailingRequestOnceTheTabIsLeft() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system choose a free port, which is read back when building the URL.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", ex -> {
			asked.incrementAndGet();
			// Every request gets status 500 with no body (-1), so the app keeps seeing failures.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		failing.start();
		String url = callAt("GetStores", "http://127.0.0.1:" + failing.getAddress().getPort() + "/GetStores");
		try {
			HomeActivity a = home(null, null);
			stores(a);
			shadowOf(locations()).simulateLocation(at(40.7580, -73.9855));
			// Two requests show that the fragment is retrying.
			waitFor(() -> asked.get() >= 2);
			a.getSupportActionBar().setSelectedNavigationItem(0);
			ShadowLooper.idleMainLooper();
			// The count when the tab is left. Over 3.5 s of idling at most one more request is
			// allowed, for a retry that was already pending.
			int left = asked.get();
			idleFor(3500);
			assertTrue(asked.get() + " after " + left, asked.get() <= left + 1);
		} finally {
			// The endpoint is restored and the server stopped even if an assertion failed, so
			// later tests reach the real endpoint.
			callAt("GetStores", url);
			failing.stop(0);
		}
	}

	static boolean follows(String store) throws Exception {
		// Lists user 2's followings and searches the JSON text for the quoted store id. The match
		// is textual, so the id must appear exactly as a quoted string.
		return api("GetFollowData", "user_id", "2", "feed", "followings").getJSONArray("data").toString().contains("\"user_id\":\"" + store + "\"");
	}

	@Test
	public void followStoreWithoutSessionOpensLogin() throws Exception {
		HomeActivity a = home(null, null);
		final ShopsFragment shops = stores(a);
		shadowOf(locations()).simulateLocation(at(40.7580, -73.9855));
		waitFor(() -> storeList(shops) != null && storeList(shops).getAdapter().getCount() > 0);
		ToggleButton follow = (ToggleButton) row(storeList(shops), 0).findViewById(R.id.btn_follow);
		follow.performClick();
		// Without a session the toggle opens login and stays unchecked, and the server's follower
		// count for store 103 stays at "1".
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(follow.isChecked());
		assertEquals("1", api("GetStoreData", "user_id", "103").getJSONObject("data").getString("followers_count"));
	}

	// ---------------------------------------------------------------- offers

	@Test
	public void offersGridOpensOfferWithStoreAndBuy() throws Exception {
		HomeActivity a = home("offer", null);
		// The "offer" tab extra selects navigation index 2.
		assertEquals(2, a.getSupportActionBar().getSelectedNavigationIndex());
		final GridView grid = (GridView) a.findViewById(R.id.grd_offers);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(4, grid.getAdapter().getCount());
		View first = row(grid, 0);
		assertEquals("Thread & Needle", text(first, R.id.txt_store_name));
		assertEquals("Three tees for two", text(first, R.id.txt_offer_descr));
		assertEquals("Free engraving", text(row(grid, 1), R.id.txt_offer_descr));
		assertEquals("Harbor Outlet", text(row(grid, 3), R.id.txt_store_name));
		// No offer's intent reads as carrying file descriptors, which the system refuses to deliver.
		for (int i = 0; i < 4; i++) {
			row(grid, i).performClick();
			// Each getNextStartedActivity call removes one intent, so this loop also clears the
			// queue before the next click.
			assertFalse(shadowOf(a).getNextStartedActivity().hasFileDescriptors());
		}

		// After the loop the queue is empty, so the next started activity is the one this click
		// opens.
		first.performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(OfferDetailActivity.class.getName(), open.getComponent().getClassName());
		// The detail screen is built from the same intent the grid sent, so these checks cover the
		// extras the grid passes.
		OfferDetailActivity offer = Robolectric.buildActivity(OfferDetailActivity.class, open).setup().get();
		assertEquals("Three tees for two", ((TextView) offer.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("Thread & Needle", ((TextView) offer.findViewById(R.id.txt_store_name)).getText().toString());
		assertEquals("Buy two tees, get the third free", ((TextView) offer.findViewById(R.id.txt_details)).getText().toString());
		// The nearby link opens the store's detail screen, and buy now opens the in-app browser
		// with the offer's link in the url extra.
		offer.findViewById(R.id.nearby_available).performClick();
		Intent store = shadowOf(offer).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("103", store.getStringExtra("store_id"));
		offer.findViewById(R.id.btn_buy_now).performClick();
		Intent buy = shadowOf(offer).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("https://shop.example/thread-and-needle/tees", buy.getStringExtra("url"));
	}

	@Test
	public void offersWaitingForALocationLoadOnReturnFromAPause() throws Exception {
		// With no fresh fix the tab waits for a location, and a pause cancels the wait.
		Location old = at(40.7580, -73.9855);
		// 3600000 ms makes the fix an hour old, so it does not count as fresh and the tab waits
		// for a new one.
		old.setTime(System.currentTimeMillis() - 3600000);
		shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
		Intent i = new Intent(c, HomeActivity.class).putExtra(HomeActivity.SELECTED_FRAGMENT, "offer");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, i).setup();
		// The pause cancels the wait. The resume has to start loading again, otherwise the grid
		// would never get an adapter.
		home.pause().resume();
		final GridView grid = (GridView) home.get().findViewById(R.id.grd_offers);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void offersOfflineShowTheAlertAndKeepWaiting() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		HomeActivity a = home(null, null);
		// The network is dropped only after the home screen has opened, so it is the offers tab's
		// load that meets the offline state.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.getSupportActionBar().setSelectedNavigationItem(2);
		// This tab shows the plain no-internet alert, not the retry alert that the feed shows.
		waitFor(() -> !shown(a.getString(R.string.no_internet)).isEmpty());
		ViewAnimator animator = (ViewAnimator) a.getSupportFragmentManager().findFragmentByTag("OffersFragment").getView().findViewById(R.id.van_animator);
		// The animator stays on the progress view and the grid stays without an adapter, so the
		// tab keeps waiting instead of showing an empty grid.
		assertEquals(R.id.prb_progress, animator.getCurrentView().getId());
		assertNull(((GridView) animator.findViewById(R.id.grd_offers)).getAdapter());
	}
}
