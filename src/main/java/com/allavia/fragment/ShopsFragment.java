/*
 * Shows stores as a list under a map, with a Near tab of stores around a location and a Search tab
 * of all stores indexed by name. On a fresh start onCreateView waits up to five seconds for a
 * location fix and then calls getShopData; otherwise it restores both lists from the saved state.
 * getShopData posts the request through Endpoints, and parseData fills completeList and
 * nearbyList, after which initList builds the ListView, adapter and tabs and initMap places the
 * store markers. Later map searches call getShopData again with the camera centre and refill only
 * nearbyList. The tab, map and back handlers share isShrunk, isRestoringUI and selectedTab, and
 * detail screens return their follow state through onActivityResult.
 */
package com.allavia.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.customviews.SectionedListViewContainer;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.interfaces.FollowCallBack;
import com.allavia.interfaces.LocationCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.CollectionLight;
import com.allavia.ui.Listeners.FollowOnClickListener;
import com.allavia.ui.Listeners.NewLocationListener;
import com.allavia.ui.StoreDetailActivity;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs inside an AllaviaSherlockFragmentActivity, whose action bar navigation onBackPressed
 * changes.
 */
public class ShopsFragment extends AllaviaSherlockFragment {

    /**
     * Holds the views and map the methods below reach after onCreateView; mList and mMap are
     * filled later, by initList and initMap.
     */
    class ViewHolder {
        private ViewAnimator mViewAnimator;
        private ListView mList;
        private GoogleMap mMap;
        private EditText mSearch;
        private SectionedListViewContainer mContainerView;
    }

    ViewHolder          mViewHolder         = new ViewHolder();
    /**
     * Counts how often initMap has rescheduled itself because the map was not ready; it stops at
     * 30.
     */
    private int         mMapRetries         = 0;
    /**
     * Blue crosshair marker created by initMap; it follows the camera target and setupMapState
     * shows or hides it.
     */
    private Marker      mMarker;
    /**
     * Adapter over a copy of the current tab's list; initList replaces it with each new ListView.
     */
    ArrayAdapter<CollectionLight> mAdapter;
    /**
     * Height in pixels the map is shrunk to on the Near tab: 220 dp on tablets and 140 dp
     * otherwise.
     */
    private int         mMapHeight;
    private TabHost     mTabHost;
    /**
     * Finds the store behind a tapped info window; initMap adds one entry per store marker.
     */
    private Map<Marker, CollectionLight> mMarkerMap;
    /**
     * Location used for the shop request; initMap also centres the map on it.
     */
    private Location    mLocation;
    /**
     * 0 for the Near tab and 1 for the Search tab; it is saved with the state, and initList reads
     * it to pick which list to show.
     */
    private int         selectedTab;
    /**
     * Stores near the last searched location; parseData empties and refills it on every map
     * search.
     */
    private ArrayList<CollectionLight>  nearbyList = new ArrayList<CollectionLight>();
    /**
     * All stores, filled by the first response. While it is non-empty, requests are sent as
     * searches and it is not reloaded.
     */
    private ArrayList<CollectionLight>  completeList = new ArrayList<CollectionLight>();
    /**
     * True while the map is at its small height; animateMapView and the restore branch of
     * onCreateView change it.
     */
    private boolean     isShrunk = true;
    /**
     * Lets the first camera change after the listener is set pass without expanding the map.
     */
    private boolean     isMapInitialized = false;
    /**
     * Set when the layout has a lyt_land view; in landscape, tab switches leave the map height
     * alone.
     */
    private boolean     isLandscape = false;
    /**
     * Cleared early in onCreateView and again after the restored layout pass.
     */
    private boolean     isRestoringUI = false;

    /**
     * Request code for StoreDetailActivity; onActivityResult only handles results with this code.
     */
    public static int REQUEST_CODE_DETAIL = 201;

    /**
     * Created by the map search button and dismissed by hideProgress when the response or error
     * arrives.
     */
    ProgressDialog mProgressDialog;

    private ImageLoader mImageLoader;

    /**
     * Receives GPS and network fixes; it is handed the timer below and is unregistered when the
     * timer fires or the view is destroyed.
     */
    private NewLocationListener mLocationListener;
    /**
     * Five-second fallback that loads shops with the best known location if no fix arrives;
     * onPause cancels it.
     */
    private Timer locationTimer;

    /**
     * Builds the layout and starts loading. With no saved state it shows the progress view and
     * waits for a location. Otherwise it reapplies the saved lists, tab and search text once the
     * tab host has been laid out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The third argument is true only when there is no container to attach to later.
        View layout = inflater.inflate(R.layout.fragment_shops, container, (container == null) ? true : false);

        // Only the landscape variant of fragment_shops contains lyt_land, so its presence decides
        // isLandscape.
        isLandscape = (layout.findViewById(R.id.lyt_land) == null) ? false : true;

        mMarkerMap = new HashMap<Marker, CollectionLight>();

        mMapHeight = (isTablet) ? Util.ScreenHelper.convertDpToPixels(220) : Util.ScreenHelper.convertDpToPixels(140);
        mViewHolder.mContainerView = (SectionedListViewContainer) layout.findViewById(R.id.container);

        // New children shown by the animator, such as the main layout after the progress view,
        // fade in.
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_slow);
        mViewHolder.mViewAnimator = (ViewAnimator) layout.findViewById(R.id.van_animator);
        mViewHolder.mViewAnimator.setInAnimation(fadeIn);

        mTabHost = (TabHost) layout.findViewById(android.R.id.tabhost);

        mImageLoader = VolleySingleton.getInstance(getActivity()).getImageLoader();

        mViewHolder.mSearch = (EditText)layout.findViewById(R.id.edt_search);
        if (mViewHolder.mSearch != null) {
            mViewHolder.mSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Jumps to an exact store match by building a CollectionLight from the typed
                    // text and finding it with indexOf, so matching follows CollectionLight's
                    // equality. Text that matches nothing leaves the list where it is.
                    int listIndex = completeList.indexOf(new CollectionLight(s.toString()));
                    if (listIndex >= 0) {
                        if (!isRestoringUI)
                            mViewHolder.mList.setSelection(listIndex);
                    }
                }
            });
        }

        // Cleared so a new view does not inherit the flag; the restore branch below sets it again.
        isRestoringUI = false;

        if (savedInstanceState == null) {
            setDisplayedChild(R.id.prb_progress);
            // A new location is requested only when none is held yet.
            if (mLocation == null) {
                locationTimer = new Timer();
                // If no fix has come in after 5000 ms, the timer thread hands over to the UI
                // thread. There it keeps whichever of the last known location and mLocation
                // isBetterLocation prefers, requests the shops and stops listening.
                locationTimer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (Util.LocationHelper.isBetterLocation(Util.LocationHelper.getLastKnownLocation2(getActivity()), mLocation)) {
                                    mLocation = Util.LocationHelper.getLastKnownLocation2(getActivity());
                                }
                                getShopData(mLocation);
                                Util.LocationHelper.unregister(getActivity(), mLocationListener);
                            }
                        });
                    }
                }, 5000);

                // Each fix replaces mLocation and triggers a new shop request.
                mLocationListener = new NewLocationListener(locationTimer, getActivity(), new LocationCallBack() {
                    @Override
                    public void didReceiveNewLocation(Location newLocation) {
                        mLocation = newLocation;
                        getShopData(newLocation);
                    }
                });
                Util.LocationHelper.registerWithGpsAndNetwork(getActivity(), mLocationListener);
            }
        }
        else {
            // Both lists must be present to restore. Otherwise the shops are loaded again from the
            // last known location, without waiting for a fix.
            boolean found = savedInstanceState.containsKey("completeList") && savedInstanceState.containsKey("nearbyList");
            if (!found) {
                setDisplayedChild(R.id.prb_progress);
                mLocation = Util.LocationHelper.getLastKnownLocation2(getActivity());
                getShopData(mLocation);
            }
            else {
                // While this flag is set, afterTextChanged does not scroll and switchToTab does
                // nothing. setText and setCurrentTab below would otherwise rebuild the list before
                // its restored contents and scroll position are in place.
                isRestoringUI = true;

                completeList = savedInstanceState.getParcelableArrayList("completeList");
                nearbyList = savedInstanceState.getParcelableArrayList("nearbyList");
                selectedTab = savedInstanceState.getInt("selectedTab");

                // First visible row at save time; initList scrolls back to it.
                final int position = savedInstanceState.getInt("listIndex");

                View mapView = layout.findViewById(R.id.map);

                // On the Search tab the search bar is shown. In portrait the map is hidden and
                // isShrunk is false, so a back press goes through animateMapView.
                if (selectedTab == 1) {
                    String searchText = savedInstanceState.getString("searchText");
                    mViewHolder.mSearch.setText(searchText);

                    LinearLayout searchLayout = (LinearLayout)layout.findViewById(R.id.lyt_search);
                    if (!isLandscape) {
                        mapView.setVisibility(View.GONE);
                        isShrunk = false;
                    }
                    searchLayout.setVisibility(View.VISIBLE);
                }
                else {
                    isShrunk = true;
                }

                // In landscape the map shows on both tabs; in portrait it shows only on Near.
                if (isLandscape || selectedTab == 0)
                    mapView.setVisibility(View.VISIBLE);

                // Lists and map are built only after the next layout pass of the tab host.
                ViewTreeObserver viewTreeObserver = mTabHost.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {

                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            // Ensure you call it only once :
                            mTabHost.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // initList reads the restored selectedTab to pick the list and scrolls
                            // to the saved row; initMap places markers from the restored
                            // completeList.
                            initList(position);
                            initMap();

                            // This fires the tab listener, but switchToTab returns early while
                            // isRestoringUI is set. initList has already filled the adapter for
                            // selectedTab.
                            mTabHost.setCurrentTab(selectedTab);

                            isRestoringUI = false;

                            // Posts a keyboard hide 100 ms after the layout pass.
                            final Handler mHandler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    Util.KeyboardHelper.hideKeyboard(getActivity());
                                }
                            };
                            mHandler.postDelayed(r, 100);
                        }
                    });
                }
            }
        }

        return layout;
    }

    /**
     * Stops the location fallback while paused. A cancelled Timer cannot be scheduled again, so
     * onCreateView creates a new one.
     */
    @Override
    public void onPause() {
        if (locationTimer != null)
            locationTimer.cancel();
        Util.KeyboardHelper.hideKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Before the view goes, removes the map fragment found through the activity's fragment
     * manager, then stops location updates. It ignores the IllegalStateException a commit throws
     * after state has been saved.
     */
    @Override
    public void onDestroyView() {

        try {
            SupportMapFragment mapFrag  = ((SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.map));
            if (mapFrag != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(mapFrag).commit();
            }
        }
        catch (IllegalStateException ise) {

        }

        Util.LocationHelper.unregister(getActivity(), mLocationListener);
        super.onDestroyView();
    }

    /**
     * Copies the follow state returned by StoreDetailActivity onto the first adapter store whose
     * storePersonId matches, ignoring case. The adapter holds the same objects as the two lists,
     * so the change also shows after a tab switch. Without result data nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_DETAIL && data != null &&
                mAdapter != null) {
            String storeId = data.getStringExtra("storeId");
            boolean isFollowing = data.getBooleanExtra("Following", false);

            // find item and change follow
            for (int i = 0; i < mAdapter.getCount(); i++) {
                CollectionLight store = mAdapter.getItem(i);
                if (store.getStorePersonId().equalsIgnoreCase(storeId)) {
                    store.setCurUserFollowing(isFollowing);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In portrait with the map expanded, a back press shrinks the map; otherwise it selects the
     * first action bar navigation item. For example, after a map tap on a phone isShrunk is false,
     * so the first back press shrinks the map and the second selects item 0.
     */
    public void onBackPressed() {
        if (isShrunk == false && isLandscape == false) {
            animateMapView(true);
        }
        else {
            ((AllaviaSherlockFragmentActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(0);
        }
    }

    /**
     * Saves both lists, the first visible row, the tab and the search text under the keys the
     * restore branch of onCreateView reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (completeList != null)
            savedInstanceState.putParcelableArrayList("completeList", completeList);

        if (nearbyList != null)
            savedInstanceState.putParcelableArrayList("nearbyList", nearbyList);

        if (mViewHolder.mList != null)
            savedInstanceState.putInt("listIndex", mViewHolder.mList.getFirstVisiblePosition());

        savedInstanceState.putInt("selectedTab", selectedTab);

        savedInstanceState.putString("searchText", mViewHolder.mSearch.getText().toString());
    }

    /**
     * Shows the animator child with the given id by looking it up and using its child index; an id
     * that is not found leaves the display unchanged.
     */
    private void setDisplayedChild(int id){
        View v = mViewHolder.mViewAnimator.findViewById(id);
        if(null!=v){
            int index = mViewHolder.mViewAnimator.indexOfChild(v);
            mViewHolder.mViewAnimator.setDisplayedChild(index);
        }
    }

    /**
     * Dismisses the map search dialog. Any exception, such as when no dialog has been shown yet,
     * is ignored.
     */
    private void hideProgress() {
        try {
            mProgressDialog.dismiss();
        }
        catch (Exception e){

        }
    }

    /**
     * Requests stores around location. Success goes to parseData and a server error to an alert; a
     * network failure leads either to a retry dialog or to an automatic retry.
     */
    private void getShopData(final Location location) {

        // The flag is true once completeList holds stores, the same test parseData uses to decide
        // whether to reload all stores.
        Endpoints.getStores(location, (completeList.size() > 0 ), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response)
            {

                // The dialog is dismissed before the view check, so it does not stay up after the
                // view is destroyed.
                ShopsFragment.this.hideProgress();
                // An answer that comes after the view is gone has nothing to show.
                if (getView() == null)
                    return;

                try
                {
                    // Only a response with no server error and a data object is parsed; anything
                    // else shows the server message or a default.
                    if (com.allavia.rest.Rest.hasServerError(response) == false && response.has("data"))
                    {
                        JSONObject data = response.getJSONObject("data");
                        parseData(data);
                    }
                    else
                    {
                        Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
                    }
                }
                catch (Exception e)
                {
                    // Any exception while parsing or building the list is sent to BugSense and
                    // shown as a short toast.
                    BugSenseHandler.sendException(e);
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.generic_problem),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ShopsFragment.this.hideProgress();
                VolleyLog.e("Error: ", error.getMessage());
                if (getView() == null)
                    return;

                // Only the message No Internet Connection, in any case, brings up the dialog. Its
                // negative button resends the same request; the positive one does nothing more.
                if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("No Internet Connection")) {
                    Util.ActivityHelper.showAlert(getActivity(), getString(R.string.dlg_connection_problem_title), getString(R.string.no_internet_retry), new AlertCallBack() {
                        @Override
                        public void didPressPositiveButton() {
                        }

                        @Override
                        public void didPressNegativeButton() {
                            getShopData(location);
                        }
                    });
                }
                else {
                    // Any other failure schedules the same request again after one second, and
                    // this repeats for as long as requests keep failing and the view is there.
                    final Handler mHandler = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            getShopData(location);
                        }
                    };
                    mHandler.postDelayed(r, 1000);
                }
            }
        });
    }

    /**
     * Fills the lists from the response data. On the first load, with completeList empty, it reads
     * all_stores and Nearby and builds the list and map. On later searches it replaces only
     * nearbyList and returns to the Near tab. A parse exception is logged, and the stores added
     * before it stay in the lists.
     */
    private void parseData(JSONObject data) {
        final boolean isFromSearch = (completeList.size() > 0);
        if (isFromSearch) {
            nearbyList.clear();
        }
        try {

            if (isFromSearch == false) {
                JSONArray allStores = data.getJSONArray("all_stores");
                for (int i = 0; i < allStores.length(); i++) {
                    CollectionLight store = new CollectionLight(allStores.getJSONObject(i));
                    completeList.add(store);
                }
            }

            JSONArray nearbyStores = data.getJSONArray("Nearby");
            for (int i = 0; i < nearbyStores.length(); i++) {
                CollectionLight store = new CollectionLight(nearbyStores.getJSONObject(i));
                nearbyList.add(store);
            }
        } catch (Exception e) {
            Log.d("DEBUG", "Exception:" + e.toString());
        }

        // When the Near tab is already selected, setCurrentTab(0) would not fire the tab listener,
        // so switchToTab is called directly to refill the list.
        if (isFromSearch) {
            if (selectedTab != 0)
                mTabHost.setCurrentTab(0);
            else
                switchToTab(0);
        }
        else {
            // First load: with both lists filled, the list and every store marker can be built;
            // position 0 means no row to restore.
            initList(0);
            initMap();
        }
    }

    /**
     * Builds a fresh ListView over the current tab's list and wires row taps to the store detail
     * screen. It then sets up the tabs, swaps the progress view for the main layout and scrolls to
     * position when it is above 0.
     */
    private void initList(int position) {
        // The adapter gets its own copy of the list, so clearing and refilling it in switchToTab or
        // the filter never empties completeList or nearbyList.
        ArrayList<CollectionLight> initialItems = new ArrayList<CollectionLight>();
        if (selectedTab == 1) {
            initialItems.addAll(completeList);
        }
        else {
            initialItems.addAll(nearbyList);
        }

        // Each call replaces the ListView held by the container, and mList points at the new one.
        mViewHolder.mList = new ListView(getActivity());
        mAdapter = new ShopsAdapter(getActivity(), 0, initialItems);
        mViewHolder.mList.setAdapter(mAdapter);
        mViewHolder.mContainerView.setList(mViewHolder.mList);
        // A row tap opens StoreDetailActivity with REQUEST_CODE_DETAIL, so the follow result comes
        // back to onActivityResult.
        mViewHolder.mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CollectionLight store = mAdapter.getItem(position);

                Bundle bundle = new Bundle();
                bundle.putString("store_id", store.getStorePersonId());
                bundle.putString("store_collection_id", store.getStoreCollectionId());
                Util.ActivityHelper.startActivityForResult(getActivity(), StoreDetailActivity.class, REQUEST_CODE_DETAIL, bundle);
            }
        });

        // The Search tab adds a section index over its all-stores list.
        if (selectedTab == 1) {
            mViewHolder.mContainerView.createSectionIndex();
        }

        setupTabHost();
        setDisplayedChild(R.id.lyt_main);

        // Position 0 is already the top, so only a later saved row needs scrolling.
        if (position > 0)
            mViewHolder.mList.setSelection(position);
    }

    /**
     * Sets up the map once it is available: a marker for each located store in completeList, a
     * crosshair at the user, and listeners for map taps, search, expand and camera moves. If the
     * map is not ready it tries again after 100 ms, up to 30 times, about three seconds in all.
     */
    private void initMap() {
        if (getActivity() == null || getActivity().getSupportFragmentManager() == null)
            return;
        // Get the mapfragment from the layout
        SupportMapFragment mapFrag  = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map));
        mViewHolder.mMap = null;
        if (mapFrag != null)
            mViewHolder.mMap = mapFrag.getMap();
        if (mViewHolder.mMap != null) {

            mViewHolder.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mViewHolder.mMap.setMyLocationEnabled(false);
            mViewHolder.mMap.setIndoorEnabled(true);
            // disable zoom control

            mViewHolder.mMap.getUiSettings().setZoomControlsEnabled(false);
            mViewHolder.mMap.getUiSettings().setMyLocationButtonEnabled(false);

            // Markers come from completeList, so the map shows all stores, not just nearby ones;
            // stores without a position are skipped.
            for (CollectionLight store : completeList) {
                LatLng storePos = store.getLatLng();
                if (storePos != null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(storePos);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
                    markerOptions.visible(true);
                    markerOptions.draggable(false);
                    markerOptions.title(store.getStoreName());
                    Marker m = mViewHolder.mMap.addMarker(markerOptions);
                    mMarkerMap.put(m, store);
                }
            }

            // Tapping an info window opens that store's detail screen with store_info set,
            // provided both store ids are present.
            mViewHolder.mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    CollectionLight store = mMarkerMap.get(marker);
                    String storeId = store.getStorePersonId();
                    String collectionId = store.getStoreCollectionId();
                    if (storeId != null && collectionId != null) {
                        Bundle b = new Bundle();
                        b.putString("store_id", storeId);
                        b.putString("store_collection_id", collectionId);
                        b.putBoolean("store_info", true);
                        Util.ActivityHelper.startActivityForResult(getActivity(), StoreDetailActivity.class, REQUEST_CODE_DETAIL, b);
                    }
                }
            });

            // crosshairs for location returned
            MarkerOptions markerOptions = new MarkerOptions();
            // The crosshair starts at the current camera target and moves to the user below when a
            // location is known.
            markerOptions.position(mViewHolder.mMap.getCameraPosition().target);
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            mMarker = mViewHolder.mMap.addMarker(markerOptions);

            if (mLocation != null) {
                LatLng userPos = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(userPos)                // Sets the center of the map to the user position
                    .zoom(7)                        // Sets the zoom
                    .bearing(0)                     // Sets the orientation of the camera to north
                    .tilt(15)                       // Sets the tilt of the camera to 15 degrees
                    .build();                       // Creates a CameraPosition from the builder
                mMarker.setPosition(userPos);
                mViewHolder.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            // In landscape the crosshair and search button show from the start; in portrait the
            // map starts small and shows the expand button.
            setupMapState(isLandscape);

            if (!isLandscape) {
                // In portrait a map tap toggles between small and full height.
                mViewHolder.mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng latLng) {
                        animateMapView(!isShrunk);
                    }
                });
            }

            Button mSearch = (Button) getView().findViewById(R.id.btn_search);
            if (mSearch != null) {
                // Toggles the map size in portrait, shows a progress dialog that cannot be
                // cancelled, and requests shops around the camera centre. completeList is filled
                // by now, so parseData treats the answer as a search.
                mSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isLandscape)
                            animateMapView(!isShrunk);

                        mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.app_name), getString(R.string.map_search_progress), true, false);

                        Location loc = new Location("map");
                        loc.setLatitude(mViewHolder.mMap.getCameraPosition().target.latitude);
                        loc.setLongitude(mViewHolder.mMap.getCameraPosition().target.longitude);
                        getShopData(loc);
                    }
                });
            }

            Button mExpand = (Button) getView().findViewById(R.id.btn_expand);
            if (mExpand != null) {
                mExpand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateMapView(false);
                    }
                });
            }

            // The first camera change only marks the map as initialized; later ones expand a
            // shrunk map, so panning or zooming enlarges it. The crosshair is moved to the camera
            // target on every change.
            mViewHolder.mMap.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener(){
                @Override
                public void onCameraChange(CameraPosition position) {
                    if (isMapInitialized) {
                        if (isShrunk) {
                            animateMapView(false);
                        }
                    } else {
                        isMapInitialized = true;
                    }
                    mMarker.setPosition(position.target);
                }
            });
        }
        else {
            // Up to 30 retries 100 ms apart; after that mMap stays null.
            if (mMapRetries < 30) {
                mMapRetries++;
                final Handler mHandler = new Handler();
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initMap();
                    }
                };
                mHandler.postDelayed(r, 100);
            }
        }
    }

    /**
     * Callers pass true when the map is restored to full height or is in landscape: the crosshair
     * and search button then show and the expand button hides. False does the reverse. The expand
     * button may be missing from the layout; the search button is not checked.
     */
    private void setupMapState(boolean shrunk) {
        mMarker.setVisible(shrunk);
        Button mSearch = (Button) getView().findViewById(R.id.btn_search);
        Button mExpand = (Button) getView().findViewById(R.id.btn_expand);
        if (shrunk) {
            mSearch.setVisibility(View.VISIBLE);
            if (mExpand != null)
                mExpand.setVisibility(View.GONE);
        }
        else {
            mSearch.setVisibility(View.GONE);
            if (mExpand != null)
                mExpand.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates the map over 750 ms, shrinking it to mMapHeight or restoring it to the main
     * layout's measured height. It acts only when isShrunk changes, so a repeated call in the same
     * direction does nothing. After a shrink the expand button shows; after a restore the
     * crosshair and search button show.
     */
    private void animateMapView(boolean shrink) {
        if (getView() == null)
            return;

        View mapView = getView().findViewById(R.id.map);
        LinearLayout linearLayout = (LinearLayout)getView().findViewById(R.id.lyt_main);

        if (mapView != null) {

            if (shrink && isShrunk == false) {
                isShrunk = true;
                Util.AnimationHelper.shrink(mapView, 750, mMapHeight, null);
                setupMapState(false);
            }
            else if (!shrink && isShrunk) {
                isShrunk = false;
                Util.AnimationHelper.restore(mapView, 750, linearLayout.getMeasuredHeight(), null, new AnticipateInterpolator());
                setupMapState(true);
            }
        }
    }

    /**
     * Adds the Near and Search tabs, each with an empty TextView as content. The listener maps the
     * tab tag to selectedTab 0 or 1, then switches the list.
     */
    private void setupTabHost(){
        mTabHost.setup();
        setupTab(new TextView(getActivity()), getString(R.string.generic_near));
        setupTab(new TextView(getActivity()), getString(R.string.find_friends_search_button));

        final TabHost.OnTabChangeListener tabChangeListener =
                new TabHost.OnTabChangeListener() {
                    public void onTabChanged(String tabId) {
                        // Tabs are told apart by their tag, which is the same localized string
                        // shown as the label.
                        if (tabId.equals(getString(R.string.generic_near)))
                            selectedTab = 0;
                        else
                            selectedTab = 1;

                        switchToTab(selectedTab);
                    }
                };

        mTabHost.setOnTabChangedListener(tabChangeListener);
    }

    /**
     * Refills the adapter from nearbyList for 0, or from completeList otherwise, and lays out the
     * map and search bar to match. It then scrolls to the top 50 ms later. The parameter hides the
     * field of the same name; nothing happens while isRestoringUI is set.
     */
    private void switchToTab(int selectedTab) {
        if (!isRestoringUI) {
            final LinearLayout searchLayout = (LinearLayout) this.getView().findViewById(R.id.lyt_search);
            final View mapView = this.getView().findViewById(R.id.map);
            if (selectedTab == 0) {
                mAdapter.clear();
                for (CollectionLight shop : nearbyList) {
                    mAdapter.add(shop);
                }
                mAdapter.notifyDataSetChanged();
                mViewHolder.mContainerView.hideSectionIndex();

                searchLayout.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                // In portrait the Near tab shrinks the map back to mMapHeight.
                if (!isLandscape)
                    Util.AnimationHelper.shrink(mapView, 750, mMapHeight, null);
                else
                    searchLayout.setVisibility(View.GONE);

                Util.KeyboardHelper.hideKeyboard(getActivity());

                // Clearing the search text also runs afterTextChanged.
                mViewHolder.mSearch.setText("");
            } else {
                mAdapter.clear();
                for (CollectionLight shop : completeList) {
                    mAdapter.add(shop);
                }
                mAdapter.notifyDataSetChanged();
                mViewHolder.mContainerView.createSectionIndex();

                // In portrait the map collapses to 45 dp, and when that animation ends it is
                // hidden and the search bar shown; in landscape the search bar shows at once.
                if (!isLandscape)
                    Util.AnimationHelper.shrink(mapView, 750, Util.ScreenHelper.convertDpToPixels(45), new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mapView.setVisibility(View.GONE);
                            searchLayout.setVisibility(View.VISIBLE);
                        }
                    });
                else
                    searchLayout.setVisibility(View.VISIBLE);
            }

            // The scroll to the top is posted to run 50 ms after this method returns.
            final Handler mHandler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mViewHolder.mList.setSelectionAfterHeaderView();
                }
            };
            mHandler.postDelayed(r, 50);
        }
    }
    /**
     * Adds a tab whose tag and label are the given text and whose content is the given view.
     */
    private void setupTab(final View view, final String tag) {
        View tabview = createTabView(mTabHost.getContext(), tag);
        TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return view;
            }
        });
        mTabHost.addTab(setContent);
    }

    /**
     * Inflates the tab indicator layout and sets its label text.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Shows each store as a row with picture, name, distance, city and follow toggle. adapterItems
     * is the list handed to ArrayAdapter, so the filter's changes to it are what the list
     * displays.
     */
    public class ShopsAdapter extends ArrayAdapter<CollectionLight>
    {
        private ArrayList<CollectionLight> adapterItems;
        private Context c;

        public ShopsAdapter(Context context, int resource,
                            ArrayList<CollectionLight> objects) {
            super(context, resource, objects);
            this.adapterItems = objects;
            this.c = context;
        }

        /**
         * Returns the store name at a position, read straight from the backing list.
         */
        public String getItemString(int position) {
            return adapterItems.get(position).getStoreName();
        }

        /**
         * Sets the store's follow flag after a follow or unfollow, finding the store through the
         * row position getView stored in the button's tag.
         */
        private FollowCallBack callBack = new FollowCallBack() {
            @Override
            public void didUnFollow(ToggleButton btn) {
                int position = (Integer)btn.getTag();
                CollectionLight store = getItem(position);
                store.setCurUserFollowing(false);
            }

            @Override
            public void didFollow(ToggleButton btn) {
                int position = (Integer)btn.getTag();
                CollectionLight store = getItem(position);
                store.setCurUserFollowing(true);
            }
        };

        /**
         * Inflates a row only when convertView is null, then binds its views to the store at this
         * position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_store_item2, null);
            }
            final CollectionLight store = this.getItem(position);

            NetworkImageView iv = (NetworkImageView) row.findViewById(R.id.store_img);
            if (iv != null) {
                // The picture is loaded through the shared Volley ImageLoader.
                iv.setImageUrl(store.getStorePicture(), mImageLoader);
            }

            TextView tv = (TextView) row.findViewById(R.id.txt_store_name);
            Util.TextViewHelper.setTextIfnotNull(tv, store.getStoreName());

            tv = (TextView) row.findViewById(R.id.txt_store_distance);
            Util.TextViewHelper.setTextIfnotNull(tv, store.getStoreDistance());

            tv = (TextView) row.findViewById(R.id.txt_store_location);
            Util.TextViewHelper.setTextIfnotNull(tv, store.getStoreCity());
            // Tapping the city opens the detail screen with store_info set, as a map info window
            // does.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle b = new Bundle();
                    b.putString("store_id", store.getStorePersonId());
                    b.putString("store_collection_id", store.getStoreCollectionId());
                    b.putBoolean("store_info", true);
                    Util.ActivityHelper.startActivityForResult(getActivity(), StoreDetailActivity.class, REQUEST_CODE_DETAIL, b);
                }
            });
            final ToggleButton mFollowButton = (ToggleButton) row.findViewById(R.id.btn_follow);
            mFollowButton.setChecked(store.getCur_user_following());
            // The position tag lets callBack find the store once the follow request finishes.
            mFollowButton.setTag(position);
            mFollowButton.setOnClickListener(new FollowOnClickListener(store.getStorePersonId(), mFollowButton, c, callBack));
            return row;
        }

        /**
         * Keeps the stores from completeList whose names pass Util.TextHelper.startsWith against
         * the typed text, with its third argument true. performFiltering runs on the filter's
         * worker thread and rewrites adapterItems there. A null constraint leaves the list empty
         * with a count of 0.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // With matches the list and section index are refreshed; with none the list is
                    // invalidated and the index hidden.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                        mViewHolder.mContainerView.createSectionIndex();
                    } else {
                        notifyDataSetInvalidated();
                        mViewHolder.mContainerView.hideSectionIndex();
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    adapterItems.clear();
                    if (constraint != null && completeList != null) {
                        for (CollectionLight store : completeList) {
                            if (Util.TextHelper.startsWith(store.getStoreName(), constraint.toString(), true)) {
                                adapterItems.add(store);
                            }
                        }

                        filterResults.values = adapterItems;
                        filterResults.count = adapterItems.size();
                    }
                    return filterResults;
                }
            };

            return filter;
        }
    }
}
