/*
 * Lets the user pick a store and returns it as a FoursquareStore in the result intent under
 * EXTRA_STORE. Stores near the snap coordinates from the launching intent, or near the map centre,
 * are fetched through Endpoints.getFoursquareStores. They are parsed into storesList and a
 * name-sorted copy and shown in a sectioned list whose two tabs switch between those orders.
 * Typing filters the current tab through the adapter's Filter, which adds two marker entries when
 * nothing matches: one tags a custom store at the map centre, resolved by Geocoder, and one
 * searches elsewhere on the map. Each chosen store is moved to the front of a three-item recent
 * list, kept as JSON in the default SharedPreferences.
 */
package com.allavia.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.adapter.SectionedListAdapter;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.objects.FoursquareStore;
import com.allavia.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * storesList, sortedStores and selectedTab decide what initAdapter shows, and mViewHolder holds
 * the views that every method reaches. Most steps below are driven by view callbacks, network
 * responses and posted runnables, all on the main thread.
 */
public class StoresActivity extends AllaviaSherlockFragmentActivity {

    /**
     * Created only on the map-button paths, so the response handlers check it for null before
     * dismissing it.
     */
    ProgressDialog mProgressDialog;

    public static final String EXTRA_STORE = "store"; // FoursquareStore
    public static final String EXTRA_SNAP_LONGITUDE = "extra_snap_latitude";
    public static final String EXTRA_SNAP_LATITUDE = "extra_snap_longitude";
    /**
     * Key under which the recent stores are kept as one JSON array string, at most three entries,
     * newest first.
     */
    private static final String PREFS_KEY = "sp_stores_recent";

    private StoresAdapter mAdapter;
    /**
     * Kept as strings straight from the intent; a null value or both values equal to "0.0" count
     * as having no location.
     */
    private String mSnapLongitude;
    private String mSnapLatitude;
    private TabHost mTabHost;
    /**
     * 0 means the first tab (storesList in the order the server sent it), 1 means the second tab
     * (sortedStores). Set by the tab listener and restored from saved state.
     */
    private int selectedTab;
    /**
     * Kept at the camera target by the camera-change listener, so it marks the point that
     * map-centre searches and custom stores use.
     */
    private Marker mMarker;
    ViewHolder mViewHolder = new ViewHolder();
    /**
     * Counts the 100 ms retries in initMap; it stops after 30, about three seconds.
     */
    private int mMapRetries = 0;
    private ArrayList<FoursquareStore> storesList = new ArrayList<FoursquareStore>();
    /**
     * Null until the first parseStores or a restore; initAdapter ignores a null list.
     */
    private ArrayList<FoursquareStore> sortedStores;
    /**
     * Loaded from preferences in onCreate and rewritten by addToRecentList.
     */
    private ArrayList<FoursquareStore> recentStoresList = new ArrayList<FoursquareStore>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stores);

        Intent i = getIntent();
        mSnapLatitude = i.getStringExtra(EXTRA_SNAP_LATITUDE);
        mSnapLongitude = i.getStringExtra(EXTRA_SNAP_LONGITUDE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mViewHolder.mSearch = (EditText) findViewById(R.id.edt_StoreSearch);
        mViewHolder.mList = (ListView) findViewById(R.id.stores);
        mViewHolder.mMapFrame = (FrameLayout) findViewById(R.id.mapFrame);
        mViewHolder.mMapSearch = (Button) findViewById(R.id.btn_search);
        mViewHolder.mBtnSearch = (ImageButton) findViewById(R.id.btn_searchStore);
        mViewHolder.mMapFrame.setVisibility(View.GONE);
        Animation fadeInSlow = AnimationUtils.loadAnimation(StoresActivity.this, R.anim.fade_in_slow);
        mViewHolder.mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
        mViewHolder.mViewAnimator.setInAnimation(fadeInSlow);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        setupTabHost();
        initMap();

        // Recent stores are read before any adapter is built, so the first initAdapter call can
        // already show the recent section.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String recentStoresString = prefs.getString(PREFS_KEY, "");
        if (recentStoresString.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(recentStoresString);

                for (int k = 0; k < jsonArray.length(); k++) {
                    FoursquareStore store = new FoursquareStore(jsonArray.getJSONObject(k));
                    recentStoresList.add(store);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                // An unreadable saved string is dropped so the same parse error does not repeat on
                // the next launch; stores parsed before the error stay in the list.
                prefs.edit().remove(PREFS_KEY).commit();
            }
        }

        // On recreation the fetched lists are reused and no download is started, because
        // storesList is no longer empty when the check further down runs.
        if (savedInstanceState != null) {
            storesList = savedInstanceState.getParcelableArrayList("storesList");
            sortedStores = savedInstanceState.getParcelableArrayList("sortedStores");
            selectedTab = savedInstanceState.getInt("selectedTab");

            initAdapter(selectedTab == 0 ? storesList : sortedStores);

            mTabHost.setCurrentTab(selectedTab);

            final String searchText = savedInstanceState.getString("searchText");
            final int scrollIndex = savedInstanceState.getInt("scrollIndexList");
            // Search text and scroll position are reapplied only after the first layout, when the
            // list has rows to scroll to. The text watcher is attached later in onCreate, so
            // setting the text there runs the filter on the restored list.
            ViewTreeObserver viewTreeObserver = mViewHolder.mList.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removed on its first call so a later layout does not reset the text or
                        // scroll again.
                        mViewHolder.mList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        if (searchText != null && !searchText.isEmpty()) {
                            mViewHolder.mSearch.setText(searchText);
                        }
                        mViewHolder.mList.setSelection(scrollIndex);
                    }
                });
            }
        }

        boolean requestAlert = false;
        // With no usable snap location, the user is asked to choose a spot on the map instead. OK
        // opens the map in search mode, and Cancel closes the activity with no result set.
        if (mSnapLatitude == null || mSnapLongitude == null ||
                (mSnapLatitude != null && mSnapLongitude != null && (mSnapLatitude.equals("0.0") && mSnapLongitude.equals("0.0")))) {
            requestAlert = true;
        }

        if (requestAlert) {
            Util.ActivityHelper.showAlert(this, getString(R.string.app_name), getString(R.string.store_tag_location_alert), getString(R.string.generic_ok), getString(R.string.generic_cancel), new AlertCallBack() {

                @Override
                public void didPressPositiveButton() {
                    showMapView();
                    mViewHolder.mMapSearch.setText(R.string.store_tag_btn);
                }

                @Override
                public void didPressNegativeButton() {
                    StoresActivity.this.finish();
                }
            });
        } else if (storesList.size() == 0) {
            setDisplayedChild(R.id.prb_progress);
            downloadData(mSnapLatitude, mSnapLongitude);
        }
        if (mViewHolder.mSearch != null)
            mViewHolder.mSearch.addTextChangedListener(searchTextWatcher);
        if (mViewHolder.mBtnSearch != null) {
            mViewHolder.mBtnSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Util.KeyboardHelper.hideKeyboard(StoresActivity.this);
                    searchForStore();
                }
            });
        }
        // The keyboard's search action and a hardware Enter key press both run the same search as
        // the search button, and the event is consumed only in those cases.
        mViewHolder.mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Util.KeyboardHelper.hideKeyboard(StoresActivity.this);
                    searchForStore();
                    consumed = true;
                }
                return consumed;
            }
        });
        // The button's label selects the mode. With the store_tag_btn label it fetches stores
        // around the map centre. With any other label, such as custom_store_tag_btn set from the
        // placeholder alert, it builds a custom store at the map centre.
        mViewHolder.mMapSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mViewHolder.mMapSearch.getText().toString().equalsIgnoreCase(getString(R.string.store_tag_btn))) {
                    // The map starts sliding away first; the dialog and request follow 100 ms
                    // later.
                    hideMapView();
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mProgressDialog = ProgressDialog.show(StoresActivity.this, getString(R.string.app_name), getString(R.string.map_search_progress),
                                    true, false);
                            downloadData(String.valueOf(mViewHolder.mMap.getCameraPosition().target.latitude),
                                    String.valueOf(mViewHolder.mMap.getCameraPosition().target.longitude));
                        }
                    }, 100);
                } else {
                    mProgressDialog = ProgressDialog.show(StoresActivity.this, getString(R.string.app_name), getString(R.string.generic_wait), true, false);
                    // Posting findAddress after the dialog is shown lets the dialog appear before
                    // the geocoder call runs on the main thread.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            findAddress();
                        }
                    }, 150);
                }
            }
        });
        mViewHolder.mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                // The store's latitude string tells the kinds apart: "999999" is the
                // add-a-custom-store placeholder, "999998" is the search-another-location
                // placeholder, and anything else is a real store that is returned right away.
                final FoursquareStore selectedStore = (FoursquareStore)mAdapter.getItem(position);
                if (selectedStore.getStoreLat().equals("999999")) {
                    Util.KeyboardHelper.hideKeyboard(StoresActivity.this);
                    // This alert's negative button is the one that opens the map in custom-store
                    // mode; its positive button only closes the alert.
                    Util.ActivityHelper.showAlert(StoresActivity.this, getString(R.string.app_name), getString(R.string.custom_store_tag_alert), new AlertCallBack() {

                        @Override
                        public void didPressPositiveButton() {

                        }

                        @Override
                        public void didPressNegativeButton() {
                            mViewHolder.mMapFrame.setVisibility(View.VISIBLE);
                            mViewHolder.mMapSearch.setText(R.string.custom_store_tag_btn);
                            showMapView();
                        }
                    });
                } else if (selectedStore.getStoreLat().equals("999998")) {
                    Util.KeyboardHelper.hideKeyboard(StoresActivity.this);
                    // The watcher is detached while the text is cleared so that clearing does not
                    // start a filter run; it is attached again for later typing.
                    mViewHolder.mSearch.removeTextChangedListener(searchTextWatcher);
                    mViewHolder.mSearch.setText("");
                    mViewHolder.mSearch.addTextChangedListener(searchTextWatcher);
                    Handler h = new Handler();
                    // The map is shown after 300 ms, and the button label is set at once so the
                    // map button searches around the map centre when pressed.
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showMapView();
                        }
                    }, 300);
                    mViewHolder.mMapSearch.setText(R.string.store_tag_btn);
                } else {
                    // The store is recorded as recent before it is returned to the caller.
                    addToRecentList(selectedStore);
                    Intent data = new Intent();
                    data.putExtra(EXTRA_STORE, selectedStore);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys match the ones read in onCreate. The scroll index is the first visible row, which
        // setSelection restores after layout.
        if (storesList != null) {
            savedInstanceState.putParcelableArrayList("storesList", storesList);
            savedInstanceState.putParcelableArrayList("sortedStores", sortedStores);
            savedInstanceState.putInt("selectedTab", selectedTab);

            if (mViewHolder != null) {
                if (mViewHolder.mList != null)
                    savedInstanceState.putInt("scrollIndexList", mViewHolder.mList.getFirstVisiblePosition());
                if (mViewHolder.mSearch != null)
                    savedInstanceState.putString("searchText", mViewHolder.mSearch.getText().toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When isSearchVisible returns true, the press is ignored here. Otherwise an open map is
        // closed first, and the activity is left only when the list is showing.
        if (!isSearchVisible()) {
            if (mViewHolder.mMapFrame.getVisibility() == View.VISIBLE) {
                hideMapView();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Selects a ViewAnimator child by its view id rather than by position, so the layout order of
     * the children does not matter.
     */
    private void setDisplayedChild(int id) {
        final View v = mViewHolder.mViewAnimator.findViewById(id);
        final int index = mViewHolder.mViewAnimator.indexOfChild(v);
        mViewHolder.mViewAnimator.setDisplayedChild(index);
    }

    /**
     * Tab ids are the localized tab titles, and onTabChanged compares tabId against the
     * distance-tab title to set selectedTab.
     */
    private void setupTabHost() {
        mTabHost.setup();
        setupTab(new TextView(this), getString(R.string.tab_sort_by_distance));
        setupTab(new TextView(this), getString(R.string.tab_sort_by_name));

        TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Clearing the text with the watcher detached keeps the filter from running on the
                // old list. The new tab's list is then shown in full, with the recent section
                // again.
                mViewHolder.mSearch.removeTextChangedListener(searchTextWatcher);
                mViewHolder.mSearch.setText("");
                mViewHolder.mSearch.addTextChangedListener(searchTextWatcher);
                mViewHolder.mList.smoothScrollToPosition(0);
                Util.KeyboardHelper.hideKeyboard(StoresActivity.this);

                if (mViewHolder.mMapFrame.getVisibility() == View.VISIBLE) {
                    hideMapView();
                }

                if (tabId.equals(getString(R.string.tab_sort_by_distance))) {
                    selectedTab = 0;
                    initAdapter(storesList);
                } else {
                    selectedTab = 1;
                    initAdapter(sortedStores);
                }
            }
        };
        mTabHost.setOnTabChangedListener(tabChangeListener);
    }

    /**
     * Each tab's content factory returns an empty TextView; the list shown under both tabs is the
     * shared mList, refilled by initAdapter.
     */
    private void setupTab(final View view, final String tag) {
        View tabview = createTabView(mTabHost.getContext(), tag);
        TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return view;
            }
        });
        mTabHost.addTab(setContent);
    }

    /**
     * Inflated with no parent, which is why the lint check is suppressed.
     */
    @SuppressLint("InflateParams")
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * The list slides out and is hidden when that ends, then the map slides in and becomes visible
     * as that animation starts, so only one of the two is on screen at a time.
     */
    private void showMapView() {
        Animation slideOut = AnimationUtils.loadAnimation(StoresActivity.this, R.anim.slide_out_bottom);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mViewHolder.mList.setVisibility(View.GONE);
                Animation slideIn = AnimationUtils.loadAnimation(StoresActivity.this, R.anim.slide_in_bottom);
                slideIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mViewHolder.mMapFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                mViewHolder.mMapFrame.setAnimation(slideIn);
                mViewHolder.mMapFrame.startAnimation(slideIn);
            }
        });
        mViewHolder.mList.setAnimation(slideOut);
        mViewHolder.mList.startAnimation(slideOut);
    }

    /**
     * Mirror of showMapView: the map frame slides out and is hidden, then the list slides back in.
     */
    private void hideMapView() {
        Animation slideOut = AnimationUtils.loadAnimation(StoresActivity.this, R.anim.slide_out_bottom);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mViewHolder.mMapFrame.setVisibility(View.GONE);
                Animation slideIn = AnimationUtils.loadAnimation(StoresActivity.this, R.anim.slide_in_bottom);
                slideIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mViewHolder.mList.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                mViewHolder.mList.setAnimation(slideIn);
                mViewHolder.mList.startAnimation(slideIn);
            }
        });
        mViewHolder.mMapFrame.setAnimation(slideOut);
        mViewHolder.mMapFrame.startAnimation(slideOut);
    }

    private void downloadData(final String lat, final String lng) {
        // Passing null as the query asks for nearby stores with no name filter; searchForStore
        // passes the typed text instead.
        Endpoints.getFoursquareStores(lat, lng, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                try {
                    setDisplayedChild(R.id.lyt_main);
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // A server error or a response with no data array shows the server's message,
                    // or a default one, and closes the activity; a parse failure only shows a
                    // generic alert.
                    if (Rest.hasServerError(response) || !response.has("data")) {
                        Toast.makeText(StoresActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();
                        StoresActivity.this.finish();
                    } else {
                        parseStores(response.getJSONArray("data"));
                    }
                } catch (final Exception e) {
                    Util.ActivityHelper.showAlert(StoresActivity.this, getString(R.string.generic_error), getString(R.string.generic_problem));
                    Log.d("EX", e.toString());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                // A network or Volley error also closes the activity, so the caller gets no
                // result.
                VolleyLog.e("Error: ", error.getMessage());
                Toast.makeText(StoresActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                StoresActivity.this.finish();
            }
        });
    }

    private void searchForStore() {
        if (mViewHolder.mMapFrame.getVisibility() == View.VISIBLE) {
            hideMapView();
        }

        final String lat;
        final String lng;
        // Snap coordinates win whenever present and not both "0.0"; otherwise the search centres
        // on the current map target, which is the blue marker.
        if (mSnapLatitude != null && mSnapLongitude != null && (!mSnapLatitude.equals("0.0") || !mSnapLongitude.equals("0.0"))) {
            lat = mSnapLatitude;
            lng = mSnapLongitude;
        } else {
            lat = String.valueOf(mViewHolder.mMap.getCameraPosition().target.latitude);
            lng = String.valueOf(mViewHolder.mMap.getCameraPosition().target.longitude);
        }
        // The progress child hides the list until the response handler switches back to the main
        // layout.
        setDisplayedChild(R.id.prb_progress);
        Endpoints.getFoursquareStores(lat, lng, mViewHolder.mSearch.getText().toString(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                try {
                    setDisplayedChild(R.id.lyt_main);
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    if (Rest.hasServerError(response) || !response.has("data")) {
                        Toast.makeText(StoresActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();
                        StoresActivity.this.finish();
                    } else {
                        parseStores(response.getJSONArray("data"));
                    }
                } catch (final Exception e) {
                    Util.ActivityHelper.showAlert(StoresActivity.this, getString(R.string.generic_error), getString(R.string.generic_problem));
                    Log.d("EX", e.toString());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                Toast.makeText(StoresActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                StoresActivity.this.finish();
            }
        });
    }

    /**
     * Replaces the contents of storesList in place, then rebuilds the sorted copy and the adapter
     * for the current tab.
     */
    private void parseStores(final JSONArray storesArray) throws JSONException {
        storesList.clear();
        for (int i = 0; i < storesArray.length(); i++) {
            FoursquareStore store = new FoursquareStore(storesArray.getJSONObject(i));
            storesList.add(store);
        }

        generateSortedList();

        initAdapter(selectedTab == 0 ? storesList : sortedStores);
    }

    private void generateSortedList() {
        // A new list each time, so sorting does not reorder storesList. Names compare
        // case-insensitively in the default locale, for example "apple" sorts before "Banana".
        sortedStores = new ArrayList<FoursquareStore>(storesList);
        Collections.sort(sortedStores, new Comparator<FoursquareStore>() {

            @Override
            public int compare(final FoursquareStore store1, final FoursquareStore store2) {
                return store1.getStoreName().toLowerCase(Locale.getDefault()).compareTo(store2.getStoreName().toLowerCase(Locale.getDefault()));
            }
        });
    }

    private void initAdapter(final ArrayList<FoursquareStore> adapterStoresList) {
        // The first call creates the adapter and attaches it to the list, and later calls refill
        // the same adapter and notify it.
        boolean isNew = (mAdapter == null);
        boolean skipRecentStores = false;

        if (adapterStoresList != null) {
            if (isNew) {
                mAdapter = new StoresAdapter(this);
            } else {
                mAdapter.clear();
                // A filtered list that starts with the "999999" placeholder means nothing matched.
                // The recent section is then left out and the stores section has no title, so the
                // placeholder is item 0, which findAddress relies on.
                skipRecentStores = (adapterStoresList.size() > 0 && adapterStoresList.get(0).getStoreLat().equals("999999"));
            }

            // Recent stores show only while the search box is empty, so filtered results are not
            // mixed with them.
            if (recentStoresList.size() > 0 && !skipRecentStores && mViewHolder.mSearch.getText().toString().length() == 0) {
                mAdapter.addSection(getString(R.string.recent_stores), recentStoresList);
            }

            if (adapterStoresList.size() > 0) {
                mAdapter.addSection(skipRecentStores ? null : getString(R.string.generic_stores), adapterStoresList);
            }

            if (isNew) {
                mViewHolder.mList.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The map from getMap can be null while the fragment is not ready, so this retries every 100
     * ms, at most 30 times. If the map never arrives, mMap stays null.
     */
    private void initMap() {
        final SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mViewHolder.mMap = null;
        if (mapFrag != null)
            mViewHolder.mMap = mapFrag.getMap();
        if (mViewHolder.mMap == null) {
            if (mMapRetries < 30) {
                mMapRetries++;
                Handler h = new Handler();
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        initMap();
                    }
                }, 100);
            }
        } else {
            mViewHolder.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mViewHolder.mMap.setIndoorEnabled(true);
            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(mViewHolder.mMap.getCameraPosition().target);
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            mMarker = mViewHolder.mMap.addMarker(markerOptions);

            // A fixed default centre at zoom 11, replaced by the snap coordinates at zoom 14 when
            // they exist and parse.
            LatLng pinPos = new LatLng(40.766933, -73.968925);
            int zoomLevel = 11;
            if (mSnapLatitude != null && mSnapLongitude != null && (!mSnapLatitude.equals("0.0") || !mSnapLongitude.equals("0.0"))) {
                try {
                    // If parsing fails, the catch keeps the default centre and zoom.
                    pinPos = new LatLng(Float.parseFloat(mSnapLatitude), Float.parseFloat(mSnapLongitude));
                    zoomLevel = 14;
                } catch (final Exception e) {
                }

            }
            // The camera and marker both move to pinPos. Because the camera animates, the change
            // listener keeps moving the marker to each new target.
            final CameraPosition cameraPosition = new CameraPosition.Builder().target(pinPos).zoom(zoomLevel).bearing(0).tilt(15).build();
            mMarker.setPosition(pinPos);

            mViewHolder.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            mViewHolder.mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    // update center marker
                    mMarker.setPosition(position.target);
                }
            });
        }
    }

    private void findAddress() {
        // This takes item 0 to be the "999999" placeholder that getFilter adds when nothing
        // matches. initAdapter leaves out the recent section in that case so the placeholder can
        // come first. Its fields are then overwritten with the typed name, an empty address and
        // the map-centre coordinates, so the result carries neither the marker value nor the
        // placeholder's instructions.
        FoursquareStore customStore = (FoursquareStore) mAdapter.getItem(0);
        // The typed search text becomes the store name, and the address starts empty in case
        // geocoding finds nothing.
        customStore.setStoreName(mViewHolder.mSearch.getText().toString());
        customStore.setStoreAddress("");
        customStore.setStoreLat(String.valueOf(mViewHolder.mMap.getCameraPosition().target.latitude));
        customStore.setStoreLong(String.valueOf(mViewHolder.mMap.getCameraPosition().target.longitude));
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for one address at the map centre. When one is found, city, country and state
            // come from it, along with the address: its first line if it has any, else its
            // thoroughfare.
            List<Address> addresses = geocoder.getFromLocation(mViewHolder.mMap.getCameraPosition().target.latitude,
                    mViewHolder.mMap.getCameraPosition().target.longitude, 1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                customStore.setStoreCity(address.getLocality());

                if (address.getMaxAddressLineIndex() >= 0) {
                    customStore.setStoreAddress(address.getAddressLine(0));
                }
                else {
                    customStore.setStoreAddress(address.getThoroughfare());
                }
                customStore.setStoreCountry(address.getCountryName());
                customStore.setStoreState(address.getAdminArea());
            }
            mProgressDialog.dismiss();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The custom store is recorded and returned even when the geocoder throws, keeping the
        // name and coordinates set above.
        addToRecentList(customStore);
        Intent data = new Intent();
        data.putExtra(EXTRA_STORE, customStore);
        setResult(RESULT_OK, data);
        finish();
    }

    private void addToRecentList(FoursquareStore store) {
        // A store counts as already recent when both name and address match, ignoring case. If
        // none match, storeIndex ends equal to the list size and nothing is removed.
        int storeIndex = 0;
        for(FoursquareStore recentStore: recentStoresList) {
            if (recentStore.getStoreName().equalsIgnoreCase(store.getStoreName()) &&
                    recentStore.getStoreAddress().equalsIgnoreCase(store.getStoreAddress())) {
                break;
            }
            storeIndex++;
        }
        if (storeIndex < recentStoresList.size()) {
            recentStoresList.remove(storeIndex);
        }
        // Newest goes first, and the list is trimmed to three. For example, with recents [A, B, C]
        // and B chosen again, B is removed and re-added in front, giving [B, A, C]; choosing a new
        // D gives [D, B, A, C], and C is dropped.
        recentStoresList.add(0, store);
        if (recentStoresList.size() > 3) {
            recentStoresList.remove(recentStoresList.size() - 1);
        }

        // The whole list is written back as one JSON string under PREFS_KEY, in the same format
        // onCreate reads.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < recentStoresList.size(); i++) {
            jsonArray.put(recentStoresList.get(i).getJSONObject());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString(PREFS_KEY, jsonArray.toString()).commit();
    }

    @SuppressLint("InflateParams")
    public class StoresAdapter extends SectionedListAdapter<FoursquareStore> {

        public StoresAdapter(final Context context) {

            // Starts with an empty items list; sections are added by initAdapter through
            // addSection.
            items = new ArrayList<FoursquareStore>();
        }

        @Override
        protected View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
            View row = convertView;
            // Only rows tagged "headerRow" are reused as headers, and any other recycled row is
            // replaced by a freshly inflated header.
            if ((row == null) || ((row != null) && ((row.getTag() == null) || !row.getTag().equals("headerRow")))) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_list_header, null);
                row.setTag("headerRow");
            }

            final String headerText = getHeaderTitle(position);

            TextView tv = (TextView) row.findViewById(R.id.txt_section_title);
            Util.TextViewHelper.setTextIfnotNull(tv, headerText);

            return row;
        }

        @Override
        protected View getItemView(final int position, final View convertView, final ViewGroup parent) {
            View row = convertView;
            // Item rows are never tagged, so any recycled row without the header tag can be reused
            // here, while a header row is replaced.
            if ((row == null) || ((row != null) && ((row.getTag() != null) && (row.getTag().equals("headerRow"))))) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_foursquare_item, null);
            }

            // Holds the store's name on the first line and its address on the second; the marker
            // entries carry their titles and instructions in those two fields.
            FoursquareStore store = (FoursquareStore) getItem(position);

            TextView tv = (TextView) row.findViewById(R.id.listItem);
            Util.TextViewHelper.setTextIfnotNull(tv, store.getStoreName());
            tv = (TextView) row.findViewById(R.id.subListItem);
            Util.TextViewHelper.setTextIfnotNull(tv, store.getStoreAddress());

            return row;
        }

        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults filterResults = new FilterResults();

                    final ArrayList<FoursquareStore> filteredStoresList = new ArrayList<FoursquareStore>();
                    // Filters the list of the selected tab. An empty constraint matches every
                    // store, because contains("") is true. A null constraint leaves values null,
                    // which initAdapter ignores.
                    if (constraint != null && storesList != null) {
                        for (final FoursquareStore store : selectedTab == 1 && sortedStores != null ? sortedStores : storesList) {
                            if (store.getStoreName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                                filteredStoresList.add(store);
                            }
                        }
                        // With no match, two entries are added in place of results: the "999999"
                        // entry to add the typed name as a custom store and the "999998" entry to
                        // search elsewhere on the map. Their titles are format strings that take
                        // the typed text.
                        if (filteredStoresList.size() == 0) {
                            filteredStoresList.add(new FoursquareStore(String.format(
                                    getString(R.string.choose_store_add_title), constraint.toString()), "999999",
                                    getString(R.string.choose_store_add_instructions)));
                            filteredStoresList.add(new FoursquareStore(String.format(
                                    getString(R.string.store_search_other_location), constraint.toString()),
                                    "999998", getString(R.string.store_search_other_location_detail)));
                        }
                        filterResults.values = filteredStoresList;
                        filterResults.count = filteredStoresList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread and refills the adapter with the filtered list, or
                    // does nothing when values is null.
                    initAdapter((ArrayList<FoursquareStore>) results.values);
                }
            };
        }
    }

    /**
     * Each edit filters the current tab's list, once the adapter exists.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            if (mAdapter != null)
                mAdapter.getFilter().filter(s);
        }
    };

    /**
     * Holds the activity's views and the map, filled in onCreate and initMap and reached through
     * mViewHolder everywhere else.
     */
    private class ViewHolder {
        private ListView mList;
        private GoogleMap mMap;
        private EditText mSearch;
        private FrameLayout mMapFrame;
        private Button mMapSearch;
        private ImageButton mBtnSearch;
        private ViewAnimator mViewAnimator;
    }
}
