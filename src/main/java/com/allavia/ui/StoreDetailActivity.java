/*
 * Shows one store's details, its other locations and a paged grid of its products. On a fresh
 * start it waits up to 5 s for a device location, then downloads the store data. parseStoreData
 * fills the header, places a map marker, builds the sectioned location list and starts product
 * paging at offset 0. The grid and the list share the screen, and switchView flips between them.
 * The raw store JSON, the products, the scroll positions and the IDs are saved, so a recreated
 * screen rebuilds without a request. On leaving, the follow state is returned to the caller.
 */
package com.allavia.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.adapter.GridImagesAdapter;
import com.allavia.adapter.SectionedListAdapter;
import com.allavia.customviews.PagingGridView;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.interfaces.LocationCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.ImageMin;
import com.allavia.rest.objects.Store;
import com.allavia.ui.Listeners.FollowOnClickListener;
import com.allavia.ui.Listeners.NewLocationListener;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailActivity extends AllaviaSherlockFragmentActivity
{
	/**
	 * Required: a missing value leaves mStoreId null, and onCreate then throws
	 * IllegalStateException.
	 */
	public static final String EXTRA_STORE_ID = "store_id";
	/**
	 * Optional: when absent it becomes an empty string, which passes the null check and is sent to
	 * both endpoints.
	 */
	public static final String EXTRA_COLLECTION_ID = "store_collection_id";
	/**
	 * Boolean extra, false by default; when true the location list is shown instead of the grid.
	 */
	public static final String EXTRA_STORE_OPEN_INFO = "store_info";

	private ImageLoader mImageLoader;

	/**
	 * Stays null until the location listener or the 5 s timer sets it; the directions button tries
	 * once more to fill it on demand.
	 */
	private Location mLocation;
	private PagingGridView mGrid;
	private ListView mList;
	private ViewAnimator mViewAnimator;
	private ToggleButton btnFollow;
	/**
	 * True only when the inflated layout contains the right panel; in that layout the info header
	 * is not added to the list.
	 */
	private boolean isLandscape = false;
	private View mHeaderView;
	private StoresAdapter mAdapter;
	/**
	 * An empty list means the first page has not arrived yet, which decides between building a new
	 * adapter and appending to the existing one.
	 */
	private ArrayList<ImageMin> productsList = new ArrayList<ImageMin>();
	private NewLocationListener mLocationListener;
	private Timer locationTimer;
	/**
	 * Text of the last store data object, kept so a recreated screen can parse it again without
	 * downloading.
	 */
	private String mServerData;
	private String mStoreId;
	private String mCollectionId;
	/**
	 * Server total from max_item_num, handed to each new grid adapter through setMaxCount and
	 * saved with the state.
	 */
	private int maxCount;
	/**
	 * Only ever incremented, so all initMap calls in one instance share the 30-try budget.
	 */
	private int mMapRetries = 0;

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		setContentView(R.layout.activity_store_detail);

		// The layout is chosen by the resources, so the presence of a view is used to tell which
		// one is on screen.
		View rightPanel = findViewById(R.id.lyt_right);
		isLandscape = rightPanel != null;

		mImageLoader = VolleySingleton.getInstance(this).getImageLoader();

		mGrid = (PagingGridView) findViewById(R.id.storeGrid);
		mList = (ListView) findViewById(R.id.lst_store);

		mList.setChoiceMode(ListView.CHOICE_MODE_NONE);

		// mHeaderView is a fresh field on each creation, so the single-pane branch inflates a new
		// header every time.
		if (!isLandscape)
		{
			if (mHeaderView == null)
				mHeaderView = getLayoutInflater().inflate(R.layout.header_store_info, mList, false);
			mList.addHeaderView(mHeaderView);
		} else
		{
			if (mHeaderView != null)
				mList.removeHeaderView(mHeaderView);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);
		mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
		mViewAnimator.setInAnimation(fadeIn);

		// Restore path: when both the cached JSON and the products survive, the screen is rebuilt
		// from them and onCreate returns early, skipping the location wait and the download.
		if (savedState != null)
		{
			mStoreId = savedState.getString("mStoreId");
			mCollectionId = savedState.getString("mCollectionId");
			productsList = savedState.getParcelableArrayList("productsList");
			mServerData = savedState.getString("mServerData");
			maxCount = savedState.getInt("maxCount");
			int listVisibility = savedState.getInt("listVisibility");

			if (mServerData != null && productsList != null)
			{
				try
				{
					// Because productsList is non-empty here, parseStoreData wraps it in an
					// adapter directly instead of requesting page one.
					parseStoreData(new JSONObject(mServerData));

				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				// Each listener removes itself on the first layout pass, so the saved position is
				// applied once and later layouts do not reset the scroll.
				if (listVisibility == View.VISIBLE)
				{
					final int pos = savedState.getInt("scrollIndexList");

					// (true, true) forces the list on whatever it showed before.
					switchView(true, true);
					ViewTreeObserver vtl = mList.getViewTreeObserver();

					if (vtl.isAlive())
					{
						vtl.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
						{

							@Override
							public void onGlobalLayout()
							{
								mList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								mList.setSelection(pos);

							}
						});
					}
				} else
				{

					final int scrollIndex = savedState.getInt("scrollIndexGrid");
					ViewTreeObserver vtl = mGrid.getViewTreeObserver();

					if (vtl.isAlive())
					{
						vtl.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
						{

							@Override
							public void onGlobalLayout()
							{
								mGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								mGrid.setSelection(scrollIndex);
							}
						});
					}
				}

				// Returning here means mLocation stays null until the directions button asks for
				// it.
				return;
			}
		} else
		{
			Intent i = getIntent();
			if (null != i)
			{
				Bundle extras = i.getExtras();
				mStoreId = extras.getString(EXTRA_STORE_ID);
				if (extras.containsKey(EXTRA_COLLECTION_ID))
					mCollectionId = extras.getString(EXTRA_COLLECTION_ID);
				else mCollectionId = "";

				boolean openInfo = extras.getBoolean(EXTRA_STORE_OPEN_INFO, false);

				// The switch to the list is posted 70 ms later on this thread's handler rather
				// than done inline.
				if (openInfo)
				{
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							switchView(true, true);
						}
					}, 70);
				}
			}
		}

		// Only null fails, so an empty collection ID is accepted. A restore without cached data
		// also reaches this point and then reloads with the saved IDs.
		if (mStoreId == null || mCollectionId == null) throw new IllegalStateException("No Store ID Specified");

		// The progress child stays up until the first product page is parsed or fails.
		setDisplayedChild(R.id.prb_progress);

		if (mLocation == null)
		{
			// wait a while for a new location; if none arrives before the
			// timer fires, fall back to a fresh or last known location.
			locationTimer = new Timer();
			// A TimerTask runs on the timer's own thread, so its work is posted to the UI thread,
			// where it unregisters the listener and starts the download.
			locationTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Util.LocationHelper.unregister(StoreDetailActivity.this,mLocationListener);
							// A fresh fix is preferred, then the last known one; if both are null
							// the download still goes ahead.
							mLocation = Util.LocationHelper.getFreshLocation(StoreDetailActivity.this);
							
							if (mLocation == null)
								mLocation = Util.LocationHelper.getLastKnownLocation2(StoreDetailActivity.this);
							
							downloadStoreData();
						}
					});

				}
			}, 5000);

			// now register the listener.
			mLocationListener = new NewLocationListener(locationTimer, this, new LocationCallBack()
			{
				@Override
				public void didReceiveNewLocation(Location newLocation)
				{
					// A null delivery falls back to a fresh location; either way the download
					// starts.
					if (newLocation != null) mLocation = newLocation;
					else
					{
						mLocation = Util.LocationHelper.getFreshLocation(StoreDetailActivity.this);
					}
					downloadStoreData();
				}
			});
			
			Util.LocationHelper.registerWithGpsAndNetwork(this,mLocationListener);
		}
	}

	@Override
	public void onDestroy()
	{
		// Stops the pending fallback and the location updates so neither fires once the screen is
		// gone. A pause leaves them running, so a screen left and opened again still loads.
		if (locationTimer != null) locationTimer.cancel();
		Util.LocationHelper.unregister(this,mLocationListener);

		super.onDestroy();

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Reuses this instance for another store. Clearing the products and the total makes the
		// next parse count as a first load, so page one is fetched again.
		if (null != intent)
		{
			Bundle extras = intent.getExtras();
			mStoreId = extras.getString(EXTRA_STORE_ID);
			if (extras.containsKey(EXTRA_COLLECTION_ID))
				mCollectionId = extras.getString(EXTRA_COLLECTION_ID);
			else mCollectionId = "";

			if (productsList != null) productsList.clear();
			mServerData = "";
			maxCount = 0;

			setDisplayedChild(R.id.prb_progress);

			// No location wait happens here; the download starts at once with whatever mLocation
			// already holds.
			downloadStoreData();

			boolean openInfo = extras.getBoolean(EXTRA_STORE_OPEN_INFO, false);

			// Unlike onCreate, the list is shown at once, without the 70 ms delay.
			if (openInfo)
					switchView(true, true);
		}
	}

	@Override
	public void onBackPressed()
	{
		// When isSearchVisible reports true, the back press ends here.
		if (isSearchVisible()) return;

		// Back first returns from the list to the grid; only from the grid does it set the result
		// and close.
		if (mList.getVisibility() == View.VISIBLE) switchView(false, false);
		else
		{
			setActivityResult();
			super.onBackPressed();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
		// Up and the home item both set the follow result before finishing; every other item goes
		// to the shared menu helper.
		case android.R.id.home:
		case R.id.menu_home:
			setActivityResult();
			finish();
			return true;

		default:
			return Util.MenuHelper.onOptionsItemSelected(this,item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match those read in onCreate. If mServerData or productsList is null it
		// is not saved, and onCreate then downloads again.
		if (mServerData != null) savedInstanceState.putString("mServerData",mServerData);
		if (productsList != null) savedInstanceState.putParcelableArrayList("productsList",productsList);
		if (mList != null)
		{
			savedInstanceState.putInt("listVisibility",mList.getVisibility());
			savedInstanceState.putInt("scrollIndexList",mList.getFirstVisiblePosition());
		}

		if (mGrid != null)
		{
			savedInstanceState.putInt("scrollIndexGrid",mGrid.getFirstVisiblePosition());
		}

		savedInstanceState.putString("mStoreId",mStoreId);
		savedInstanceState.putString("mCollectionId",mCollectionId);
		savedInstanceState.putInt("maxCount",maxCount);
	}

	/**
	 * Finds the child by view ID so callers need not know the child order; the ID must belong to a
	 * direct child of the animator for indexOfChild to find it.
	 */
	private void setDisplayedChild(int id)
	{
		View v = mViewAnimator.findViewById(id);
		int index = mViewAnimator.indexOfChild(v);

		mViewAnimator.setDisplayedChild(index);
	}

	/**
	 * btnFollow is assigned only after store data has been parsed; before that no result is set.
	 * The launching intent itself is reused to carry Following and storeId back.
	 */
	private void setActivityResult()
	{
		if (btnFollow != null)
		{
			Intent intent = getIntent();
			intent.putExtra("Following",btnFollow.isChecked());
			intent.putExtra("storeId",mStoreId);
			setResult(RESULT_OK,intent);
		}
	}

	/**
	 * On success the raw data object is kept as text for state saving and then parsed. A server
	 * error or a missing data key shows an alert and leaves the progress child up.
	 */
	private void downloadStoreData()
	{
		Endpoints.getStoreData(mStoreId,mCollectionId,new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					if (!Rest.hasServerError(response) && response.has("data"))
					{
						JSONObject snObj = response.getJSONObject("data");
						mServerData = snObj.toString();
						parseStoreData(snObj);
					} else
					{
						Util.ActivityHelper.showAlert(StoreDetailActivity.this,getString(R.string.generic_error),Rest.getErrorMessageOrDefault(response));
					}
				} catch (Exception e)
				{
					// This catch also receives exceptions that parseStoreData does not handle
					// itself, such as a NumberFormatException from bad coordinates, and reports
					// them with a toast.
					e.printStackTrace();
					Toast.makeText(StoreDetailActivity.this,getResources().getString(R.string.generic_problem),Toast.LENGTH_SHORT).show();
				}
			}
		},new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				VolleyLog.e("Error: ",error.getMessage());
				// Only this exact message gets a dialog, and there the negative button retries.
				// Any other error retries every 1000 ms with no retry limit until the activity
				// finishes.
				if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("No Internet Connection"))
				{
					// show message
					Util.ActivityHelper.showAlert(StoreDetailActivity.this,getString(R.string.dlg_connection_problem_title),getString(R.string.no_internet_retry),new AlertCallBack()
					{
						@Override
						public void didPressPositiveButton()
						{
						}

						@Override
						public void didPressNegativeButton()
						{
							downloadStoreData();
						}
					});
				} else
				{
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isFinishing()) downloadStoreData();
						}
					}, 1000);
				}
			}
		});
	}

	/**
	 * Used both for fresh responses and for cached text on restore. getString throws JSONException
	 * on any missing key, which ends the parse at that point and leaves every later view and
	 * adapter untouched.
	 */
	private void parseStoreData(JSONObject response)
	{
		try
		{
			NetworkImageView iv = (NetworkImageView) findViewById(R.id.img);
			if (iv != null)
				iv.setImageUrl(response.getString("store_profile_image_url"),mImageLoader);

			TextView tv = (TextView) findViewById(R.id.txt_store_name);
			Util.TextViewHelper.setTextIfnotNull(tv,response.getString("store_name"));

			tv = (TextView) findViewById(R.id.txt_store_distance);

			String distance = response.getString("distance");

			// An empty distance leaves the distance text as it was.
			if (distance != null && !distance.isEmpty())
					Util.TextViewHelper.setTextIfnotNull(tv,Util.LocaleHelper.getDistanceString(distance));
	
	
			tv = (TextView) findViewById(R.id.txt_store_location);
			if (tv != null)
			{
				tv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// With both flags false, switchView toggles, so tapping the location text
						// flips between the list and the grid.
						switchView(false, false);
					}
				});
			}

			btnFollow = (ToggleButton) findViewById(R.id.btn_follow);
			if (btnFollow != null)
			{
				// Only the text "1", in any case, counts as following.
				btnFollow.setChecked(response.getString("cur_user_following").equalsIgnoreCase("1"));
				btnFollow.setOnClickListener(new FollowOnClickListener(mStoreId,btnFollow,StoreDetailActivity.this,null));
			}

			// Coordinates arrive as text; a value that is not numeric throws
			// NumberFormatException, which the JSONException catch below does not handle.
			final float lat = Float.parseFloat(response.getString("store_latitude"));
			final float lng = Float.parseFloat(response.getString("store_longitude"));

			initMap(lat,lng);

			ArrayList<Store> storesList = new ArrayList<Store>();
			JSONArray otherLocations = response.getJSONArray("other_locations");
			for (int i = 0; i < otherLocations.length(); i++)
			{
				Store store = new Store(otherLocations.getJSONObject(i));
				storesList.add(store);
			}

			ArrayList<Store> currentStoreList = new ArrayList<Store>();
			// The current store is built from the same response and forms a section with no title;
			// the other locations follow under their own header only when there are any.
			Store currentStore = new Store(response);
			currentStoreList.add(currentStore);

			StoresLocationAdapter adapter = new StoresLocationAdapter(this);
			adapter.addSection(null,currentStoreList);
			if (storesList.size() > 0) adapter.addSection(getString(R.string.generic_other_locations),storesList);

			// A new location adapter replaces the old one on every parse.
			mList.setAdapter(adapter);

			if (productsList.size() == 0) // first time.
			{
				// get store products.
				getStoreProducts(0);
			} else
			{
				// Products are already held, after a restore for example, so the adapter wraps
				// them and gets the saved total without a request.
				mAdapter = new StoresAdapter(this,productsList,mGrid.getColumnWidthCompat());
				mAdapter.setMaxCount(maxCount);

				mGrid.setGridAdapter(mAdapter);
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Requests 30 products starting at offset. maxCount is updated from each page before parsing.
	 * A server-flagged error is dropped silently, so neither the progress child nor the adapter's
	 * loading flag changes.
	 */
	private void getStoreProducts(int offset)
	{
		Endpoints.getStoreProducts(mStoreId,mCollectionId,
		offset,
		30,new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					if (!Rest.hasServerError(response) && response.has("data"))
					{
						JSONArray snObj = response.getJSONArray("data");
						// max_item_num arrives as text; a value that is not numeric throws and
						// ends up in the toast below.
						maxCount = Integer.parseInt(response.getString("max_item_num"));
						parseStoreProducts(snObj);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(StoreDetailActivity.this,getResources().getString(R.string.generic_problem),Toast.LENGTH_SHORT).show();
				}

			}
		},new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				VolleyLog.e("Error: ",error.getMessage());
				Toast.makeText(StoreDetailActivity.this,getResources().getString(R.string.generic_problem),Toast.LENGTH_SHORT).show();
				// The first page gives up the progress view; a later one lets the grid ask again.
				if (productsList.size() == 0) setDisplayedChild(R.id.lyt_main);
				else mAdapter.setIsLoading(false);
			}
		});
	}

	/**
	 * The first page fills productsList, builds a fresh adapter and reveals the main layout; later
	 * pages go straight into the adapter. The catch sits outside the loop, so one bad element
	 * stops the page but keeps the items added before it.
	 */
	private void parseStoreProducts(JSONArray response)
	{
		// Computed before the loop, because adding items changes the size that the test reads.
		boolean isInitialData = productsList.size() == 0 ? true : false;

		try
		{
			for (int i = 0; i < response.length(); i++)
			{
				JSONObject snap = (JSONObject) response.get(i);
				ImageMin insert = new ImageMin(snap);
				if (isInitialData) productsList.add(insert);
				else mAdapter.addItem(insert);

			}
		} catch (Exception e)
		{
			Log.d("Exception",e.toString());
		}

		if (isInitialData)
		{
			mAdapter = new StoresAdapter(this,productsList,mGrid.getColumnWidthCompat());
			mAdapter.setMaxCount(maxCount);

			mGrid.setGridAdapter(mAdapter);
			setDisplayedChild(R.id.lyt_main);
		} else
		{
			// Clearing the loading flag after the refresh lets the grid ask for the next page.
			mAdapter.notifyDataSetChanged();
			mAdapter.setIsLoading(false);
		}
	}

	/**
	 * Called only with (true, true), which always shows the list, and (false, false), which
	 * toggles. With (false, false) an INVISIBLE list matches neither branch, so nothing changes.
	 */
	private void switchView(boolean pShouldIgnoreCheck, boolean pCheck)
	{
		if (mList.getVisibility() == View.GONE || (pShouldIgnoreCheck && pCheck))
		{
			mGrid.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else
		{
			if (mList.getVisibility() == View.VISIBLE || (pShouldIgnoreCheck && !pCheck))
			{
				mGrid.setVisibility(View.VISIBLE);
				mList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Polls every 100 ms until the fragment yields a map and stops quietly after the shared 30
	 * tries, about 3 s in total; a ready map gets a marker at the store and an animated camera
	 * move.
	 */
	private void initMap(final float lat, final float lng)
	{
		SupportMapFragment mapFrag = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

		GoogleMap mMap = null;

		if (mapFrag != null) mMap = mapFrag.getMap();

		if (mMap == null) // wait until the map is ready.
		{
			if (mMapRetries < 30)
			{
				mMapRetries++;
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						initMap(lat,lng);
					}
				}, 100);
			}

		} else // map is ready.
		{
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Only the store marker is meant to show, so the user's location layer and its button
			// are turned off.
			mMap.setMyLocationEnabled(false);
			mMap.setIndoorEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(false);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(lat,lng));
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
			markerOptions.visible(true);
			markerOptions.draggable(false);
			mMap.addMarker(markerOptions);

			// The camera position should look like by default:
			CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat,lng)).zoom(15.0f).bearing(0.0f).tilt(30.0f).build();

			// Camera animated
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	/**
	 * Grid adapter wired to the activity's image loader and paging. needNewData sets the loading
	 * flag before requesting, and the product callbacks clear it.
	 */
	public class StoresAdapter extends GridImagesAdapter
	{
		public StoresAdapter(Context c, ArrayList<ImageMin> list, int gridColumnWidth)
		{
			super(c,list,mImageLoader,gridColumnWidth);
		}

		@Override
		public void needNewData()
		{
			setIsLoading(true);
			// The adapter's current count becomes the offset of the next 30-item page.
			getStoreProducts((getCount()));
		}
	}

	/**
	 * Rows for the sectioned location list. Header rows are tagged "headerRow" so a recycled view
	 * is reused only for its own kind of row.
	 */
	public class StoresLocationAdapter extends SectionedListAdapter<Store>
	{
		private Context c;

		public StoresLocationAdapter(Context c)
		{
			this.c = c;
			items = new ArrayList<Store>();
		}

		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// A recycled view without the header tag is an item row, so a header is inflated in
			// its place.
			if (row == null || (row != null && (row.getTag() == null || !row.getTag().equals("headerRow"))))
			{
				LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_store_location_header,null);
				row.setTag("headerRow");
			}

			TextView headerView = (TextView) row.findViewById(R.id.txt_header);
			Util.TextViewHelper.setTextIfnotNull(headerView,getHeaderTitle(position));

			return row;
		}

		@Override
		protected View getItemView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// Item rows carry no tag, so only a header-tagged view has to be replaced.
			if (row == null || (row != null && (row.getTag() != null && row.getTag().equals("headerRow"))))
			{
				LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_store_location,null);
			}
			
			final Store store = (Store) getItem(position);
			
			TextView tv = (TextView) row.findViewById(R.id.txt_store_address);
			Util.TextViewHelper.setTextIfnotNull(tv,store.getStoreAddress());

			tv = (TextView) row.findViewById(R.id.txt_store_distance);
			Util.TextViewHelper.setTextIfnotNull(tv,store.getStoreDistance());
			
			tv = (TextView) row.findViewById(R.id.txt_store_area);
			Util.TextViewHelper.setTextIfnotNull(tv,store.getStoreArea());

			Button btnPhone = (Button) row.findViewById(R.id.btn_call);
			// Without phone ability the button is gone; a store with no number keeps its space but
			// hides the button; otherwise ACTION_DIAL opens the dialer with the number filled in
			// and places no call.
			if (btnPhone != null && Util.DeviceHelper.hasPhoneAbility())
			{
				if (store.getStorePhone() != null && store.getStorePhone().length() > 0)
				{
					btnPhone.setVisibility(View.VISIBLE);
					btnPhone.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + store.getStorePhone()));
							startActivity(intent);
						}
					});
				} else
					btnPhone.setVisibility(View.INVISIBLE);
			} else
				btnPhone.setVisibility(View.GONE);

			Button btnDirections = (Button) row.findViewById(R.id.btn_directions);
			if (btnDirections != null)
			{
				btnDirections.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mLocation == null) // just in case....
						{
							mLocation = Util.LocationHelper.getLastKnownLocation2(StoreDetailActivity.this);

						}

						// After the one retry above, a still-missing location means no start point
						// for the route, so an alert is shown instead.
						if (mLocation == null)
						{
							Util.ActivityHelper.showAlert(StoreDetailActivity.this,getString(R.string.app_name),getString(R.string.directions_not_available));
						} else
						{
							// First the maps app's activity is started by explicit class name; if
							// that throws, the same route from the user's position to the store
							// goes to any handler, and only if that also fails is an alert shown.
							try // first try google maps.
							{
								// try open google maps with start directions.
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("http://maps.google.com/maps?saddr=" + mLocation.getLatitude() + "," + mLocation.getLongitude() + "&daddr=" + store.getStoreLat() + "," + store.getStoreLong()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
								startActivity(intent);
							} catch (Exception e)
							{
								try // then try any other application.
								{
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("http://maps.google.com/maps?saddr=" + mLocation.getLatitude() + "," + mLocation.getLongitude() + "&daddr=" + store.getStoreLat() + "," + store.getStoreLong()));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addCategory(Intent.CATEGORY_LAUNCHER);
									startActivity(intent);
								} catch (Exception ae)
								{
									Util.ActivityHelper.showAlert(StoreDetailActivity.this,getString(R.string.app_name),getString(R.string.directions_not_available_google_maps));
								}
							}
						}
					}
				});
			}

			return row;
		}
	}
}
