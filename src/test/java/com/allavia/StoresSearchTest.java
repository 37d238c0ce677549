/*
 * Drives the store detail, suggested stores and search screens under Robolectric against the
 * server inherited from JobTest. It changes that server's data through reflection on its api
 * object and on the maps inside it. Each change registers an undo Runnable, and these run newest
 * first after every test, so later tests see the original data. Holding the api() lock keeps the
 * server from answering, which lets a test build a screen before its response arrives. unreachable
 * sends named calls to a loopback port that drops every connection and counts the connections.
 * That is how the retry tests check that asking stops once a screen is closed. waitForGrid and
 * waitForAnswers wait, through waitFor, for adapter counts or for an empty Volley queue.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.ImageMin;
import com.allavia.server.StubServer;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.LoginActivity;
import com.allavia.ui.SearchActivity;
import com.allavia.ui.SearchSnaps;
import com.allavia.ui.SearchStores;
import com.allavia.ui.StoreDetailActivity;
import com.allavia.ui.SuggestedStoresActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Store detail, suggested stores, and search (combined, all snaps with filters, all stores). */
@RunWith(RobolectricTestRunner.class)
public class StoresSearchTest extends JobTest {

	/** Undoes what a test put into the server's state. */
	private final List<Runnable> undo = new ArrayList<Runnable>();

	/**
	 * JUnit runs this after failing tests too. Going newest first means each step restores the
	 * state it was registered over. A call redirected twice, for example, goes back through its
	 * first redirect to its original address.
	 */
	@After
	public void restoreServer() {
		for (int i = undo.size() - 1; i >= 0; i--)
			undo.get(i).run();
	}

	// ------------------------------------------------------------ store detail

	@Test
	public void storeDetailFillsHeaderMapLocationsAndProductsAndReturnsFollow() throws Exception {
		// Logs in as user 1, who follows store 101 in the server's data, as the checked follow
		// button below confirms.
		logIn("1", "anna123");
		final Map<String, JSONObject> people = serverMap("people");
		final JSONObject sole = people.get("101");
		// The round trip through toString gives a deep copy, so blanking the first location's
		// phone leaves the original object intact for the undo step.
		JSONObject noNumber = new JSONObject(sole.toString()); // 880 Broadway without its number
		noNumber.getJSONArray("locations").getJSONObject(0).put("phone", "");
		// Map writes are made while holding api(), the lock the server answers under, so no
		// request is answered from a half-changed map.
		synchronized (api()) {
			people.put("101", noNumber);
		}
		undo.add(() -> {
			try {
				synchronized (api()) {
					people.put("101", sole);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Opens store 101 without store_info, so the screen starts on its product grid rather than
		// on the locations list.
		final StoreDetailActivity a = openStore("101", "1001", false);
		// Waits for the first page of products: three for store 101.
		waitForGrid(a, R.id.storeGrid, 3);
		assertEquals("Sole Street", text(a, R.id.txt_store_name));
		assertTrue(((NetworkImageView) a.findViewById(R.id.img)).getImageURL().endsWith(".jpg"));
		assertTrue(text(a, R.id.txt_store_distance).length() > 0);
		// One marker, at the first location's latitude. The same 40.7386 appears as the
		// destination in the directions link checked below.
		GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(1, map.getMarkers().size());
		assertEquals(40.7386, map.getMarkers().get(0).getPosition().latitude, 1e-4);

		// the locations: this one (880 Broadway) and, under a header, Brooklyn
		a.findViewById(R.id.txt_store_location).performClick();
		ListView list = (ListView) a.findViewById(R.id.lst_store);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Row 0 holds the map header. So the current location is at 1, the Other locations header
		// at 2 and the remaining location at 3.
		assertEquals("880 Broadway", rowText(list, 1, R.id.txt_store_address));
		assertEquals("Other locations", rowText(list, 2, R.id.txt_header));
		assertEquals("Brooklyn, NY", rowText(list, 3, R.id.txt_store_area));
		View broadway = list.getAdapter().getView(1, null, list);
		// The phone emptied above hides this row's call button.
		assertEquals(View.INVISIBLE, broadway.findViewById(R.id.btn_call).getVisibility());
		// Building row 3 into the Broadway row as convertView checks that a recycled row gets its
		// call button shown again rather than staying hidden.
		View brooklyn = list.getAdapter().getView(3, broadway, list); // the row used again
		assertEquals(View.VISIBLE, brooklyn.findViewById(R.id.btn_call).getVisibility());
		brooklyn.findViewById(R.id.btn_call).performClick();
		// The dial intent carries the remaining location's phone as a tel: URI.
		assertEquals("tel:+1 718 555 0102", shadowOf(a).getNextStartedActivity().getData().toString());
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_directions).performClick();
		// Directions go to the current location, whose latitude and longitude end the URI as
		// daddr.
		assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().endsWith("&daddr=40.7386,-73.9899"));

		// anna follows Sole Street; unfollowing reaches the server and goes back to the caller
		ToggleButton follow = (ToggleButton) a.findViewById(R.id.btn_follow);
		assertTrue(follow.isChecked());
		// The undo re-follows the store. It is registered before the click, so the server is put
		// back even if a later assertion fails.
		undo.add(() -> call("1", "anna123", "FollowPerson", "user_id", "101"));
		follow.performClick();
		// The toggle's request runs asynchronously, so the test polls the server's own
		// GetStoreData until cur_user_following reads 0.
		waitFor(() -> "0".equals(call("1", "anna123", "GetStoreData", "user_id", "101").getJSONObject("data").getString("cur_user_following")));
		a.onBackPressed(); // the list goes, the grid comes back
		assertEquals(View.GONE, list.getVisibility());
		a.onBackPressed();
		// The second back press finishes the screen with RESULT_OK, a Following flag and the store
		// id for the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Using true as the default means a missing extra fails this check just as a true value
		// would.
		assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("Following", true));
		assertEquals("101", shadowOf(a).getResultIntent().getStringExtra("storeId"));
	}

	@Test
	public void storeDetailPagesProductsBy30AndAnUnknownStoreIsReported() throws Exception {
		// 31 products make one full page of 30 and a second page holding the rest.
		seedProducts(31);
		StoreDetailActivity a = openStore("105", "1007", true);
		// Only the first page is loaded before any scrolling. The adapter returned here is polled
		// again later for the second page.
		ListAdapter grid = waitForGrid(a, R.id.storeGrid, 30);
		// Idles the looper a little, so the screen can act on store_info before its list is
		// checked.
		ShadowLooper.idleMainLooper(70, TimeUnit.MILLISECONDS);
		ListView list = (ListView) a.findViewById(R.id.lst_store);
		assertEquals(View.VISIBLE, list.getVisibility()); // store_info opens the locations
		assertEquals(1 + 1, list.getAdapter().getCount()); // map header and the one location
		a.onBackPressed(); // to the products
		scrollToEnd(a, R.id.storeGrid);
		// The 31 seeded products plus the one store 105 already had give 32, appended to the same
		// adapter.
		waitFor(() -> grid.getCount() == 31 + 1); // and its running shoe

		// Uses an id the server does not know, with an empty collection id. The server's message
		// is shown in a dialog and the animator stays on its progress bar.
		StoreDetailActivity unknown = openStore("999", "", false);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unknown store", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(R.id.prb_progress, shown(unknown).getId());
	}

	@Test
	public void storeDetailLoadsWhenOpenedAgainAndGetsOverFailedRequests() throws Exception {
		// left before a location came, and opened again
		Location l = located();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class).putExtra("store_id", "101").putExtra("store_collection_id", "1001");
		ActivityController<StoreDetailActivity> c = Robolectric.buildActivity(StoreDetailActivity.class, i).setup();
		// A full stop and restart before any location arrives. The screen must still load its data
		// when the location comes afterwards.
		c.pause().stop().restart().start().resume();
		shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		waitForGrid(c.get(), R.id.storeGrid, 3);

		// the products out of reach: the store shows without them, and a later page is asked again
		final AtomicInteger asked = new AtomicInteger();
		// Product calls now go to a port that drops each connection. Running the returned Runnable
		// sends them back to the server.
		Runnable reachable = unreachable(asked, "GetStoreProducts");
		undo.add(reachable);
		final StoreDetailActivity a = openStore("101", "1001", false);
		// With its product call failing, the animator still moves to the main layout, so the store
		// shows without its grid.
		waitFor(() -> shown(a).getId() == R.id.lyt_main);
		// Restored before seeding, so the next screen's first page loads normally.
		reachable.run();
		seedProducts(31);
		StoreDetailActivity b = openStore("105", "1007", false);
		final ListAdapter grid = waitForGrid(b, R.id.storeGrid, 30);
		// reachable is reassigned to the new redirect, so the run below undoes this one. Both
		// redirects stay in undo for the end of the test.
		undo.add(reachable = unreachable(asked, "GetStoreProducts"));
		scrollToEnd(b, R.id.storeGrid);
		// The second-page request fails here. Waiting until Volley holds no request makes sure
		// that failure is in before the server comes back.
		waitForAnswers();
		reachable.run();
		// Scrolling again asks for page two a second time. This time it succeeds and brings the
		// count to 32.
		scrollToEnd(b, R.id.storeGrid);
		waitFor(() -> grid.getCount() == 31 + 1);

		// the store out of reach: asked for again until the screen is closed
		undo.add(unreachable(asked, "GetStoreData"));
		// A new intent to the first screen makes it ask for its store data again, now against the
		// dead port.
		c.newIntent(i);
		waitForAnswers();
		c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		waitForAnswers();
		// The count once the screen is finishing. Two more seconds of looper time must add no
		// connection, so no retry outlives the screen.
		int closed = asked.get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitForAnswers();
		assertEquals(closed, asked.get());
	}

	// ------------------------------------------------------------ suggested stores

	@Test
	public void suggestedStoresListsStoresToFollow() throws Exception {
		// Logs in as user 3, so the follow calls below are made in that session.
		logIn("3", "carla123");
		final SuggestedStoresActivity a = Robolectric.buildActivity(SuggestedStoresActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SuggestedStoresActivity.class)).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.suggested);
		waitFor(() -> list.getAdapter() != null);
		// The server's data holds five suggested stores for this user.
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		String name = ((TextView) row.findViewById(R.id.txt_store_name)).getText().toString();
		assertTrue(((NetworkImageView) row.findViewById(R.id.store_img)).getImageURL().endsWith(".jpg"));
		// The row shows only a name, so the store id for the server check is looked up in the
		// people map.
		final String id = storeIdOf(name);
		// The undo unfollows again at the end of the test. It is registered before the click so it
		// runs whatever happens next.
		undo.add(() -> call("3", "carla123", "UnfollowPerson", "user_id", id));
		ToggleButton follow = (ToggleButton) row.findViewById(R.id.btn_follow);
		follow.performClick();
		// Polls the server until the follow is stored, then checks that the toggle kept its
		// checked state.
		waitFor(() -> "1".equals(call("3", "carla123", "GetStoreData", "user_id", id).getJSONObject("data").getString("cur_user_following")));
		assertTrue(follow.isChecked());
		a.findViewById(R.id.btn_finish).performClick();
		assertTrue(a.isFinishing());
	}

	// ------------------------------------------------------------ search

	@Test
	public void searchItemOpensResultsForTheTypedTerm() throws Exception {
		// Starting from Home's search item brings the popup and the intent it starts into this
		// test.
		Intent search = searchFromActionBar("shoe");
		final SearchActivity a = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.lst_search);
		// One header row plus one store match shoe.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 1);
		assertEquals("Sole Street", rowText(list, 1, R.id.txt_store_name));
		assertEquals(View.VISIBLE, header(list).findViewWithTag("54").getVisibility()); // five snaps
		assertEquals(View.GONE, a.findViewById(R.id.txt_snaps).getVisibility()); // count 5: nothing more
		header(list).findViewWithTag("52").performClick(); // newest first: 5012, 5011, 5003
		assertEquals("5003", shadowOf(a).getNextStartedActivity().getStringExtra("image_id"));
		// Position 1 is the first store after the header. Its click opens store detail with that
		// store's id.
		list.performItemClick(null, 1, 0);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("101", store.getStringExtra("store_id"));

		// another term typed on the screen, and one without results
		type(a, R.id.search_edt, "new york");
		// A term typed on the results screen replaces the list in place: the header plus four
		// stores.
		waitFor(() -> list.getAdapter().getCount() == 1 + 4);
		assertEquals(View.GONE, header(list).findViewWithTag("50").getVisibility());
		type(a, R.id.search_edt, "zzz");
		// For zzz only the header row remains, and the stores label is hidden.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, a.findViewById(R.id.txt_stores).getVisibility());
	}

	@Test
	public void allSnapsPageBy30AndFilterByBrandsAndPriceRange() throws Exception {
		seedProducts(31);
		// The View all link on the zephyr results leads to the snaps grid.
		Intent next = viewAll(searchIntent("zephyr"), R.id.txt_snaps);
		assertEquals(SearchSnaps.class.getName(), next.getComponent().getClassName());

		// The first frame, with the grid measured, comes before the first page arrives.
		final SearchSnaps a = beforeTheAnswer(SearchSnaps.class, next);
		final ListAdapter grid = waitForGrid(a, R.id.grid_search, 30);
		assertEquals("Results for \"zephyr\"", text(a, R.id.txt_search_title));
		scrollToEnd(a, R.id.grid_search);
		// Scrolling to the end fetches the second page: all 31 seeded products.
		waitFor(() -> grid.getCount() == 31);

		// Brand: Aurel and Corvo; Price: 0 - 50 and 250 - 1000 make a range, 100 - 250 cuts it back to 0 - 100
		a.findViewById(R.id.txt_filters).performClick();
		ExpandableListView filters = (ExpandableListView) a.findViewById(R.id.lst_filters);
		assertEquals(View.VISIBLE, a.findViewById(R.id.lyt_filters).getVisibility());
		assertEquals("Type", groupTitle(filters, 0));
		// Group 1 is Brand, in BRANDS order, so child 0 is Aurel and child 2 is Corvo.
		tapFilter(filters, 1, 0);
		tapFilter(filters, 1, 2);
		// Group 3 is Price. Choosing child 0 and then child 3 checks everything between them as
		// well, so child 2 is checked too.
		tapFilter(filters, 3, 0);
		tapFilter(filters, 3, 3);
		assertTrue(filterChecked(filters, 3, 2));
		// Tapping child 2 inside the range cuts it back to children 0 and 1, so child 3 is
		// unchecked.
		tapFilter(filters, 3, 2);
		assertTrue(filterChecked(filters, 3, 1));
		assertFalse(filterChecked(filters, 3, 3));
		a.findViewById(R.id.btn_apply).performClick();
		// Aurel or Corvo means i % 3 is 0 or 2. A price of 5 + 10 i at most 100 means i is at most
		// 9. That leaves i = 0, 2, 3, 5, 6, 8 and 9: seven products.
		waitFor(() -> grid.getCount() == 7);
		for (int i = 0; i < grid.getCount(); i++) {
			ImageMin snap = (ImageMin) grid.getItem(i);
			assertTrue(snap.getBrand_name(), snap.getBrand_name().equals("Aurel") || snap.getBrand_name().equals("Corvo"));
			assertTrue(snap.getPrice(), Integer.parseInt(snap.getPrice().replace("$ ", "")) <= 100);
		}

		// Aurel makes no clothes: Type clothe with Aurel alone leaves nothing
		a.findViewById(R.id.txt_filters).performClick();
		// Unchecking Corvo leaves Aurel, and Type child 0 is added. Every Aurel product was seeded
		// as a shoe, so nothing matches.
		tapFilter(filters, 1, 2);
		tapFilter(filters, 0, 0);
		a.findViewById(R.id.btn_apply).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The empty result brings a dialog and empties the same adapter.
		assertEquals("No results found.", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(0, grid.getCount());
	}

	@Test
	public void allStoresPageBy30WithFollowButtonsAndOpenTheStore() throws Exception {
		// 31 stores, Zeta 0 to Zeta 30: one page of 30 and one more.
		seedStores(31);
		final SearchStores a = Robolectric.buildActivity(SearchStores.class, viewAll(searchIntent("zeta"), R.id.txt_stores)).setup().get();
		final ListAdapter list = waitForGrid(a, R.id.lst_search, 30);
		scrollToEnd(a, R.id.lst_search);
		waitFor(() -> list.getCount() == 31);
		ListView lv = (ListView) a.findViewById(R.id.lst_search);
		// Row 0 is Zeta 0, with its city as the location line. No header row comes before the
		// stores on this screen.
		assertEquals("Zeta 0", rowText(lv, 0, R.id.txt_store_name));
		assertEquals("Newark", rowText(lv, 0, R.id.txt_store_location));

		list.getView(0, null, lv).findViewById(R.id.btn_follow).performClick(); // no session yet
		// Without a session, the follow button opens the login screen instead of calling the
		// server.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After login, the same button follows store 8100, the id of Zeta 0.
		logIn("2", "ben123");
		undo.add(() -> call("2", "ben123", "UnfollowPerson", "user_id", "8100"));
		list.getView(0, null, lv).findViewById(R.id.btn_follow).performClick();
		waitFor(() -> "1".equals(call("2", "ben123", "GetStoreData", "user_id", "8100").getJSONObject("data").getString("cur_user_following")));
		assertTrue(((ToggleButton) list.getView(0, null, lv).findViewById(R.id.btn_follow)).isChecked());

		// Row 1 is Zeta 1, so its click carries store id 8101 and its single location 8201 as the
		// collection id.
		lv.performItemClick(list.getView(1, null, lv), 1, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("8101", detail.getStringExtra("store_id"));
		assertEquals("8201", detail.getStringExtra("store_collection_id"));
	}

	@Test
	public void storesOpenedFromTheirCityReturnTheirFollowAndANewTermReplacesTheList() throws Exception {
		seedStores(31);
		// The results screen's controller is kept, so a new term can be sent to it later.
		ActivityController<SearchActivity> r = Robolectric.buildActivity(SearchActivity.class, searchIntent("zeta")).setup();
		SearchActivity results = r.get();
		ActivityController<SearchStores> c = Robolectric.buildActivity(SearchStores.class, viewAll(results, R.id.txt_stores)).setup();
		final SearchStores a = c.get();
		final ListView lv = (ListView) a.findViewById(R.id.lst_search);
		waitForGrid(a, R.id.lst_search, 30);

		// Tapping row 2's location opens store detail for a result, with request code 202, store
		// 8102 and store_info set.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.txt_store_location).performClick();
		ShadowActivity.IntentForResult info = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(202, info.requestCode);
		assertEquals("8102", info.intent.getStringExtra("store_id"));
		assertTrue(info.intent.getBooleanExtra("store_info", false));
		// A result saying the store is followed is fed back. The list must check row 2's follow
		// button from that result alone.
		shadowOf(a).receiveResult(info.intent, Activity.RESULT_OK, new Intent().putExtra("storeId", "8102").putExtra("Following", true));
		assertTrue(((ToggleButton) lv.getAdapter().getView(2, null, lv).findViewById(R.id.btn_follow)).isChecked());

		// back on the results (brought to the front) with "zeta 1": Zeta 1, 10..19 and 21
		r.newIntent(searchIntent("zeta 1"));
		c.newIntent(viewAll(results, R.id.txt_stores));
		waitFor(() -> lv.getAdapter().getCount() == 12);
		assertEquals("Zeta 1", rowText(lv, 0, R.id.txt_store_name));
	}

	@Test
	public void allSnapsKeepTheirFilterOverARestartAndANewTermStartsWithItsOwnFilters() throws Exception {
		seedProducts(31);
		// Opened directly with search type image, skipping the results screen.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchSnaps.class).putExtra("extra_search_term", "zephyr")
				.putExtra("extra_search_type", "image");
		ActivityController<SearchSnaps> c;
		// Held as in beforeTheAnswer, so the first frame comes before the first page.
		synchronized (api()) {
			c = Robolectric.buildActivity(SearchSnaps.class, i).setup();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		waitForGrid(c.get(), R.id.grid_search, 30);
		c.get().findViewById(R.id.txt_filters).performClick();
		tapFilter((ExpandableListView) c.get().findViewById(R.id.lst_filters), 1, 0); // Aurel
		c.get().findViewById(R.id.btn_apply).performClick();
		// Aurel is every third product from 0 to 30, i = 0, 3, … 30: eleven snaps.
		waitForGrid(c.get(), R.id.grid_search, 11);

		// the process ends; the screen is made again from its saved state, as parcelled
		Bundle saved = new Bundle();
		c.saveInstanceState(saved);
		// Writing the bundle to a Parcel and reading it back keeps only what survives parcelling,
		// as when the process ends and the screen is recreated.
		Parcel p = Parcel.obtain();
		saved.writeToParcel(p, 0);
		p.setDataPosition(0);
		saved = p.readBundle(SearchSnaps.class.getClassLoader());
		// A fresh controller is built from the parcelled state. Its filter list must come back
		// with Aurel still checked and 11 snaps.
		c = Robolectric.buildActivity(SearchSnaps.class, i).setup(saved);
		final SearchSnaps a = c.get();
		ExpandableListView filters = (ExpandableListView) a.findViewById(R.id.lst_filters);
		waitFor(() -> filters.getExpandableListAdapter() != null);
		waitForGrid(a, R.id.grid_search, 11);
		assertTrue(filterChecked(filters, 1, 0));

		// a new term: all its snaps, and its own filters with none chosen
		c.newIntent(new Intent(i).putExtra("extra_search_term", "corvo"));
		// The expected count is taken from the server's own Search answer for corvo, not worked
		// out here.
		int corvo = Integer.parseInt(api("Search", "keyword", "corvo", "type", "image").getJSONObject("data").getString("count"));
		waitForGrid(a, R.id.grid_search, corvo);
		// Child 0 of Brand is now Corvo, from the new term's own brand list, and it is not
		// checked.
		View brand = filters.getExpandableListAdapter().getChildView(1, 0, false, null, filters);
		assertEquals("Corvo", text(brand, R.id.txt_title));
		assertFalse(filterChecked(filters, 1, 0));
	}

	@Test
	public void searchScreensLeftWhileTheyRetryTakeNoLateAnswerAndStopAsking() throws Exception {
		// One counter serves all three screens and both phases for each.
		final AtomicInteger asked = new AtomicInteger();
		Class<?>[] screens = {SearchActivity.class, SearchSnaps.class, SearchStores.class};
		// SearchActivity gets a null type; the other two screens ask for images or stores.
		String[] types = {null, "image", "store"};
		for (int i = 0; i < screens.length; i++) {
			Intent search = searchIntent("shoe").setClass(RuntimeEnvironment.getApplication(), screens[i]).putExtra("extra_search_type", types[i]);
			// the server out of reach, then back while the screen, left, waits to ask again; it is
			// destroyed before the answer
			Runnable reachable = unreachable(asked, "Search");
			undo.add(reachable);
			// The first search goes to the dead port and fails.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), search).setup();
			waitForAnswers(); // failed; its retry waits a second
			// The screen is left, but not destroyed, while its retry waits.
			c.pause().stop();
			reachable.run();
			// Holding api() lets the retry be sent during this second of looper time while the
			// server cannot answer it. destroy comes before the lock is released, so the answer
			// arrives after the screen is gone.
			synchronized (api()) {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				c.destroy();
			}
			// Waiting for Volley to drain lets any late answer be delivered before the second
			// phase starts.
			waitForAnswers();

			// out of reach: no more asking once the screen is gone
			undo.add(unreachable(asked, "Search"));
			c = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), search).setup();
			waitForAnswers();
			c.pause().stop().destroy();
			// Connections so far. Two more seconds must add none, and the assertion message names
			// the screen if it fails.
			int gone = asked.get();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			waitForAnswers();
			assertEquals(screens[i].getSimpleName(), gone, asked.get());
		}
	}

	// ------------------------------------------------------------ helpers

	/** Gives the device a fix near Times Square, as a fresh last known location and as an update. */
	static Location located() {
		Context c = RuntimeEnvironment.getApplication();
		// Both location permissions are granted first, so the app's location requests are allowed
		// under Robolectric.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(40.7580);
		l.setLongitude(-73.9855);
		// The time is set to now, so the location is as recent as the test.
		l.setTime(System.currentTimeMillis());
		l.setAccuracy(20);
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		// Set for both network and GPS, so whichever provider is asked gives the same location.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		return l;
	}

	/** StoreDetailActivity with the extras ShopsFragment gives it; the location arrives at once. */
	static StoreDetailActivity openStore(String storeId, String collectionId, boolean info) {
		Location l = located();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
		i.putExtra("store_id", storeId);
		i.putExtra("store_collection_id", collectionId);
		if (info)
			i.putExtra("store_info", true);
		StoreDetailActivity a = Robolectric.buildActivity(StoreDetailActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the first frame
		// The location is delivered after the first frame, so the screen has already asked for
		// updates when it arrives.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		return a;
	}

	/**
	 * Builds an activity while the server stand-in holds its answers, so that the first frame (the
	 * grid measured) comes before the answer, as on a device.
	 */
	static <T extends Activity> T beforeTheAnswer(Class<T> c, Intent i) throws Exception {
		// The lock is held through setup and 20 ms of looper time. It is released on return,
		// letting the server answer.
		synchronized (api()) {
			T a = Robolectric.buildActivity(c, i).setup().get();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			return a;
		}
	}

	/** The search results for a term, and their "View all" link (txt_snaps or txt_stores) tapped. */
	static Intent viewAll(Intent search, int link) throws Exception {
		// Builds a results screen from the intent, then follows its link.
		return viewAll(Robolectric.buildActivity(SearchActivity.class, search).setup().get(), link);
	}

	static Intent viewAll(SearchActivity results, int link) throws Exception {
		final View viewAll = results.findViewById(link);
		// Waits until the link is visible, which needs the search to have been answered.
		waitFor(() -> viewAll.getVisibility() == View.VISIBLE);
		viewAll.performClick();
		// Returns the intent the link started, for building the next screen.
		return shadowOf(results).getNextStartedActivity();
	}

	static Intent searchIntent(String term) {
		return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("extra_search_term", term);
	}

	/** Home's action bar search item, the term typed in the popup and sent with the keyboard's search key. */
	static Intent searchFromActionBar(String term) {
		// Marks the intro as seen, so Home does not send the user on to the intro screen as
		// StartTest shows it otherwise does.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("spkey_intro_shown", true).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// clickMenuItem reports whether the item was found and handled, so a missing search item
		// fails here.
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_search));
		type(home, R.id.search_popup_edt, term);
		Intent next = shadowOf(home).getNextStartedActivity();
		// Home may start other screens as well, such as its invite popup, so started intents are
		// skipped until the search screen's appears.
		while (next != null && !SearchActivity.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(home).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(null, home.findViewById(R.id.search_bg)); // the popup has closed
		return next;
	}

	static void type(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		e.setText(text);
		// Sends the search action through the field's editor-action handling, as the keyboard's
		// search key would.
		e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	static String rowText(ListView list, int position, int id) {
		// Builds a new row with nothing to recycle, so it reflects only the adapter's data for
		// that position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static View header(ListView list) {
		// Row 0 built from the adapter, where the results list keeps its header.
		return list.getAdapter().getView(0, null, list);
	}

	static View shown(Activity a) {
		// The child of the screen's ViewAnimator that is showing now, such as its progress bar or
		// its main layout.
		return ((ViewAnimator) a.findViewById(R.id.van_animator)).getCurrentView();
	}

	static String message(AlertDialog d) {
		// An AlertDialog shows its message text in android.R.id.message.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static ListAdapter waitForGrid(final Activity a, final int id, final int count) throws Exception {
		final AbsListView v = (AbsListView) a.findViewById(id);
		// Waits for this exact count. The adapter is returned so a test can later wait on the same
		// object for further pages.
		waitFor(() -> v.getAdapter() != null && v.getAdapter().getCount() == count);
		return v.getAdapter();
	}

	static void scrollToEnd(Activity a, int id) {
		AbsListView v = (AbsListView) a.findViewById(id);
		// Selecting the last item moves the list to its end. One looper pass then runs the scroll
		// callbacks that follow.
		v.setSelection(v.getAdapter().getCount() - 1);
		ShadowLooper.idleMainLooper();
	}

	static String groupTitle(ExpandableListView l, int group) {
		return ((TextView) l.getExpandableListAdapter().getGroupView(group, false, null, l).findViewById(R.id.txt_section_title)).getText().toString();
	}

	/** A tap on a filter row, as the list reports it (the group is opened first). */
	static void tapFilter(ExpandableListView l, int group, int child) {
		// The group is expanded first, so the child has a row in the flat list to be clicked.
		l.expandGroup(group);
		int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		View row = l.getExpandableListAdapter().getChildView(group, child, false, null, l);
		// ExpandableListView turns an item click at a flat position into a child click, which
		// reaches the screen's child click listener.
		l.performItemClick(row, flat, 0);
	}

	static boolean filterChecked(ExpandableListView l, int group, int child) {
		// Reads from a freshly built row, so the result is the adapter's checked state for that
		// child.
		View row = l.getExpandableListAdapter().getChildView(group, child, false, null, l);
		return ((android.widget.CheckBox) row.findViewById(R.id.chk_filter)).isChecked();
	}

	/** POSTs a call to the server stand-in in a user's session and returns its answer. */
	static JSONObject call(String userId, String password, String name, String... kv) {
		// Checked exceptions are wrapped as RuntimeException, so call can be used inside undo
		// lambdas and waitFor conditions.
		try {
			return apiAs(userId, password, name, kv);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String storeIdOf(String name) throws Exception {
		// Searches the people map by name and returns null when no entry matches.
		for (JSONObject p : serverMap("people").values())
			if (name.equals(p.optString("name")))
				return p.getString("id");
		return null;
	}

	/** Product i: brand BRANDS[i % 3], Corvo makes clothes and the others shoes; price 5 + 10 i. */
	static final String[] BRANDS = {"Aurel", "Brisa", "Corvo"};

	/** Adds n products of Harbor Outlet (store 105) described "Zephyr" to the server until the test ends. */
	void seedProducts(int n) throws Exception {
		final Map<String, JSONObject> snaps = serverMap("snaps");
		// Each product's time is now + i, so a larger i means a newer product.
		long now = System.currentTimeMillis();
		for (int i = 0; i < n; i++) {
			final String id = String.valueOf(8000 + i);
			// For i = 5 this gives brand Corvo, type clothe and price 55.
			JSONObject snap = new JSONObject().put("id", id).put("user_id", "105").put("brand_name", BRANDS[i % 3])
					.put("imageType", i % 3 == 2 ? "clothe" : "shoe").put("price", String.valueOf(5 + i * 10)).put("currency", "USD")
					.put("description", "Zephyr " + i).put("store_name", "Harbor Outlet").put("has_image", true).put("time", now + i);
			synchronized (api()) {
				snaps.put(id, snap);
			}
			// One undo per product, each removing only its own id.
			undo.add(() -> remove(snaps, id));
		}
	}

	/** Adds n stores named "Zeta i" (ids 8100.., one location each, 8200..) to the server until the test ends. */
	void seedStores(int n) throws Exception {
		final Map<String, JSONObject> people = serverMap("people");
		for (int i = 0; i < n; i++) {
			final String id = String.valueOf(8100 + i);
			// For i = 2: store 8102, location 8202 at 2 Zeta Road, Newark. Every location has an
			// empty phone and the same coordinates.
			JSONObject l = new JSONObject().put("id", String.valueOf(8200 + i)).put("address", i + " Zeta Road").put("city", "Newark")
					.put("state", "NJ").put("lat", "40.7357").put("lon", "-74.1724").put("phone", "");
			JSONObject store = new JSONObject().put("id", id).put("name", "Zeta " + i).put("user_name", "Zeta " + i).put("is_store", "1")
					.put("description", "").put("locations", new JSONArray().put(l));
			synchronized (api()) {
				people.put(id, store);
			}
			undo.add(() -> remove(people, id));
		}
	}

	/**
	 * Sends the calls named to a port that takes each connection and closes it at once, as a server
	 * out of reach, and counts the connections; the Runnable sends them to the server again.
	 */
	static Runnable unreachable(final AtomicInteger connections, String... calls) throws Exception {
		// Port 0 lets the system choose a free port, bound to loopback with a backlog of 50.
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Each connection is accepted and closed at once, so the client sees its request fail. The
		// loop ends when closing the socket makes accept throw.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					socket.accept().close();
					connections.incrementAndGet();
				}
			} catch (IOException e) {
				// closed
			}
		});
		// As a daemon, the thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		final List<Runnable> back = new ArrayList<Runnable>();
		for (String call : calls) {
			// The value callAt returns here is kept and handed back to it when the redirect is
			// undone.
			final String url = HomeTabsTest.callAt(call, "http://127.0.0.1:" + socket.getLocalPort() + "/" + call);
			back.add(() -> {
				try {
					HomeTabsTest.callAt(call, url);
					// Closing the socket ends the accept loop, so no more connections are counted.
					socket.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		// Restores every named call, in the order they were given.
		return () -> back.forEach(Runnable::run);
	}

	/** Runs the looper until the app's Volley queue has no request left unanswered. */
	static void waitForAnswers() throws Exception {
		// Reflection reaches the queue held by the app's VolleySingleton and Volley's set of
		// requests not yet finished.
		Field q = VolleySingleton.class.getDeclaredField("mRequestQueue");
		q.setAccessible(true);
		Field f = RequestQueue.class.getDeclaredField("mCurrentRequests");
		f.setAccessible(true);
		final Set<?> current = (Set<?>) f.get(q.get(VolleySingleton.getInstance(RuntimeEnvironment.getApplication())));
		waitFor(() -> {
			// Locks the set itself, as Volley does when adding and finishing requests, so isEmpty
			// reads a consistent state.
			synchronized (current) {
				return current.isEmpty();
			}
		});
	}

	/** The server stand-in's state; it answers one call at a time, holding this object. */
	static Object api() throws Exception {
		// Reads the private api field of the running server inherited from JobTest.
		Field f = StubServer.class.getDeclaredField("api");
		f.setAccessible(true);
		return f.get(server);
	}

	@SuppressWarnings("unchecked")
	static Map<String, JSONObject> serverMap(String name) throws Exception {
		// Looks up a field of the api object by name, such as people or snaps, and returns the
		// live map, so changes to it reach the server.
		Field m = api().getClass().getDeclaredField(name);
		m.setAccessible(true);
		return (Map<String, JSONObject>) m.get(api());
	}

	static void remove(Map<String, JSONObject> map, String id) {
		try {
			// Removal holds the same lock as every other change to the server's maps.
			synchronized (api()) {
				map.remove(id);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
