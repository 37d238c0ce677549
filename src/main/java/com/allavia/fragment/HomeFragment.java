/*
 * Shows a pull-to-refresh grid of feed images with a category spinner, an optional banner and a
 * saved-state restore path. onCreateView builds the grid, then starts loading either at once after
 * the first layout pass or after waiting up to five seconds for a location fix. setGridData wires
 * the grid, adapter and spinner, and either replays items saved in the Bundle or starts a
 * download. The spinner listener, the lifecycle methods and the like-update receiver share the
 * isfromPause, refreshView, feedItems and categoriesList flags to decide between reusing shown
 * data, refreshing it or downloading again.
 */
package com.allavia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.allavia.R;
import com.allavia.Allavia;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.adapter.ImageMinAdapter;
import com.allavia.customviews.FeedGridView;
import com.allavia.customviews.PullRefreshContainerView;
import com.allavia.interfaces.LocationCallBack;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.CategoryItems;
import com.allavia.rest.objects.ImageMin;
import com.allavia.ui.HomeActivity;
import com.allavia.ui.Listeners.NewLocationListener;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class HomeFragment extends AllaviaSherlockFragment {

    private static final String TAG = HomeFragment.class.getName();

    /**
     * Category id deep-linked through the activity's extraData when the selected tab is "home"; 0
     * means no pending deep link.
     */
    private int feedId = 0;
    
    /**
     * Adapter max count, read in onPause and saved in the Bundle, so a restored or resumed grid
     * can be given the same limit.
     */
    private int maxItems = 0;

    private FeedGridView mGrid;

    private PullRefreshContainerView mContainerView;

    private LinearLayout mRefreshHeader;

    private TextView mRefreshHeaderText;

    private ImageView mRefreshImageView;

    private ProgressBar mRefreshProgress;
    
    /**
     * Spinner position to reselect after a restore; -1 means none, and setGridData resets it to -1
     * once applied.
     */
    private int feedIndex;
    
    /**
     * Non-null only between a state restore and the first spinner selection after it, which clears
     * it so later selections download again.
     */
    private ArrayList<CategoryItems> categoriesList;
    
    private ArrayList<ImageMin> feedItems;
    
    private LikeSyncReceiver myReceiver = null;
    
    /**
     * Guards against registering or unregistering the receiver twice.
     */
    private Boolean myReceiverIsRegistered = false;
    
    private Location mLocation;
    
    private NewLocationListener mLocationListener;
    
    private Timer locationTimer;
    
    /**
     * Set by LikeSyncReceiver while paused; onResume then reloads the current feed instead of
     * reusing shown items.
     */
    private boolean refreshView;
    
    /**
     * True from onPause until the next onResume; while set, setGridData and the spinner listener
     * do nothing.
     */
    private boolean isfromPause;
    
    private boolean bannerVisible = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here but registered only in onPause, so like updates are heard while the
        // fragment is in the background.
        myReceiver = new LikeSyncReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // When there is no container, the layouts are attached at once; otherwise the framework
        // adds the returned view.
        boolean attach = false;
        if(container == null){
            attach = true;
        }

        View layout = inflater.inflate(R.layout.fragment_home, container, attach);
        
        View headerView = inflater.inflate(R.layout.refresh_header, container, attach);
        mRefreshHeader = (LinearLayout) headerView
                .findViewById(R.id.refreshHeader);
        mRefreshHeaderText = (TextView) headerView
                .findViewById(R.id.txt_refresh);
        mRefreshImageView = (ImageView) headerView
                .findViewById(R.id.img_refresh);
        mRefreshProgress = (ProgressBar) headerView
                .findViewById(R.id.prg_refresh);

        mContainerView = (PullRefreshContainerView) layout.findViewById(R.id.container);
        mContainerView.setRefreshHeader(mRefreshHeader);

        // Built in code, not inflated, and handed to the pull-to-refresh container below.
        mGrid = new FeedGridView(getActivity());

        if (isTablet) {
            mGrid.setColumnWidth(Util.ScreenHelper.convertDpToPixels(240));
        }
        else {
            mGrid.setColumnWidth(Util.ScreenHelper.convertDpToPixels(170));
        }
        mGrid.setGravity(Gravity.CENTER);
        mGrid.setHorizontalSpacing(0);
        mGrid.setVerticalSpacing(0);
        // AUTO_FIT: the column count follows the grid width.
        mGrid.setNumColumns(GridView.AUTO_FIT);
        // With zero spacing and ignoring padding, a 360 dp wide phone fits 360 / 170 = 2 columns,
        // and the spare 20 dp is split so each column becomes 180 dp wide.
        mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        if (Allavia.AppConfig.BuildMode.DEBUG == Allavia.AppConfig.MODE) {
            WindowManager wm = (WindowManager) Allavia.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics ();
            display.getMetrics(outMetrics);
            // Logs the width in dp as pixels divided by density, for example 1080 / 3.0 = 360.0.
            Log.d("MEASURE",
                    "width: " + outMetrics.widthPixels + " density:"
                            + outMetrics.density + " available width:"
                            + outMetrics.widthPixels / outMetrics.density);

        }

        mContainerView.setGrid(mGrid);

        mContainerView
                .setOnChangeStateListener(new PullRefreshContainerView.OnChangeStateListener() {

                    @Override
                    public void onChangeState(
                            PullRefreshContainerView container, int state) {
                        switch (state) {
                            // pull finished / pulling
                            case PullRefreshContainerView.STATE_IDLE:
                            // Idle and pull share the same header: arrow shown, spinner hidden.
                            case PullRefreshContainerView.STATE_PULL:
                                mRefreshHeaderText
                                        .setText(R.string.refresh_pull);
                                mRefreshProgress.setVisibility(View.GONE);
                                mRefreshImageView.setVisibility(View.VISIBLE);
                                break;
                            // release to refresh
                            case PullRefreshContainerView.STATE_RELEASE:
                                mRefreshHeaderText
                                        .setText(R.string.refresh_release);
                                break;
                            // refreshing
                            case PullRefreshContainerView.STATE_LOADING:
                                mRefreshHeaderText
                                        .setText(R.string.refresh_loading);
                                mRefreshProgress.setVisibility(View.VISIBLE);
                                mRefreshImageView.setVisibility(View.GONE);
                                // Reloads whatever feed the grid holds, passing true to
                                // startDownload where the spinner and resume paths pass false.
                                if (mViewHolder.mFeedGrid != null) {
                                    int feed = mViewHolder.mFeedGrid.getFeed();
                                    mViewHolder.mFeedGrid.setFeed(feed);
                                    mViewHolder.mFeedGrid.startDownload(true);
                                }
                                break;
                        }
                    }
                });

        feedIndex = -1;
        if (savedInstanceState != null) {
            // A restored Bundle replaces the deep link: feedId stays 0 and the saved spinner
            // position, categories, items and max count are used instead.
            feedIndex = savedInstanceState.getInt("feedindex", -1);
            categoriesList = savedInstanceState.getParcelableArrayList("categoriesList");
            feedItems = savedInstanceState.getParcelableArrayList("feedItems");
            maxItems = savedInstanceState.getInt("maxItems", 0);
        }
        else {
            String feedIdStr = ((HomeActivity) getActivity()).extraData;
            String selectedTabData = ((HomeActivity) getActivity()).selectedTabData;
            if (feedIdStr != null && selectedTabData != null && selectedTabData.equals("home")) {
                // feedIndex 0 marks that a deep link is pending; the spinner listener later looks
                // up the matching category.
                this.feedId = Integer.parseInt(feedIdStr);
                this.feedIndex = 0;
            }
        }
        
        Animation fadeInSlow = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_slow);
        mViewHolder.mViewAnimator = (ViewAnimator) layout.findViewById(R.id.van_animator);
        mViewHolder.mViewAnimator.setInAnimation(fadeInSlow);
        
        // The progress child stays shown until hideProgressBar switches the animator back to child
        // 0.
        setDisplayedChild(R.id.prb_progress);
        
        mLocation = Util.LocationHelper.getFreshLocation(getActivity());
        // Waits for a location only when none is fresh and there are no restored items to show;
        // restored items need no new download.
        if (mLocation == null && (savedInstanceState == null || feedItems == null)) {
            
            // Wait up to 5 seconds for an accurate location then 
            // grab the last known location
            locationTimer = new Timer();
            locationTimer.schedule(new TimerTask() {
                public void run() {
                    // The timer runs on its own thread and may fire after the fragment has been
                    // detached, so it stops when there is no activity.
                    if (getActivity() == null) {
                        return;
                    }
                    
                    getActivity().runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // After the wait, the last known location is taken only if it beats
                            // the current one, and the listener is removed before loading.
                            if (Util.LocationHelper.isBetterLocation(Util.LocationHelper.getLastKnownLocation2(getActivity()), mLocation)) {
                                mLocation = Util.LocationHelper.getLastKnownLocation2(getActivity());
                            }
                            Util.LocationHelper.unregister(getActivity(), mLocationListener);
                            setGridData();
                        }
                    });
                    
                }
            }, 5000);
        
            // The listener receives the timer as well; when a new location arrives it loads the
            // grid.
            mLocationListener = new NewLocationListener(locationTimer, getActivity(), new LocationCallBack() {
                
                @Override
                public void didReceiveNewLocation(Location newLocation) {
                    setGridData();
                }
            });
            Util.LocationHelper.registerWithGpsAndNetwork(getActivity(), mLocationListener);
        } else if (feedItems == null) {
            // A fresh location is already known, so loading waits only for the grid's first
            // layout.
            setGridDataPrepare();
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a pause, there are three cases: reload after a like update, reapply the
        // saved max count, or rebuild the grid from scratch.
        if (isfromPause) {
            isfromPause = false;
            
            if (refreshView && mViewHolder != null && mViewHolder.mFeedGrid != null) {
                refreshView = false;
                int spinnerIndex = mViewHolder.mFeedGrid.getFeed();
                mViewHolder.mFeedGrid.setFeed(spinnerIndex);
                mViewHolder.mFeedGrid.startDownload(false);
            } else if (mViewHolder.mFeedGrid != null && maxItems > 0) {
                mViewHolder.mFeedGrid.refresh();
                ((ImageMinAdapter) mViewHolder.mFeedGrid.getAdapter()).setMaxCount(maxItems);
            } else {
                setGridDataPrepare();
            }
        } else if (feedItems != null) {
            setGridDataPrepare();
            hideProgressBar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isfromPause = true;
        
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        // Stops location updates while paused; the timer was cancelled just above, so neither path
        // calls setGridData in the background.
        Util.LocationHelper.unregister(getActivity(), mLocationListener);
        if (!myReceiverIsRegistered) {
            getActivity().registerReceiver(myReceiver, new IntentFilter("com.allavia.allavia.ImageLikeUpdate"));
            myReceiverIsRegistered = true;
        }
        
        if (mViewHolder.mFeedGrid != null && mViewHolder.mFeedGrid.getAdapter() != null) {
            // Saved so onResume and onSaveInstanceState can give the adapter the same limit back.
            maxItems = ((ImageMinAdapter) mViewHolder.mFeedGrid.getAdapter()).getMaxCount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        mLocationListener = null;
        
        if (myReceiverIsRegistered) {
            // The receiver is only ever unregistered here, so it stays registered through every
            // pause and resume until the fragment is destroyed.
            getActivity().unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
    }
    
    @Override
    public void onStop() {
        // Drops queued grid requests, matched by the FeedGridView class name used as their tag, so
        // no responses arrive after the fragment stops.
        VolleySingleton.getInstance(getActivity()).cancelPendingRequests(FeedGridView.class.getName());
        super.onStop();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (mViewHolder.mFeedGrid != null && mViewHolder.mAdapter != null) {
            // Saves state only after setGridData has wired the grid and adapter; maxItems below is
            // saved in every case.
            savedInstanceState.putInt("feedindex", mViewHolder.mSpinner.getSelectedItemPosition());
            if (mViewHolder.mFeedGrid.getSpinnerList().size() > 0) {
                ArrayList<CategoryItems> spinnerList = mViewHolder.mFeedGrid.getSpinnerList();
                savedInstanceState.putParcelableArrayList("categoriesList", spinnerList);
            }
            // Copies each adapter item into a new list, for example 3 items give a 3-element
            // feedItems list on restore.
            if (mViewHolder.mAdapter.getCount() > 0) {
                ArrayList<ImageMin> feedList = new ArrayList<ImageMin>();
                for (int i = 0; i < mViewHolder.mAdapter.getCount(); i++) {
                    feedList.add(mViewHolder.mAdapter.getImage(i));
                }
                savedInstanceState.putParcelableArrayList("feedItems", feedList);
            }
        }
        savedInstanceState.putInt("maxItems", maxItems);
    }
    
    private void setDisplayedChild(int id) {
        // Looks the child up by view id and converts it to the animator's index; an id that is not
        // among its children is ignored.
        View v = mViewHolder.mViewAnimator.findViewById(id);
        if (v != null) {
            int index = mViewHolder.mViewAnimator.indexOfChild(v);
            mViewHolder.mViewAnimator.setDisplayedChild(index);
        }
    }
    
    private void setGridDataPrepare() {
        if (mGrid != null) {
            ViewTreeObserver viewTreeObserver = mGrid.getViewTreeObserver();
            // Waits for the first global layout so the grid has been measured before columns and
            // items are set up; if the observer is no longer alive, nothing is loaded.
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so the load runs only for the first layout pass, not on
                        // every later one.
                        mGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        setGridData();
                    }
                });
            }
        }
    }
    
    ViewHolder mViewHolder = new ViewHolder();
    /**
     * Holds the views setGridData wires together; only mViewAnimator is set earlier, in
     * onCreateView.
     */
    private class ViewHolder {
        private ImageMinAdapter mAdapter;
        private ProgressBar mProgressBar;
        private Spinner mSpinner;
        private TextView mCategoryText;
        private FeedGridView mFeedGrid;
        private ViewAnimator mViewAnimator;
    }
    
    private void setGridData() {
        // Skips loading while paused and before the view exists; onResume calls back through
        // setGridDataPrepare once the pause flag is cleared.
        if (mViewHolder != null && mGrid != null && getView() != null && !isfromPause) {
            View layout = getView();
            
            HomeActivity home = (HomeActivity) getActivity();
            
            mViewHolder.mFeedGrid = mGrid;
            mViewHolder.mProgressBar = (ProgressBar) layout.findViewById(R.id.prb_progress);
            mViewHolder.mSpinner = home.homeSpinner;
            mViewHolder.mCategoryText = (TextView) layout.findViewById(R.id.txt_category_name);
            mViewHolder.mViewAnimator = (ViewAnimator) layout.findViewById(R.id.van_animator);
            
            mViewHolder.mFeedGrid.initGrid();
            mViewHolder.mAdapter = mViewHolder.mFeedGrid.getFeedAdapter();
            
            // Replays restored items straight into the adapter instead of downloading them.
            if (feedItems != null && categoriesList != null) {
                mViewHolder.mFeedGrid.setSpinnerList(categoriesList);
                
                for (ImageMin image : feedItems) {
                    mViewHolder.mAdapter.addItem(image);
                }
            }
            
            mViewHolder.mSpinner.setOnItemSelectedListener(new HomeSpinnerListener());
            
            // With restored data, the spinner gets the grid's category adapter and the saved
            // position; otherwise the grid downloads its current feed.
            if (categoriesList != null && feedItems != null) {
                setSpinnerAdapter();
                mViewHolder.mFeedGrid.refresh();
                ((ImageMinAdapter) mViewHolder.mFeedGrid.getAdapter()).setMaxCount(maxItems);
                if (this.feedIndex >= 0) {
                    mViewHolder.mSpinner.setSelection(feedIndex);
                    mViewHolder.mCategoryText.setText(this.mViewHolder.mSpinner.getItemAtPosition(this.feedIndex).toString());
                    // Cleared so the saved position is applied only once.
                    feedIndex = -1;
                }
            } else {
                mViewHolder.mFeedGrid.startDownload(false);
            }
        }
    }
    
    public class HomeSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, 
                                   int pos, long id) {
            // Selections fired while paused are ignored; onResume handles reloading.
            if (isfromPause) {
                return;
            }
            if (pos == 0 || feedItems != null) {
                ActionBar bar = getSherlockActivity().getSupportActionBar();
                // Re-enables the spinner when the action bar's first navigation item is selected.
                if (bar.getSelectedNavigationIndex() == 0) {
                    mViewHolder.mSpinner.setClickable(true);
                    mViewHolder.mSpinner.setOnTouchListener(null);
                }
                // Selects the deep-linked category once the categories are in. feedId is cleared
                // even with no match, and the setSelection call triggers this listener again to
                // load it.
                if (feedId > 0 && feedItems == null && mViewHolder.mFeedGrid.getSpinnerAdapter().getCount() > 0) {
                    for (int i = 0; i < mViewHolder.mFeedGrid.getSpinnerAdapter().getCount(); i++) {
                        int categoryId = Integer.parseInt(((CategoryItems) mViewHolder.mFeedGrid.getSpinnerAdapter().getItem(i)).getId());
                        if (categoryId == feedId) {
                            feedId = 0;
                            mViewHolder.mSpinner.setSelection(i);
                            break;
                        }
                    }
                    feedId = 0;
                    return;
                }
            }
            // The first selection after a restore only drops the restored lists, since the grid
            // already shows those items.
            if (feedItems != null) {
                feedItems = null;
                categoriesList = null;
            } else {
                // Positions past the adapter's count are ignored; the feed downloads only when the
                // chosen category id differs from the current one, while the title is updated
                // either way.
                if (mViewHolder.mFeedGrid.getSpinnerAdapter().getCount() > pos) {
                    int categoryId = Integer.parseInt(((CategoryItems) mViewHolder.mFeedGrid.getSpinnerAdapter().getItem(pos)).getId());
                    if (mViewHolder.mFeedGrid.getFeed() != categoryId) {
                        mViewHolder.mFeedGrid.setFeed(categoryId);
                        mViewHolder.mFeedGrid.startDownload(false);
                    }
                    mViewHolder.mCategoryText.setText(mViewHolder.mSpinner
                        .getItemAtPosition(pos).toString());
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }
    
    public class LikeSyncReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only sets a flag; the reload happens in onResume.
            refreshView = true;
        }
    }
    
    public void setSpinnerAdapter() {
        // Takes the category adapter the grid built, so the spinner and grid share one category
        // list.
        mViewHolder.mSpinner.setAdapter(mViewHolder.mFeedGrid.getSpinnerAdapter());
    }
    
    public void showProgressBar() {
        // Uses the progress bar stored by setGridData, so this expects setGridData to have run
        // first.
        int index = mViewHolder.mViewAnimator.indexOfChild(mViewHolder.mProgressBar);
        mViewHolder.mViewAnimator.setDisplayedChild(index);
    }
    
    public void hideProgressBar() {
        mViewHolder.mViewAnimator.setDisplayedChild(0);
        // Also closes the pull-to-refresh header once content is shown.
        mContainerView.completeRefresh();
    }
    
    public void setBanner(String imageURL, final String eventType, final String eventId) {
        final ImageView bannerImage = (ImageView) getView().findViewById(R.id.banner_img);
        ImageLoader mImageLoader = VolleySingleton.getInstance(getActivity()).getImageLoader();
        mImageLoader.get(imageURL, new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // The response can arrive after the fragment has been hidden or detached, so the
                // banner is only changed while it is visible.
                if (!isVisible()) {
                    return;
                }
                Bitmap loadedImage = response.getBitmap();
                // An immediate response for an uncached image carries no bitmap yet
                if (loadedImage == null) {
                    return;
                }
                // Only a bitmap carrying a nine-patch chunk becomes a stretchable drawable; any
                // other is shown as it is. The height and visibility below are set in either case.
                byte[] chunk = loadedImage.getNinePatchChunk();
                if (chunk != null) {
                    NinePatchDrawable loadedImage9patch = new NinePatchDrawable(getResources(),loadedImage, chunk, new Rect(), null);
                    bannerImage.setImageDrawable(loadedImage9patch);
                } else {
                    bannerImage.setImageBitmap(loadedImage);
                }
                // Sizes the view to the bitmap's pixel height.
                bannerImage.getLayoutParams().height = loadedImage.getHeight();
                bannerImage.setVisibility(View.VISIBLE);
                
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.splash_slide_in_anim_reverse_set);
                // Keeps the banner in the animation's end state once it finishes.
                anim.setFillAfter(true);
                bannerImage.startAnimation(anim);
                bannerVisible = true;
            }
            
        });
        
        // The click handler is set at once, even before any image has loaded.
        bannerImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Util.ActivityHelper.parseDeepLinking(getActivity(), eventType, eventId);
            }
        });
    }
    
    public void hideBanner() {
        // Touches the view only if a banner was ever shown.
        if (bannerVisible) {
            ((ImageView) getView().findViewById(R.id.banner_img)).setVisibility(View.GONE);
        }
    }
}
