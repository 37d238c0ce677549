/*
 * Shows one user's profile: header details, a follow toggle, and a three-tab grid of Loves, Stores
 * and Snaps. The profile JSON is fetched once (getProfileData), cached as a string in
 * mJsonDataString, and parsed by parseUserData into one adapter per tab. The adapters are kept in
 * gridAdapters, whose order matches the tab order. All tabs share one PagingGridView, and
 * checkAdapterHasData swaps the adapter or a placeholder in when the tab changes. The cache lets
 * onResume and a recreated screen rebuild without the network. The receiver registered in onPause,
 * or a new intent, clears it so the next onResume fetches again.
 */
package com.allavia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.adapter.GridImagesAdapter;
import com.allavia.adapter.PagingAdapter;
import com.allavia.auth.AllaviaSession;
import com.allavia.customviews.PagingGridView;
import com.allavia.interfaces.FollowCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.Collection;
import com.allavia.rest.objects.ImageMin;
import com.allavia.rest.objects.UserItem;
import com.allavia.ui.Listeners.FollowOnClickListener;
import com.allavia.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Screen to show a given user profile.
 *
 */

public class UserProfileActivity extends AllaviaSherlockFragmentActivity {

    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SELECTED_TAB = "extra_selected_tab";
    /**
     * Pixel widths are computed once, when the class is initialised. Store rows get the wider
     * column.
     */
    private static final int GRID_COLUMN_WIDTH = Util.ScreenHelper.convertDpToPixels(170);
    private static final int GRID_STORE_WIDTH = Util.ScreenHelper.convertDpToPixels(260);
    private ImageLoader mImageLoader;
    private String mUserId;
    /**
     * Raw JSON array from the last profile response. When it is non-null, onResume rebuilds the
     * screen from it instead of calling the server. Setting it to null forces a refetch.
     */
    private String mJsonDataString;
    /**
     * Index 0 is Loves, 1 is Stores and 2 is Snaps, matching the tab order. The list is null from
     * onStop until the next onResume recreates it, and every reader checks for that.
     */
    private ArrayList<UserAdapter> gridAdapters; //One for Category
    private int mSelectedTab = 0; // Tab selected, Loves - Stores - Snaps
    /**
     * Parsed from the server's followers_count, then adjusted locally by follow and unfollow so
     * the label updates without reloading.
     */
    private int userFollowerCount;
    private PhotoChangeReceiver myReceiver = null; //Broadcast receiver for detecting and refresh profile
    /**
     * The flag stops the receiver being registered or unregistered twice across onPause, onResume
     * and onDestroy.
     */
    private Boolean myReceiverIsRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        myReceiver = new PhotoChangeReceiver();
        Intent i = getIntent();
        // A missing or empty id falls back to the logged-in user's own profile. With no valid
        // session, the screen closes and opens login.
        mUserId = i.getStringExtra(EXTRA_USER_ID);
        mSelectedTab = i.getIntExtra(EXTRA_SELECTED_TAB, 0);
        if (mUserId == null || mUserId.isEmpty()) {
            if (AllaviaSession.isValid(this)) {
                mUserId = AllaviaSession.getCurUserId(getApplicationContext());
            } else {
                //If we are calling the screen without user logged in, not valid, finish the screen.
                finish();
                // The login screen starts with this class name to return to.
                Bundle b = new Bundle();
                // Login receives this class name under "returnScreen".
                b.putString("returnScreen", UserProfileActivity.class.getName());
                Util.ActivityHelper.startActivity(this, LoginActivity.class, b);
                return;
            }
        }
        mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Restored values override the intent's tab. A bundle saved without data holds neither
        // key, so the cache stays null and the tab reads as 0.
        if (savedInstanceState != null) {
            mJsonDataString = savedInstanceState.getString("jsonData");
            mSelectedTab = savedInstanceState.getInt("selectedTab");
        }

        // Load animations for ViewAnimator
        Animation fadeInSlow = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);

        // The animator switches between the progress view and the main layout, as driven by
        // setDisplayedChild.
        mViewHolder.mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
        mViewHolder.mViewAnimator.setInAnimation(fadeInSlow);

        mViewHolder.categoriesTabHost = (TabHost) findViewById(R.id.grid_tabhost);
        mViewHolder.mGridView = (PagingGridView) findViewById(R.id.grid_view);
        mViewHolder.mUserName = (TextView) findViewById(R.id.txt_user);
        mViewHolder.mLikes = (TextView) findViewById(R.id.txt_loves);
        mViewHolder.mFollow = (ToggleButton) findViewById(R.id.btn_follow);
        mViewHolder.mUserImage = (NetworkImageView) findViewById(R.id.img_user);
        mViewHolder.mDescription = (TextView) findViewById(R.id.txt_descr);
        mViewHolder.mWebSite = (TextView) findViewById(R.id.txt_web);
        mViewHolder.mFollowers = (TextView) findViewById(R.id.txt_followers);
        mViewHolder.mFollowing = (TextView) findViewById(R.id.txt_following);

        if (mViewHolder.mFollowers != null) {
            // Opens the followers list for the profile user, using whatever id mUserId holds when
            // the view is tapped.
            mViewHolder.mFollowers.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("user_id", mUserId);
                    b.putInt("follow_mode", FollowersActivity.Mode.FOLLOWERS.getValue());
                    Util.ActivityHelper.startActivityOrBringToFront(UserProfileActivity.this, FollowersActivity.class, b);

                }
            });
        }

        if (mViewHolder.mFollowing != null) {
            mViewHolder.mFollowing.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("user_id", mUserId);
                    b.putInt("follow_mode", FollowersActivity.Mode.FOLLOWINGS.getValue());
                    Util.ActivityHelper.startActivityOrBringToFront(UserProfileActivity.this, FollowersActivity.class, b);

                }
            });
        }

        if (mViewHolder.mWebSite != null) {
            mViewHolder.mWebSite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An empty link does nothing. Otherwise the text goes through validateURL
                    // before it is handed to the in-app browser.
                    if (mViewHolder.mWebSite.getText().length() > 0) {
                        Bundle b = new Bundle();
                        b.putString("url", Util.ActivityHelper.validateURL(mViewHolder.mWebSite.getText().toString()));
                        Util.ActivityHelper.startActivityOrBringToFront(UserProfileActivity.this, BrowserActivity.class, b);
                    }
                }
            });
        }

        // The tab host must be set up before tabs are added. The tags are the localized labels,
        // which the change listener compares to find the index, so the order here defines 0, 1 and
        // 2.
        setupGridTabHost(mViewHolder.categoriesTabHost);
        setupTab(new TextView(this), getString(R.string.generic_loves), mViewHolder.categoriesTabHost);
        setupTab(new TextView(this), getString(R.string.menu_shops), mViewHolder.categoriesTabHost);
        setupTab(new TextView(this), getString(R.string.menu_snaps), mViewHolder.categoriesTabHost);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver only listens while the screen is paused. Once it is back in front,
        // reloading is decided right here.
        if (myReceiverIsRegistered) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
        // A fresh list is needed because onStop dropped the old one, and parseUserData fills it
        // again.
        gridAdapters = new ArrayList<UserAdapter>();

        if (mJsonDataString != null) {
            // Rebuilding from cache clears the animations so the cached profile appears without
            // the fade.
            mViewHolder.mViewAnimator.setInAnimation(null);
            mViewHolder.mViewAnimator.setOutAnimation(null);
            try {
                JSONArray jsonArray = new JSONArray(mJsonDataString);
                parseUserData(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            getProfileData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, for example while another screen edits the profile, a RefreshUserProfile
        // broadcast can clear the cache, and the following onResume then refetches.
        if (!myReceiverIsRegistered) {
            registerReceiver(myReceiver, new IntentFilter("com.allavia.allavia.RefreshUserProfile"));
            myReceiverIsRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Adapters and grid contents are released while the screen is hidden. onResume rebuilds
        // them from the cached JSON, so stopping costs no request.
        gridAdapters = null;
        if (mViewHolder.mGridView != null)
            mViewHolder.mGridView.clearGrid();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myReceiverIsRegistered) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
        // View references are dropped so the holder keeps no views after destruction.
        mViewHolder.clear();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Only an intent carrying a user id changes the profile. Clearing the cache makes the
            // onResume that follows load the new user.
            if (intent.hasExtra(UserProfileActivity.EXTRA_USER_ID)) {
                mUserId = intent.getStringExtra(UserProfileActivity.EXTRA_USER_ID);
                mSelectedTab = intent.getIntExtra(UserProfileActivity.EXTRA_SELECTED_TAB, 0);
                if (mUserId != null) {
                    mJsonDataString = null;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Data and tab are saved together, and only when there is data.
        if (mJsonDataString != null) {
            savedInstanceState.putString("jsonData", mJsonDataString);
            savedInstanceState.putInt("selectedTab", mSelectedTab);
        }
    }

    /**
     * Selects an animator child by view id rather than by position, so the order of children in
     * the layout does not matter.
     */
    private void setDisplayedChild(int id) {
        View v = mViewHolder.mViewAnimator.findViewById(id);
        int index = mViewHolder.mViewAnimator.indexOfChild(v);
        mViewHolder.mViewAnimator.setDisplayedChild(index);
    }

    private void setupGridTabHost(TabHost mTabHost) {
        mTabHost.setup();
        // Maps the tab tag back to its index. Nothing happens while gridAdapters is null (after
        // onStop) or shorter than the index, for example before parsing has filled it.
        TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (gridAdapters != null) {
                    int selectedTab = -1;
                    if (tabId.equals(getString(R.string.generic_loves))) //Button "Loves" pressed
                        selectedTab = 0;
                    else if (tabId.equals(getString(R.string.menu_shops))) //Button "Shops" pressed
                        selectedTab = 1;
                    else if (tabId.equals(getString(R.string.menu_snaps))) //Button "Snaps" pressed
                        selectedTab = 2;

                    if (selectedTab >= 0 && selectedTab < gridAdapters.size()) {
                        checkAdapterHasData(selectedTab);
                    }
                }
            }
        };
        mTabHost.setOnTabChangedListener(tabChangeListener);
    }

    private void setupTab(final View view, final String tag, TabHost mTabHost) {
        View tabview = createTabView(mTabHost.getContext(), tag);
        // Each tab's content is just the empty TextView passed in. The real content is the shared
        // grid outside the tab host.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return view;
            }
        });
        mTabHost.addTab(tabSpec);
    }

    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Requires gridAdapters to hold an entry at selectedTab. The index is stored in mSelectedTab,
     * so it is the one saved in onSaveInstanceState.
     */
    private void checkAdapterHasData(int selectedTab) {
        if (gridAdapters != null) {
            PagingAdapter<ImageMin> gridAdapter = gridAdapters.get(selectedTab);
            mSelectedTab = selectedTab;
            LinearLayout placeHolder = (LinearLayout) findViewById(R.id.lyt_placeholder);
            TextView placeHolderText = (TextView) findViewById(R.id.txt_placeholder);
            // An empty category hides the grid and shows a tab-specific image and text. Index 0
            // gets loves, 1 gets stores, and any other index gets snaps.
            if (gridAdapter.getCount() == 0) {
                mViewHolder.mGridView.setVisibility(View.GONE);
                if (placeHolder != null) {
                    ImageView iv = (ImageView) findViewById(R.id.image_placeholder);
                    if (iv != null) {
                        if (selectedTab == 0) {
                            iv.setImageResource(R.drawable.placeholder_loves);
                            Util.TextViewHelper.setTextIfnotNull(placeHolderText, getString(R.string.no_loves));
                        } else if (selectedTab == 1) {
                            iv.setImageResource(R.drawable.placeholder_stores);
                            Util.TextViewHelper.setTextIfnotNull(placeHolderText, getString(R.string.no_stores));
                        } else {
                            iv.setImageResource(R.drawable.placeholder_snaps);
                            Util.TextViewHelper.setTextIfnotNull(placeHolderText, getString(R.string.no_snaps));
                        }
                    }

                    placeHolder.setVisibility(View.VISIBLE);
                }
            } else {
                // The Stores tab uses the wider column and opens the tapped store's details. Other
                // tabs reset to the normal width and remove the click handler, so a store handler
                // cannot linger after switching tabs.
                if (mSelectedTab == 1) { //Stores
                    mViewHolder.mGridView.setColumnWidth(GRID_STORE_WIDTH);
                    mViewHolder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The cast holds because this listener is only set while the Stores
                            // adapter is in the grid.
                            StoreAdapter adapter = (StoreAdapter) mViewHolder.mGridView.getAdapter();
                            Collection coll = adapter.getItem(position);
                            Bundle b = new Bundle();
                            b.putString("store_id", coll.getUserId());
                            b.putBoolean("store_info", false);
                            Util.ActivityHelper.startActivityOrBringToFront(UserProfileActivity.this, StoreDetailActivity.class, b);
                        }
                    });
                } else {
                    mViewHolder.mGridView.setColumnWidth(GRID_COLUMN_WIDTH);
                    mViewHolder.mGridView.setOnItemClickListener(null);
                }
                // The paging offset passed to the grid is 5 on Wi-Fi and 3 otherwise.
                if (Util.ConnectivityHelper.isConnectedToWifi(this))
                    mViewHolder.mGridView.setPagingOffset(5);
                else
                    mViewHolder.mGridView.setPagingOffset(3);
                mViewHolder.mGridView.setGridAdapter(gridAdapter);
                mViewHolder.mGridView.setVisibility(View.VISIBLE);
                if (placeHolder != null)
                    placeHolder.setVisibility(View.GONE);
            }
        }
    }

    private void getProfileData() {
        // The progress view is shown until parseUserData switches to the main layout.
        setDisplayedChild(R.id.prb_progress);
        Endpoints.loadUserProfile(mUserId, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {

                    // A server-reported error shows its message and closes the screen. A failure
                    // while parsing shows an alert instead, leaving whichever child was last
                    // displayed.
                    if (!Rest.hasServerError(response)) {
                        JSONArray dataArray = response.getJSONArray("data");
                        parseUserData(dataArray);

                    } else {
                        Toast.makeText(UserProfileActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    Util.ActivityHelper.showAlert(UserProfileActivity.this, getString(R.string.generic_error), getString(R.string.generic_problem));
                    Log.d("EX", e.toString());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure shows Volley's message briefly and closes the screen.
                VolleyLog.e("Error: ", error.getMessage());
                Toast.makeText(UserProfileActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void parseUserData(JSONArray jsonDataArray) throws JSONException {
        setDisplayedChild(R.id.lyt_main);
        // The cache is stored before anything else is read, so a later onResume or state save can
        // rebuild the same screen.
        mJsonDataString = jsonDataArray.toString();
        // Only the first element of the array is read; it holds the user's fields together with
        // the snaps and stores arrays.
        JSONObject userData = (JSONObject) jsonDataArray.get(0);
        setupUI(userData);

        JSONArray categories = userData.getJSONArray("snaps");

        for (int i = 0; i < categories.length(); i++) {
            JSONObject categoryData = (JSONObject) categories.get(i);
            String name = categoryData.getString("name");
            // These two named categories are skipped, so they never get a tab.
            if (!name.equalsIgnoreCase("My Comments") && !name.equalsIgnoreCase("My Stores\' Snaps")) {
                ArrayList<ImageMin> snapsList = new ArrayList<ImageMin>();
                JSONArray images = categoryData.getJSONArray("items");
                for (int k = 0; k < images.length(); k++) {
                    JSONObject snapData = (JSONObject) images.get(k);
                    ImageMin snap = new ImageMin(snapData);
                    snapsList.add(snap);
                }
                String categoryId = categoryData.getString("id");
                // max_items arrives as a string and is parsed to an int cap for the adapter.
                int maxCount = Integer.parseInt(categoryData.getString("max_items"));
                UserAdapter categoryAdapter = new UserAdapter(this, snapsList, categoryId, mViewHolder.mGridView.getColumnWidthCompat());
                categoryAdapter.setMaxCount(maxCount);
                //Insert in appropriate position
                int insertionIndex = gridAdapters != null ? gridAdapters.size() : 0;
                // My Loves is forced to index 0 whatever its position in the response. Other
                // categories are appended in response order.
                if (name.equalsIgnoreCase("My Loves")) //Make sure this get inserted first
                    insertionIndex = 0;
                if (gridAdapters != null)
                    gridAdapters.add(insertionIndex, categoryAdapter);
            }
        }

        // Stores are inserted at index 1, between Loves and the rest. For example, categories [My
        // Snaps, My Loves] give [Loves, Snaps] after the loop, and this step gives [Loves, Stores,
        // Snaps], matching the tabs. Index 1 is only valid once the loop has added at least one
        // adapter.
        JSONArray stores = userData.getJSONArray("stores");
        ArrayList<Collection> storesList = new ArrayList<Collection>();

        for (int k = 0; k < stores.length(); k++) {
            JSONObject storeData = (JSONObject) stores.get(k);
            Collection coll = new Collection(storeData);
            storesList.add(coll);
        }
        StoreAdapter adapter = new StoreAdapter(this, storesList);

        if (gridAdapters != null)
            gridAdapters.add(1, adapter);

        // Changing the current tab fires the change listener, which loads the grid. When the tab
        // is already current no event fires, so the grid is loaded directly.
        if (mSelectedTab != 0) //Not default, then activate given selected Tab.
            if (mSelectedTab != mViewHolder.categoriesTabHost.getCurrentTab())
                mViewHolder.categoriesTabHost.setCurrentTab(mSelectedTab);
            else
                checkAdapterHasData(mSelectedTab);
        else
            checkAdapterHasData(0);
    }

    private void setupUI(JSONObject userdata) {
        try {
            Util.TextViewHelper.setTextIfnotNull(mViewHolder.mUserName, userdata.getString("user_name"));
            Util.TextViewHelper.setTextIfnotNull(mViewHolder.mLikes, userdata.getString("love_received"));
            Util.TextViewHelper.setTextIfnotNull(mViewHolder.mDescription, userdata.getString("description"));
            // Each optional text view is filled and then shown or hidden based on the same value.
            Util.TextViewHelper.showHideTextView(mViewHolder.mDescription, userdata.getString("description"));
            Util.TextViewHelper.setTextIfnotNull(mViewHolder.mWebSite, userdata.getString("url"));
            Util.TextViewHelper.showHideTextView(mViewHolder.mWebSite, userdata.getString("url"));
            String followers = userdata.getString("followers_count") + " " + getString(R.string.generic_followers);
            String following = userdata.getString("followings_count") + " " + getString(R.string.generic_following);
            // followers_count is parsed as an integer here, while the label above uses the raw
            // string.
            userFollowerCount = Integer.valueOf(userdata.getString("followers_count"));
            Util.TextViewHelper.setTextIfnotNull(mViewHolder.mFollowers, followers);
            Util.TextViewHelper.setTextIfnotNull(mViewHolder.mFollowing, following);
            mViewHolder.mUserImage.setDefaultImageResId(R.drawable.avatar_female);
            if (!userdata.getString("user_image_url").isEmpty()) {
                // The URL is first passed to VolleySingleton.removeImageFromCache before it is set
                // on the view.
                VolleySingleton.removeImageFromCache(userdata.getString("user_image_url"));
                mViewHolder.mUserImage.setImageUrl(userdata.getString("user_image_url"), mImageLoader);
            }
            final UserItem userItem = new UserItem(userdata);
            // The follow toggle only appears on other users' profiles. Its starting state comes
            // from the parsed UserItem.
            if (TextUtils.equals(mUserId, AllaviaSession.getCurUserId(getApplicationContext()))) {
                //User views own profile, hide the follow button
                mViewHolder.mFollow.setVisibility(View.GONE);
            } else {
                mViewHolder.mFollow.setVisibility(View.VISIBLE);
                mViewHolder.mFollow.setChecked(userItem.getFollowing());
                mViewHolder.mFollow.setOnClickListener(new FollowOnClickListener(userItem.getUserId(), mViewHolder.mFollow, this, new FollowCallBack() {

                    @Override
                    public void didUnFollow(ToggleButton btn) {
                        userItem.setFollow(false);
                        // The label changes by one locally, so 12 followers becomes 13 after a
                        // follow and returns to 12 after an unfollow.
                        userFollowerCount -= 1;
                        updateFollowers();
                    }

                    @Override
                    public void didFollow(ToggleButton btn) {
                        userItem.setFollow(true);
                        userFollowerCount += 1;
                        updateFollowers();
                    }
                }));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateFollowers() {
        String followers = String.valueOf(userFollowerCount) + " " + getString(R.string.generic_followers);
        Util.TextViewHelper.setTextIfnotNull(mViewHolder.mFollowers, followers);
    }

    /**
     * Holds the view references looked up in onCreate. The lifecycle methods check some of them
     * for null because onDestroy clears them all.
     */
    private class ViewHolder {
        private ViewAnimator mViewAnimator;
        private PagingGridView mGridView;
        private TextView mUserName;
        private TextView mLikes;
        private ToggleButton mFollow;
        private NetworkImageView mUserImage;
        private TextView mDescription;
        private TextView mWebSite;
        private TextView mFollowers;
        private TextView mFollowing;
        private TabHost categoriesTabHost;




        public void clear() {
            mViewAnimator = null;
            mGridView = null;
            mUserName = null;
            mLikes = null;
            mFollow = null;
            mUserImage = null;
            mDescription = null;
            mWebSite = null;
            mFollowers = null;
            mFollowing = null;
            categoriesTabHost = null;
        }
    }

    ViewHolder mViewHolder = new ViewHolder();

    /**
     * Grid adapter for one category. It carries the category id used to request further pages.
     */
    public class UserAdapter extends GridImagesAdapter {
        private String CategoryId;

        public UserAdapter(Context c, ArrayList<ImageMin> list, String categoryId, int gridColumnWidth) {
            super(c, list, UserProfileActivity.this.mImageLoader, gridColumnWidth);
            CategoryId = categoryId;
        }

        @Override
        public void needNewData() {
            // setIsLoading is set to true before the request and cleared in both callbacks.
            setIsLoading(true);
            // The current item count is the offset and 30 is the page size. With 30 items shown,
            // the next call asks for items starting at offset 30.
            Endpoints.loadUserProfilePagingData(mUserId, CategoryId, getCount(), 30,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (!Rest.hasServerError(response)) {
                                    JSONArray newImages = response.getJSONArray("categories");
                                    // The page arrives nested as the items of the first entry
                                    // under categories. Each item is appended, then the grid is
                                    // notified once.
                                    JSONArray jsonArray = newImages.getJSONObject(0).getJSONArray("items");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject image = jsonArray.getJSONObject(i);
                                        ImageMin snap = new ImageMin(image);
                                        addItem(snap);
                                    }
                                    notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Log.d("EX", e.toString());
                            }
                            // Cleared whatever the answer, so a page that failed is asked for
                            // again on the next scroll.
                            setIsLoading(false);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());
                    setIsLoading(false);
                }
            });
        }
    }

    public class PhotoChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache is cleared only when the profile on screen is the logged-in user's own.
            // Other users' profiles keep their cached data.
            if (mUserId.equalsIgnoreCase((AllaviaSession.getCurUserId(getApplicationContext())))) {
                mJsonDataString = null;
            }
        }
    }

    /**
     * Reuses the grid adapter type so it fits in gridAdapters and the shared grid. It ignores the
     * superclass list and serves its own store list, which is why it passes null, an empty id and
     * width 0 up.
     */
    public class StoreAdapter extends UserAdapter {

        private ArrayList<Collection> items;
        private Context c;

        public StoreAdapter(Context c, ArrayList<Collection> list) {
            super(c, null, "", 0);
            this.items = list;
            this.c = c;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Collection getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is reset for the current store rather than
            // left from an earlier one.
            View row = convertView;
            if (row == null) {
                LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = vi.inflate(R.layout.row_store_item, null);
            }
            final Collection item = items.get(position);

            ToggleButton followButton = (ToggleButton) row.findViewById(R.id.btn_follow);
            followButton.setChecked(item.getCurUserFollowing());
            // The row's follow button follows the store's person id, and the callbacks keep the
            // item's state in step so a recycled row shows it correctly.
            followButton.setOnClickListener(new FollowOnClickListener(item.getPersonUserId(), followButton, UserProfileActivity.this, new FollowCallBack() {

                @Override
                public void didUnFollow(ToggleButton btn) {
                    item.setCurUserFollowing(false);

                }

                @Override
                public void didFollow(ToggleButton btn) {
                    item.setCurUserFollowing(true);


                }
            }));

            NetworkImageView iv = (NetworkImageView) row.findViewById(R.id.store_img);
            String imageUrl = item.getStore_image_url();
            if (iv != null) {
                // The image is cleared first, so a recycled row does not keep the previous store's
                // picture when this store has no URL.
                iv.setImageUrl(null, mImageLoader);
                if (!TextUtils.isEmpty(imageUrl)) {
                    iv.setImageUrl(imageUrl, mImageLoader);
                }
            }

            TextView tv = (TextView) row.findViewById(R.id.txt_store_name);
            Util.TextViewHelper.setTextIfnotNull(tv, item.getStoreName());
            tv = (TextView) row.findViewById(R.id.txt_store_distance);
            Util.TextViewHelper.setTextIfnotNull(tv, item.getDistance());

            return row;
        }
    }
}
