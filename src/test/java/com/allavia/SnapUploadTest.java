/*
 * Tests for the path of a new snap, in the order a user takes it. A photo is chosen from Home,
 * SnapUploadActivity starts SnapCropActivity for a result, and the cropped picture is uploaded.
 * After that, SnapDetailsActivity collects brand, store, price and type, using BrandsActivity and
 * StoresActivity as pickers. Touch gestures are built by hand as MotionEvents. Photos are
 * generated with known coloured quarters, so colours() can tell from a few points which part of
 * the photo was stored and which way it was turned. Two replacements for platform services decide
 * the answers the screens get: MediaStoreRows for the media store and Geocoding for Geocoder.
 * Every test starts logged in as user 1.
 */
package com.allavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.allavia.auth.AllaviaSession;
import com.allavia.objects.BrandItem;
import com.allavia.rest.Endpoints;
import com.allavia.rest.objects.FoursquareStore;
import com.allavia.rest.objects.Image;
import com.allavia.ui.BrandsActivity;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.SnapCropActivity;
import com.allavia.ui.SnapDetailsActivity;
import com.allavia.ui.SnapUploadActivity;
import com.allavia.ui.StoresActivity;
import com.allavia.ui.UserProfileActivity;
import com.allavia.util.DatabaseHandler;
import com.allavia.util.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Uploading a snap: photo, crop and upload, details, and the brand and store pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapUploadTest extends JobTest {

	/**
	 * The application context, shared by the helpers that write files and preferences.
	 */
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void logInAnna() {
		// Runs before each test, so every screen here starts with a session for user 1.
		logIn("1", "anna123");
		// HomeActivity reads spkey_intro_shown, so it is set to true before any Home screen is
		// built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("spkey_intro_shown", true).commit();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void cameraOrGalleryResultOpensTheUploader() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// camera: backing out of it opens nothing; a photo opens the uploader
		IntentForResult camera = choosePhoto(home, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		// A cancelled camera result starts nothing. SnapUploadTest.next returns null when no
		// started activity is of the class asked for.
		assertNull(next(home, SnapUploadActivity.class));
		camera = choosePhoto(home, 0);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes its photo into the app's temp file, and the uploader later reads it
		// from there.
		assertEquals(Util.FileHelper.getTempFile(app), new File(output.getPath()));
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent upload = next(home, SnapUploadActivity.class);
		assertEquals(23054, upload.getIntExtra("requestCode", 0));
		// A camera result passes no "imageUri", because the picture is already in the temp file. A
		// gallery result passes the picked uri instead.
		assertFalse(upload.hasExtra("imageUri"));
		// gallery: the picked image's uri goes along
		IntentForResult gallery = choosePhoto(home, 1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		upload = next(home, SnapUploadActivity.class);
		assertEquals(23055, upload.getIntExtra("requestCode", 0));
		assertEquals("content://media/external/images/media/7", upload.getStringExtra("imageUri"));
	}

	@Test
	public void photosAreCroppedScaledRotatedAndUploaded() throws Exception {
		// A photo picked in the gallery, zoomed in as far as it goes and dragged to its top-left
		// corner: the largest zoom still leaves a 1000 px crop, from the red quarter (1200 x 900)
		// into the blue one below. The gallery hands back the media store's uri of the file.
		File picture = new File(app.getCacheDir(), "gallery.jpg");
		// 2400 x 1800 px makes each coloured quarter 1200 x 900 px, the red one at the top left.
		writePhoto(picture, 2400, 1800, 0, null);
		SettingsTest.Gallery.path = picture.getPath();
		// The Gallery provider registered under the "media" authority resolves the media store uri
		// below to the file just written.
		Robolectric.setupContentProvider(SettingsTest.Gallery.class, "media");
		Intent details = uploadThroughCrop(new Intent(app, SnapUploadActivity.class).putExtra("requestCode", 23055)
				.putExtra("imageUri", "content://media/external/images/media/7"), v -> {
					pinch(v, 180, 320);
					pinch(v, 180, 320);
					// The drag from (20,20) to (300,300) moves the picture towards the bottom
					// right. The crop window therefore ends up at the picture's top-left corner.
					drag(v, 20, 20, 300, 300);
				});
		BufferedImage stored = storedPicture(details.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_ID));
		assertEquals(1000, stored.getWidth());
		assertEquals(1000, stored.getHeight());
		// The six points are (50,50), (850,850), (950,50), (950,850), (50,950) and (950,950). The
		// crop's 1000 px run past the red quarter's 900 px height, so the bottom row of samples (y
		// 950) is blue, and the rest is red.
		assertEquals("RRRRBB", colours(stored, 50, 50, 850, 850, 950, 50, 950, 850, 50, 950, 950, 950));

		// A camera photo taken upright (EXIF: turn 90° clockwise) with a GPS position: the centre
		// square of the upright picture, scaled down from 1200 px and turned.
		writePhoto(Util.FileHelper.getTempFile(app), 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90, new double[] {40.7386, -73.9899});
		Intent camera = new Intent(app, SnapUploadActivity.class).putExtra("requestCode", 23054);
		// backing out of the crop closes the uploader and sends nothing
		SnapUploadActivity cancelled = Robolectric.buildActivity(SnapUploadActivity.class, camera).setup().get();
		// Cancelling the crop closes the uploader before anything is sent.
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		assertNull(next(cancelled, SnapDetailsActivity.class));
		// a photo that can't be read: the cropper gives up as backing out does
		SnapCropActivity unreadable = Robolectric.buildActivity(SnapCropActivity.class, new Intent(app, SnapCropActivity.class)
				.putExtra("imagePath", new File(app.getCacheDir(), "none.jpg").getPath())).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(unreadable.isFinishing());
		// A cropper that cannot load finishes with RESULT_CANCELED, the same result as backing
		// out, so the uploader takes the same path for both.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
		// An empty gesture keeps the cropper's starting view, which here is the centre square.
		details = uploadThroughCrop(camera, v -> {
		});
		stored = storedPicture(details.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_ID));
		assertEquals(1000, stored.getWidth());
		// After the turn, blue is at the top left, red at the top right, yellow at the bottom left
		// and green at the bottom right, read from the samples at 250 and 750.
		assertEquals("BRYG", colours(stored, 250, 250, 750, 250, 250, 750, 750, 750));
		// the quarters meet in the middle
		assertEquals("BYBR", colours(stored, 250, 480, 250, 520, 480, 250, 520, 250));
		// The position read from the EXIF tags passes through to the details screen within 1e-4.
		// The rounding to hundredths of a second in writePhoto keeps it well inside that.
		assertEquals(40.7386, Double.parseDouble(details.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_LATITUDE)), 1e-4);
		assertEquals(-73.9899, Double.parseDouble(details.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_LONGITUDE)), 1e-4);
	}

	@Test
	public void aPhotoWithoutAPositionTakesThePhonesLastKnownOne() throws Exception {
		// These permissions and the network provider's last-known position are the fallback for a
		// photo with no position of its own.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.7411);
		here.setLongitude(-73.9897);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		// the media store holds a photo taken in Paris, and a gallery photo without a position
		File picture = new File(app.getCacheDir(), "gallery.jpg");
		writePhoto(picture, 1200, 1200, 0, null);
		// Row 1 is a photo with a position; row 2 is the gallery photo with null latitude and
		// longitude. The columns are _data, orientation, latitude and longitude, as MediaStoreRows
		// maps them.
		MediaStoreRows.rows = Arrays.asList(new Object[] {"/sdcard/DCIM/paris.jpg", 90, 48.8584, 2.2945}, new Object[] {picture.getPath(), 0, null, null});
		Robolectric.setupContentProvider(MediaStoreRows.class, "media");

		// a camera photo without GPS tags: it is in no row of the store
		writePhoto(Util.FileHelper.getTempFile(app), 1200, 1200, 0, null);
		// The camera photo is looked up in the store by its path. No row has the temp file's path,
		// so it has no position and gets the phone's last-known one (latitude 40.7411).
		Intent details = uploadThroughCrop(new Intent(app, SnapUploadActivity.class).putExtra("requestCode", 23054), v -> {
		});
		assertEquals("40.7411", details.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_LATITUDE));
		// The uri ending in 2 selects row 2 (rows are numbered from 1). Its null position also
		// falls back to the phone's last-known position.
		details = uploadThroughCrop(new Intent(app, SnapUploadActivity.class).putExtra("requestCode", 23055)
				.putExtra("imageUri", "content://media/external/images/media/2"), v -> {
				});
		assertEquals("40.7411", details.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_LATITUDE));
		assertEquals("-73.9897", details.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_LONGITUDE));

		// a photo the media store has no row for: a message, and the store's answer is closed
		SnapUploadActivity unknown = Robolectric.buildActivity(SnapUploadActivity.class, new Intent(app, SnapUploadActivity.class)
				.putExtra("requestCode", 23055).putExtra("imageUri", "content://media/external/images/media/9")).setup().get();
		// The empty answer shows the generic problem message.
		assertEquals(unknown.getString(R.string.generic_problem), ShadowToast.getTextOfLatestToast());
		// MediaStoreRows keeps the last cursor it returned, so the test can check that the screen
		// closed it even on this path.
		assertTrue(MediaStoreRows.last.isClosed());
	}

	@Test
	public void detailsWarnOnceThenAreSavedAndTheProfileOpens() throws Exception {
		// The snap already has its picture on the server but no details yet, so brand_name starts
		// empty.
		String id = preparedSnap();
		SnapDetailsActivity details = Robolectric.buildActivity(SnapDetailsActivity.class, new Intent(app, SnapDetailsActivity.class)
				.putExtra("extra_snap_id", id).putExtra("extra_snap_longitude", "40.7386").putExtra("extra_snap_latitude", "-73.9899")).setup().get();
		// no brand or store yet: a warning, nothing sent
		details.findViewById(R.id.btn_add_details).performClick();
		// A missing brand and store only warn. The check on the next line, against the server,
		// confirms nothing was saved.
		assertEquals("Please choose a brand and a store.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(snapDetails(id).optString("brand_name").isEmpty());

		tap(details.findViewById(R.id.edt_brand));
		IntentForResult brands = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(BrandsActivity.class.getName(), brands.intent.getComponent().getClassName());
		// The brand picker's result carries the chosen brand in "name".
		shadowOf(details).receiveResult(brands.intent, Activity.RESULT_OK, new Intent().putExtra("name", "Corvo"));
		tap(details.findViewById(R.id.edt_store));
		IntentForResult stores = shadowOf(details).getNextStartedActivityForResult();
		// The store picker is given the snap's position, so it can list the stores near it.
		assertEquals("40.7386", stores.intent.getStringExtra(StoresActivity.EXTRA_SNAP_LATITUDE));
		assertEquals("-73.9899", stores.intent.getStringExtra(StoresActivity.EXTRA_SNAP_LONGITUDE));
		// The store comes back as a FoursquareStore parcel. Once a store is set, the screen shows
		// its clear button.
		shadowOf(details).receiveResult(stores.intent, Activity.RESULT_OK, new Intent().putExtra("store", new FoursquareStore(new JSONObject(
				"{name:'Sole Street',lat:'40.7386',lng:'-73.9899',address:'880 Broadway',city:'New York',state:'NY',country:'US'}"))));
		assertEquals("Corvo", ((TextView) details.findViewById(R.id.edt_brand)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_clear_store).getVisibility());
		((Spinner) details.findViewById(R.id.spn_currency)).setSelection(1);
		((TextView) details.findViewById(R.id.edt_price)).setText("240");
		((TextView) details.findViewById(R.id.edt_description)).setText("Suede loafer");
		// Item types are child views found by tag. On the server, tag "50" is saved as imageType
		// "shoe", and spinner position 1 as currency "EUR", as the final assertion shows.
		details.findViewById(R.id.item_type).findViewWithTag("50").performClick();
		details.findViewById(R.id.btn_add_details).performClick();

		waitFor(details::isFinishing);
		// After saving a new snap, the screen finishes and opens the user's own profile with
		// extra_selected_tab 2.
		Intent profile = next(details, UserProfileActivity.class);
		assertEquals("1", profile.getStringExtra("user_id"));
		assertEquals(2, profile.getIntExtra("extra_selected_tab", 0));
		JSONObject snap = snapDetails(id);
		assertEquals("Corvo|Sole Street|880 Broadway|240|EUR|shoe|Suede loafer", snap.getString("brand_name") + "|" + snap.getString("store_name") + "|"
				+ snap.getString("store_address") + "|" + snap.getString("price") + "|" + snap.getString("currency") + "|"
				+ snap.getString("imageType") + "|" + snap.getString("description"));
	}

	@Test
	public void brandsAreLoadedFilteredAndPickedOrTyped() throws Exception {
		BrandsActivity brands = Robolectric.buildActivity(BrandsActivity.class, new Intent(app, BrandsActivity.class)).setup().get();
		ListView list = (ListView) brands.findViewById(R.id.brands);
		waitFor(() -> list.getAdapter() != null);
		// The brand list is loaded from the server and shown in name order, one row per brand with
		// no header.
		assertEquals("[Aurel, Brisa, Corvo, Delmar, Estelle, Fenwick, Galen, Hollis, Ivo]", rows(list).toString());
		((TextView) brands.findViewById(R.id.edt_brand)).setText("EL");
		// The filter matches "EL" anywhere in the name, ignoring case: aurEL, dELmar and EstELle.
		waitFor(() -> rows(list).size() == 3);
		assertEquals("[Aurel, Delmar, Estelle]", rows(list).toString());
		// Position 1 of the filtered list is Delmar. The name is returned in the "name" extra.
		list.performItemClick(null, 1, 0);
		assertEquals("Delmar", shadowOf(brands).getResultIntent().getStringExtra("name"));

		// again, from the cache: a brand that is not listed is taken as typed
		brands = Robolectric.buildActivity(BrandsActivity.class, new Intent(app, BrandsActivity.class)).setup().get();
		ListView cached = (ListView) brands.findViewById(R.id.brands);
		// The second screen lists all nine brands at once, with no wait. The list comes from the
		// local cache the first load filled.
		assertEquals(9, rows(cached).size());
		((TextView) brands.findViewById(R.id.edt_brand)).setText("Zandra");
		waitFor(() -> rows(cached).size() == 1);
		// A name matching no brand leaves one row that offers to add it. Picking that row returns
		// the typed text as the brand.
		assertEquals("Add \"Zandra\" as a new brand", rows(cached).get(0));
		cached.performItemClick(null, 0, 0);
		assertEquals("Zandra", shadowOf(brands).getResultIntent().getStringExtra("name"));
		assertEquals(Activity.RESULT_OK, shadowOf(brands).getResultCode());
	}

	@Test
	public void storesNearTheSnapArePickedAndRemembered() throws Exception {
		StoresActivity stores = openStores("40.7386", "-73.9899");
		ListView list = (ListView) stores.findViewById(R.id.stores);
		waitFor(() -> list.getAdapter() != null);
		// Row 0 is a section header, so store rows start at 1. A store name can appear twice, as
		// two different places.
		assertEquals("[Stores, Sole Street, Bag Bureau, Thread & Needle, Glimmer Jewels, Thread & Needle, Sole Street]", rows(list).toString());
		((TabHost) stores.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Tab 1 shows the same stores in name order, again under one header.
		assertEquals("[Stores, Bag Bureau, Glimmer Jewels, Sole Street, Sole Street, Thread & Needle, Thread & Needle]", rows(list).toString());
		// Position 2 counts the header, so it picks Glimmer Jewels. Its name, address and
		// coordinates all come back in the "store" parcel.
		list.performItemClick(null, 2, 0);
		FoursquareStore picked = shadowOf(stores).getResultIntent().getParcelableExtra("store");
		assertEquals("Glimmer Jewels|700 Madison Ave|40.7660|-73.9690", picked.getStoreName() + "|" + picked.getStoreAddress() + "|"
				+ picked.getStoreLat() + "|" + picked.getStoreLong());

		// the next time the store picked last is on top
		stores = openStores("40.7386", "-73.9899");
		ListView again = (ListView) stores.findViewById(R.id.stores);
		waitFor(() -> again.getAdapter() != null);
		// The store picked last is now shown under a "Recent stores" header above the full list,
		// so Sole Street has moved to position 3.
		assertEquals(Arrays.asList("Recent stores", "Glimmer Jewels", "Stores", "Sole Street"), rows(again).subList(0, 4));
		again.performItemClick(null, 3, 0);
		assertEquals("880 Broadway", ((FoursquareStore) shadowOf(stores).getResultIntent().getParcelableExtra("store")).getStoreAddress());
		stores = openStores("40.7386", "-73.9899");
		ListView third = (ListView) stores.findViewById(R.id.stores);
		waitFor(() -> third.getAdapter() != null);
		// Picking Sole Street puts it first among the recent stores, ahead of the earlier pick, so
		// the most recent comes first.
		assertEquals(Arrays.asList("Recent stores", "Sole Street", "Glimmer Jewels", "Stores"), rows(third).subList(0, 4));
	}

	// ------------------------------------------------------------------ rules and branches

	@Test
	public void editingASnapSavesTheChangesAndReturnsOk() throws Exception {
		// The screen is given the snap as an Image built from the server's own answer, just as the
		// detail screen's edit does.
		Image image = new Image(post("ImageDetails", "image_id", "5012").getJSONObject("data"));
		Intent edit = new Intent(app, SnapDetailsActivity.class).putExtra("extra_snap_image_json", image);
		SnapDetailsActivity details = Robolectric.buildActivity(SnapDetailsActivity.class, edit).setup().get();
		assertEquals("Corvo", ((TextView) details.findViewById(R.id.edt_brand)).getText().toString());
		assertEquals("Sole Street", ((TextView) details.findViewById(R.id.edt_store)).getText().toString());
		// The fields start from the snap: brand, store and the selected type tag "50".
		assertTrue(details.findViewById(R.id.item_type).findViewWithTag("50").isSelected());
		((TextView) details.findViewById(R.id.edt_price)).setText("180");
		details.findViewById(R.id.item_type).findViewWithTag("54").performClick();
		details.findViewById(R.id.btn_add_details).performClick();
		waitFor(details::isFinishing);
		// When editing, the screen returns RESULT_OK to its caller instead of opening the profile.
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		JSONObject snap = snapDetails("5012");
		// The price and type changed; the currency "$" and the store stay as they were. Tag "54"
		// is saved as imageType "other".
		assertEquals("180|$|other|Sole Street", snap.getString("price") + "|" + snap.getString("currency") + "|" + snap.getString("imageType")
				+ "|" + snap.getString("store_name"));
	}

	@Test
	public void anOldBrandCacheTakesTheAddsEditsAndDeletesSinceItsDate() throws Exception {
		List<BrandItem> cache = new ArrayList<BrandItem>();
		// The cache has id 6 spelled "Fenwik", and an id 10 "Jessa" that the server does not list.
		// It has no id 9 "Ivo", which the server does list. A sync must therefore fix, drop and
		// add rows.
		for (String b : "1 Aurel,2 Brisa,3 Corvo,4 Delmar,5 Estelle,6 Fenwik,7 Galen,8 Hollis,10 Jessa".split(","))
			cache.add(new BrandItem(Integer.parseInt(b.split(" ")[0]), b.split(" ")[1]));
		new DatabaseHandler(app).addBrandsList(cache);
		// synced three days ago: shown as cached
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// A sync date three days back is recent enough for the cache to be shown as it is: Jessa
		// is still listed.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("spkey_db_up_date", day.format(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))).commit();
		BrandsActivity brands = Robolectric.buildActivity(BrandsActivity.class, new Intent(app, BrandsActivity.class)).setup().get();
		assertTrue(rows((ListView) brands.findViewById(R.id.brands)).contains("Jessa"));
		// older: synced since then, and while the server is out of reach the cache is shown
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("spkey_db_up_date", "2014-01-15").commit();
		// The Runnable returned makes GetBrands reachable again. It runs in finally so that later
		// tests are answered even if an assertion here fails.
		Runnable reachable = StoresSearchTest.unreachable(new AtomicInteger(), "GetBrands");
		try {
			brands = Robolectric.buildActivity(BrandsActivity.class, new Intent(app, BrandsActivity.class)).setup().get();
			ListView offline = (ListView) brands.findViewById(R.id.brands);
			waitFor(() -> offline.getAdapter() != null);
			assertTrue(rows(offline).contains("Jessa"));
			assertFalse(brands.isFinishing());
			// A failed sync leaves the cache on screen, keeps the screen open and does not move
			// the stored sync date.
			assertEquals("2014-01-15", AllaviaSession.getDbUpdateDate(app));
		} finally {
			reachable.run();
		}
		brands = Robolectric.buildActivity(BrandsActivity.class, new Intent(app, BrandsActivity.class)).setup().get();
		ListView list = (ListView) brands.findViewById(R.id.brands);
		waitFor(() -> list.getAdapter() != null);
		// Once reachable, the sync applies the edit (Fenwick), the add (Ivo) and the delete
		// (Jessa). It stores today's date in the same yyyy-MM-dd format.
		assertEquals("[Aurel, Brisa, Corvo, Delmar, Estelle, Fenwick, Galen, Hollis, Ivo]", rows(list).toString());
		assertEquals(day.format(System.currentTimeMillis()), AllaviaSession.getDbUpdateDate(app));
	}

	@Test
	public void aStorePickedBeforeTheScreenIsRebuiltIsSaved() throws Exception {
		String id = preparedSnap();
		Intent i = new Intent(app, SnapDetailsActivity.class).putExtra("extra_snap_id", id);
		ActivityController<SnapDetailsActivity> c = Robolectric.buildActivity(SnapDetailsActivity.class, i).setup();
		tap(c.get().findViewById(R.id.edt_store));
		// The store is picked before the rebuild, so it must come back from the saved instance
		// state, not from the intent.
		shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("store",
				new FoursquareStore(new JSONObject("{name:'Sole Street',lat:'40.7386',lng:'-73.9899',address:'880 Broadway'}"))));
		SnapDetailsActivity details = PeopleTest.restored(c, SnapDetailsActivity.class, i);
		assertEquals("Sole Street", ((TextView) details.findViewById(R.id.edt_store)).getText().toString());
		// the first tap warns of the missing brand, the second saves
		details.findViewById(R.id.btn_add_details).performClick();
		details.findViewById(R.id.btn_add_details).performClick();
		waitFor(details::isFinishing);
		assertEquals("Sole Street", snapDetails(id).getString("store_name"));
	}

	@Test
	@Config(shadows = Geocoding.class)
	public void aNewStoreIsTheMapCentreWithTheAddressFoundThere() throws Exception {
		// An empty geocoder answer leaves the new store with an empty address and only the map's
		// centre.
		Geocoding.found = new ArrayList<Address>();
		FoursquareStore store = newStoreAt("Corner Shop", 40.7527, -73.9772);
		// Name, then an empty address, then the coordinates the map was moved to.
		assertEquals("Corner Shop||40.7527|-73.9772", store.getStoreName() + "|" + store.getStoreAddress() + "|" + store.getStoreLat() + "|"
				+ store.getStoreLong());
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "89 E 42nd St"); // its one line
		address.setLocality("New York");
		address.setAdminArea("NY");
		address.setCountryName("United States");
		// The geocoder shadow returns this list for any position asked. The address fields are
		// filled from it.
		Geocoding.found = Arrays.asList(address);
		store = newStoreAt("Kiosk", 40.7527, -73.9772);
		assertEquals("Kiosk|89 E 42nd St|New York|NY|United States", store.getStoreName() + "|" + store.getStoreAddress() + "|"
				+ store.getStoreCity() + "|" + store.getStoreState() + "|" + store.getStoreCountry());
	}

	@Test
	public void aSnapWithoutLocationSearchesTheAreaPickedOnTheMap() throws Exception {
		StoresActivity stores = openStores(null, null);
		// A snap with no position asks first. The negative answer closes the picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(stores.isFinishing());

		stores = openStores("0.0", "0.0");
		// 0.0 and 0.0 are passed as strings. The positive answer leads to the map with its "Search
		// here" button, which the next assertion checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Search here", ((TextView) stores.findViewById(R.id.btn_search)).getText().toString());
		// The search covers the area under the map's camera after this move, not the snap's
		// position.
		map(stores).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.7841, -122.4075), 14));
		stores.findViewById(R.id.btn_search).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = (ListView) stores.findViewById(R.id.stores);
		waitFor(() -> list.getAdapter() != null);
		// Only the store near the area picked on the map is listed, under the one header.
		assertEquals("[Stores, Harbor Outlet]", rows(list).toString());
	}

	@Test
	public void theNameTabStaysInNameOrderWhileFilteringAndAfterASearch() throws Exception {
		StoresActivity stores = openStores("40.7386", "-73.9899");
		ListView list = (ListView) stores.findViewById(R.id.stores);
		waitFor(() -> list.getAdapter() != null);
		((TabHost) stores.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		TextView search = (TextView) stores.findViewById(R.id.edt_StoreSearch);
		// On tab 1 the filter keeps name order: "ee" matches Sole Street and Thread & Needle, each
		// twice.
		search.setText("ee");
		waitFor(() -> rows(list).size() == 5);
		assertEquals("[Stores, Sole Street, Sole Street, Thread & Needle, Thread & Needle]", rows(list).toString());
		// the server's answer to a search by text (here a city)
		search.setText("New York");
		stores.findViewById(R.id.btn_searchStore).performClick();
		// Filtering locally on "New York" matches no store name, so the list briefly holds the
		// offer rows. The wait is until row 1 is a store again, which shows the server's answer
		// has arrived.
		waitFor(() -> rows(list).size() == 5 && !rows(list).get(1).startsWith("Add"));
		// The server's search result also keeps name order on this tab, with each store listed
		// once.
		assertEquals("[Stores, Bag Bureau, Glimmer Jewels, Sole Street, Thread & Needle]", rows(list).toString());
	}

	// ------------------------------------------------------------------ helpers

	/** A photo: quarters red, green / blue, yellow, with an EXIF orientation and GPS position if given. */
	static void writePhoto(File f, int w, int h, int orientation, double[] latLon) throws Exception {
		// Each quarter is drawn as a rectangle. Index i gives column i % 2 and row i / 2, so i = 0
		// is top left and i = 3 is bottom right.
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint();
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int i = 0; i < 4; i++) {
			p.setColor(colours[i]);
			c.drawRect((i % 2) * w / 2, (i / 2) * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2, p);
		}
		FileOutputStream out = new FileOutputStream(f);
		// JPEG at quality 95 keeps each quarter's colour well within the thresholds colours()
		// uses.
		bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		ExifInterface exif = new ExifInterface(f.getPath());
		// Orientation 0 is written as ORIENTATION_NORMAL, so every photo carries an orientation
		// tag.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation == 0 ? ExifInterface.ORIENTATION_NORMAL : orientation));
		for (int i = 0; latLon != null && i < 2; i++) {
			double d = Math.abs(latLon[i]);
			// Degrees, minutes and hundredths of seconds as EXIF rationals. For 40.7386: 40/1,
			// then (int)(40.7386 × 60 % 60) = 44/1, then round(40.7386 × 360000 % 6000) =
			// 1896/100, which is 18.96 s.
			exif.setAttribute(i == 0 ? "GPSLatitude" : "GPSLongitude", (int) d + "/1," + (int) (d * 60 % 60) + "/1," + Math.round(d * 360000 % 6000) + "/100");
			// Only the absolute value is written, so the sign goes into the ref tag: S or W for
			// negative values, N or E otherwise.
			exif.setAttribute(i == 0 ? "GPSLatitudeRef" : "GPSLongitudeRef", i == 0 ? (latLon[i] < 0 ? "S" : "N") : (latLon[i] < 0 ? "W" : "E"));
		}
		// Nothing is written to the file until saveAttributes().
		exif.saveAttributes();
	}

	/** Taps the camera menu item and picks camera (0) or gallery (1); returns the request started. */
	static IntentForResult choosePhoto(Activity host, int which) {
		shadowOf(host).clickMenuItem(R.id.menu_camera);
		// The chooser is an AlertDialog shown through the looper, so it only exists after this
		// idle.
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return shadowOf(host).getNextStartedActivityForResult();
	}

	/** Runs the uploader as started, crops with the gesture given and returns the details screen's intent. */
	static Intent uploadThroughCrop(Intent start, Consumer<View> gesture) throws Exception {
		SnapUploadActivity upload = Robolectric.buildActivity(SnapUploadActivity.class, start).setup().get();
		IntentForResult crop = shadowOf(upload).getNextStartedActivityForResult();
		// The uploader starts the cropper with request code 23053.
		assertEquals(23053, crop.requestCode);
		SnapCropActivity cropper = Robolectric.buildActivity(SnapCropActivity.class, crop.intent).setup().get();
		// The cropper loads its picture through the looper. The gesture is only applied once the
		// picture is there.
		ShadowLooper.idleMainLooper();
		gesture.accept(cropper.findViewById(R.id.img_crop));
		cropper.findViewById(R.id.upload_button).performClick();
		// The cropper's own result code and intent are fed back to the uploader, as the system
		// would do on return.
		shadowOf(upload).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The uploader finishes only after the upload, then starts the details screen.
		waitFor(upload::isFinishing);
		return next(upload, SnapDetailsActivity.class);
	}

	static MotionEvent touch(int action, float... xy) {
		// xy holds x,y pairs, one pair for each finger, and the pointer ids are the fingers'
		// indexes.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Both the down time and the event time are now. The event is marked as coming from a
		// touchscreen, so the views handle it as a real touch.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Two fingers on a horizontal line through the centre, spread from one distance to another. */
	static void pinch(View v, float from, float to) {
		// c is half the view's width and is used for both x and y.
		float c = v.getWidth() / 2f;
		// The second finger's index (1) goes into the pointer-index bits of the action.
		// POINTER_DOWN and POINTER_UP then apply to that finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c - from / 2, c));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, c - from / 2, c, c + from / 2, c));
		for (int i = 1; i <= 20; i++) {
			// The fingers' distance moves in 20 even steps. From 180 to 320 it grows by 7 px each
			// step.
			float s = from + (to - from) * i / 20;
			v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c - s / 2, c, c + s / 2, c));
		}
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, c - to / 2, c, c + to / 2, c));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c - to / 2, c));
	}

	static void drag(View v, float x0, float y0, float x1, float y1) {
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x0, y0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x1, y1));
	}

	static void tap(View v) {
		// A down and an up at (5,5) with no move between them counts as a tap. These fields react
		// to that, as the tests use tap() rather than performClick().
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
	}

	/** Letters R, G, B, Y (or ?) for the colours of the stored picture at the points given. */
	static String colours(BufferedImage img, int... xy) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < xy.length; i += 2) {
			// The red, green and blue parts are taken out of the packed ARGB int.
			int rgb = img.getRGB(xy[i], xy[i + 1]), r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
			// The yellow test comes first, because yellow also has a high red value. A colour that
			// matches none of the patterns, such as a blurred border, gives '?'.
			s.append(r > 150 && g > 150 && b < 100 ? 'Y' : r > 150 && g < 100 && b < 100 ? 'R' : g > 150 && r < 100 && b < 100 ? 'G'
					: b > 150 && r < 100 && g < 100 ? 'B' : '?');
		}
		return s.toString();
	}

	/** The picture the server stored for a snap, once it is there. */
	static BufferedImage storedPicture(String snapId) throws Exception {
		final BufferedImage[] img = new BufferedImage[1];
		waitFor(() -> {
			try {
				// A picture that is not there yet fails to read or reads as null. Either way the
				// poll goes on until the server serves the stored picture.
				img[0] = ImageIO.read(new URL(server.baseUrl() + "images/snap" + snapId + ".jpg"));
			} catch (Exception e) {
				img[0] = null;
			}
			return img[0] != null;
		});
		return img[0];
	}

	/** A call to the server stand-in in Anna's session. */
	static JSONObject post(String call, String... kv) throws Exception {
		// Every call goes out as user 1 with the same login the tests use.
		return apiAs("1", "anna123", call, kv);
	}

	static JSONObject snapDetails(String id) throws Exception {
		return post("ImageDetails", "image_id", id).getJSONObject("data");
	}

	/** A snap of Anna's that has its picture and no details yet, as the uploader leaves it. */
	static String preparedSnap() throws Exception {
		// UploadImagePrepare creates the snap on the server and gives back its image_id.
		String id = post("UploadImagePrepare", "user_latitude", "40.7386", "user_longitude", "-73.9899").getString("image_id");
		// A one-element array works as a flag the callback can set, since a lambda can only
		// capture final locals.
		final boolean[] done = {false};
		// The callback is only called when the upload has finished, so waiting on the flag makes
		// sure the picture is stored before the snap is used.
		Endpoints.uploadUserSnap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), id, r -> done[0] = true, null);
		waitFor(() -> done[0]);
		return id;
	}

	static StoresActivity openStores(String lat, String lon) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StoresActivity.class);
		// With no latitude, neither position extra is set. That is the snap without a location
		// that aSnapWithoutLocationSearchesTheAreaPickedOnTheMap tests.
		if (lat != null)
			i.putExtra(StoresActivity.EXTRA_SNAP_LATITUDE, lat).putExtra(StoresActivity.EXTRA_SNAP_LONGITUDE, lon);
		return Robolectric.buildActivity(StoresActivity.class, i).setup().get();
	}

	/** Types a name no store has, takes the offer to add it and saves the place the map is moved to. */
	static FoursquareStore newStoreAt(String name, double lat, double lon) throws Exception {
		StoresActivity stores = openStores("40.7386", "-73.9899");
		ListView list = (ListView) stores.findViewById(R.id.stores);
		waitFor(() -> list.getAdapter() != null);
		((TextView) stores.findViewById(R.id.edt_StoreSearch)).setText(name);
		// A name no store matches leaves exactly two offer rows: one to add it and one to search
		// elsewhere.
		waitFor(() -> rows(list).size() == 2);
		assertEquals("[Add \"" + name + "\" as a new store, Search \"" + name + "\" somewhere else]", rows(list).toString());
		list.performItemClick(null, 0, 0);
		// The negative answer to the dialog shown after choosing to add leads to the map (mapFrame
		// visible), where the place is chosen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, stores.findViewById(R.id.mapFrame).getVisibility());
		map(stores).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));
		stores.findViewById(R.id.btn_search).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Pressing the search button with a new store under way saves the map's centre as the
		// store and closes the picker.
		assertTrue(stores.isFinishing());
		return shadowOf(stores).getResultIntent().getParcelableExtra("store");
	}

	/**
	 * The phone's media store: rows of a photo's path, orientation, latitude and longitude (null
	 * where the photo has no position). A row is asked for by its number in the uri or by its path;
	 * the store's own uri gives every row.
	 */
	public static class MediaStoreRows extends QueryOnlyProvider {
		/**
		 * Rows are set by the test before the provider is registered, and stay in place across
		 * queries.
		 */
		static List<Object[]> rows;
		/**
		 * The last cursor handed out, so a test can check that the caller closed it.
		 */
		static Cursor last;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < rows.size(); i++) {
				Object[] row = rows.get(i);
				String id = uri.getLastPathSegment();
				// With no selection, the uri's last segment picks the rows: "media" gives every
				// row, a number n gives row n counted from 1. With a selection, the row whose path
				// equals args[0] is chosen.
				if (selection == null ? id.equals("media") || id.equals(String.valueOf(i + 1)) : row[0].equals(args[0])) {
					Object[] values = new Object[projection.length];
					for (int k = 0; k < projection.length; k++)
						values[k] = row[Math.max(0, Arrays.asList("_data", "orientation", "latitude", "longitude").indexOf(projection[k]))];
					c.addRow(values);
				}
			}
			return last = c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}
	}

	/** The platform's geocoding service: it finds the addresses given, wherever it is asked. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// This answer replaces Geocoder's real lookup only in tests that name this class in
			// @Config. It is the same list for any position.
			return found;
		}
	}

	static com.google.android.gms.maps.GoogleMap map(StoresActivity stores) {
		return ((SupportMapFragment) stores.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The texts of a list's rows as the user sees them (headers included). */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter, so header rows are included along with the
			// rows the user can pick.
			View row = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) row.findViewById(R.id.listItem);
			// Header rows have no listItem view, so their title is read from txt_section_title
			// instead.
			texts.add((t != null ? t : (TextView) row.findViewById(R.id.txt_section_title)).getText().toString());
		}
		return texts;
	}

	/** The next started activity of the given class, skipping others. */
	static Intent next(Activity a, Class<?> cls) {
		Intent i;
		// Earlier started intents of other classes are taken off and skipped. The method returns
		// null once none are left, which is how the tests check that nothing was started.
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}
}
