/*
 * Shows image search results for a term and type in a paged grid, with a collapsible panel of
 * expandable filter groups whose checked rows narrow the search. Every download goes through
 * downloadSearchData, which asks the search endpoint for 30 results from an offset and passes the
 * data to parseData; the grid adapter requests later pages by calling it with its current item
 * count. The activity holds the results, the filter groups, the rows checked now (selectedFilters)
 * and the rows last applied (appliedFilters); applyFilters turns rows into request parameters in
 * filterValues, which each later page request reuses. Price rows follow their own rule in
 * validatePriceSelection, and this state is saved in onSaveInstanceState and rebuilt in onCreate
 * after the grid's first layout.
 */
package com.allavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.adapter.GridImagesAdapter;
import com.allavia.customviews.PagingGridView;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.Filter;
import com.allavia.rest.objects.FilterVal;
import com.allavia.rest.objects.ImageMin;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the group-expand listener so that onGroupExpand can keep at most one filter
 * group open.
 */
public class SearchSnaps extends AllaviaSherlockFragmentActivity implements ExpandableListView.OnGroupExpandListener {
	/**
	 * Intent extra keys read in onCreate and onNewIntent; a search starts only when the term is
	 * non-empty and the type is non-null.
	 */
	public static final String	EXTRA_SEARCH_TERM	= "extra_search_term";
	public static final String	EXTRA_SEARCH_TYPE	= "extra_search_type";

	private ImageLoader			mImageLoader;
	private SnapsAdapter		mAdapter;
	private FilterAdapter		filterAdapter;
	/**
	 * Backing list of the grid: SnapsAdapter is built on this same list, so parseData appending to
	 * it and then calling notifyDataSetChanged is how a new page appears. downloadSearchData
	 * clears it for offset 0.
	 */
	private ArrayList<ImageMin>	snapsList			= new ArrayList<ImageMin>();
	private ArrayList<Filter>	filters				= new ArrayList<Filter>();
	/**
	 * Rows checked in the panel right now, kept as group and child positions; nothing is sent to
	 * the server until Apply.
	 */
	private ArrayList<SelectedFilter>	selectedFilters		= new ArrayList<SelectedFilter>();
	/**
	 * Rows of the last applied filter set; after a restore they are replayed to rebuild
	 * filterValues.
	 */
	private ArrayList<SelectedFilter>	appliedFilters		= new ArrayList<SelectedFilter>();
	ViewHolder					mViewHolder			= new ViewHolder();
	/**
	 * Request parameters built by applyFilters and passed on every search request, so paging keeps
	 * the same filters.
	 */
	private ArrayList<BasicNameValuePair>	filterValues	= new ArrayList<BasicNameValuePair>();

	private String				searchTerm;
	private String				searchType;

	/**
	 * Wires views and listeners, then either restores a saved search or starts a new one from the
	 * intent extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_search_snaps);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
		mViewHolder.mGridView = (PagingGridView) findViewById(R.id.grid_search);
		mViewHolder.mSearchTitle = (TextView) findViewById(R.id.txt_search_title);
		mViewHolder.mFilter = (TextView) findViewById(R.id.txt_filters);
		mViewHolder.mListView = (ExpandableListView) findViewById(R.id.lst_filters);
		mViewHolder.mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
		
		// Set up expandable list
		mViewHolder.mListView.setGroupIndicator(null);
		mViewHolder.mListView.setClickable(true);
		// With this listener, opening one group collapses the others (see onGroupExpand).
		mViewHolder.mListView.setOnGroupExpandListener(this);

		// set click listener for filter text view
		mViewHolder.mFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHideFilter();
			}
		});

		// set up click listener for filter choices
		mViewHolder.mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition,
					long id) {
				// For multi-select, occurs when user taps and releases a list item
				CheckBox chk = (CheckBox) v.findViewById(R.id.chk_filter);
				// A key for the tapped row; SelectedFilter equality uses only group and child, so
				// contains finds the row regardless of its name.
				final SelectedFilter filterVal = new SelectedFilter(groupPosition, childPosition, filters.get(groupPosition)
						.getName());
				boolean isChecked = selectedFilters.contains(filterVal);

				// Price rows may be handled by validatePriceSelection, which can add or remove
				// several rows at once; when it returns true it has already changed the list, so
				// the single toggle below is skipped.
				if (filterVal.getName().equalsIgnoreCase("price")) {
					boolean wasValidated = validatePriceSelection(groupPosition, childPosition, isChecked);
					if (wasValidated) {
						return false;
					}
				}
				if (isChecked) {
					selectedFilters.remove(filterVal);
				}
				else {
					selectedFilters.add(filterVal);
				}
				// Keeps the row's visible checkbox in step with the list change just made.
				if (chk != null)
					chk.setChecked(!isChecked);

				// Returning false leaves the list's default child-click handling in place.
				return false;

			}
		});

		// set up filter cancel and apply
		final Button mCancel = (Button) findViewById(R.id.btn_cancel);
		final Button mApply = (Button) findViewById(R.id.btn_apply);
		if (mCancel != null) {
			mCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showHideFilter();
				}
			});
		}
		if (mApply != null) {
			mApply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					applyFilters(false, selectedFilters);
				}
			});
		}
		// Record what the saved state supplied, which decides below whether the intent is read and
		// whether a new download starts.
		boolean hasSearchTerms = false;
		boolean hasSearchData = false;
		if (savedInstanceState != null) {
			// Term and type are restored only as a pair, since onSaveInstanceState writes them
			// together.
			if (savedInstanceState.containsKey("searchTerm") && savedInstanceState.containsKey("searchType")) {
				searchTerm = savedInstanceState.getString("searchTerm");
				searchType = savedInstanceState.getString("searchType");
				if (mViewHolder.mSearchTitle != null) {
					mViewHolder.mSearchTitle.setText(String.format(getString(R.string.search_title), searchTerm));
				}
				hasSearchTerms = true;

			}
			// The other keys are read without checks because onSaveInstanceState writes them
			// together with snapsList; getInt gives 0 for a key that was not written, such as
			// gridPosition.
			if (savedInstanceState.containsKey("snapsList") && mViewHolder.mGridView != null) {
				snapsList = savedInstanceState.getParcelableArrayList("snapsList");
				filters = savedInstanceState.getParcelableArrayList("filters");
				selectedFilters = savedInstanceState.getParcelableArrayList("selectedFilters");
				appliedFilters = savedInstanceState.getParcelableArrayList("appliedFilters");
				final int maxItems = savedInstanceState.getInt("maxItems");
				final int expandedGroup = savedInstanceState.getInt("expandedGroup");
				hasSearchData = true;
				int gridPos = savedInstanceState.getInt("gridPosition");
				boolean filtersVisible = (savedInstanceState.containsKey("filtersVisible") && savedInstanceState.getBoolean("filtersVisible"));

				// SnapsAdapter needs the grid's column width, which is known only after layout, so
				// the rebuild waits for the first global layout.
				ViewTreeObserver viewTreeObserver = mViewHolder.mGridView.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) {
					final boolean showFilters = filtersVisible;
					final int gridPosition = gridPos;
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {
							// The listener removes itself first so the rebuild runs only once; the
							// older removal method is used below Jelly Bean.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mViewHolder.mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
							else {
								mViewHolder.mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							mAdapter = new SnapsAdapter(SearchSnaps.this, snapsList, mViewHolder.mGridView.getColumnWidthCompat());
							mViewHolder.mGridView.setGridAdapter(mAdapter);
							// Restores the same value parseData sets from the server's count.
							mAdapter.setMaxCount(maxItems);
							if (filters != null && filters.size() > 0) {
								filterAdapter = new FilterAdapter(SearchSnaps.this);
								mViewHolder.mListView.setAdapter(filterAdapter);
							}
							else {
								mViewHolder.mFilter.setVisibility(View.GONE);
							}
							// Replays the applied rows with doNotSearch true, which rebuilds
							// filterValues for later page requests without starting a new
							// download; this needs filterAdapter, which is created just above when
							// filters exist.
							if (appliedFilters != null && appliedFilters.size() > 0) {
								applyFilters(true, appliedFilters);
							}
							mViewHolder.mGridView.setSelection(gridPosition);
							// The panel is reopened, and the saved group is expanded only when one
							// was open (index 0 or more).
							if (showFilters) {
								showHideFilter();
								if (expandedGroup >= 0)
									mViewHolder.mListView.expandGroup(expandedGroup);
							}
						}
					});
				}
			}

		}
		// A fresh start reads the term and type from the launching intent's extras.
		if (!hasSearchTerms) {
			searchTerm = getIntent().getExtras().getString(EXTRA_SEARCH_TERM);
			searchType = getIntent().getExtras().getString(EXTRA_SEARCH_TYPE);
		}
		// Downloads only when no results were restored and the term is usable.
		if (!hasSearchData && searchTerm != null && searchTerm.length() > 0 && searchType != null) {
			mViewHolder.mSearchTitle.setText(String.format(getString(R.string.search_title), searchTerm));
			downloadSearchData(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the holder is the signal that pending responses and delayed retries check so
		// that they stop once the activity is gone.
		mViewHolder.clear();
		mViewHolder = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && intent.getExtras() != null) {
			searchTerm = intent.getExtras().getString(EXTRA_SEARCH_TERM);
			searchType = intent.getExtras().getString(EXTRA_SEARCH_TYPE);
			if (searchTerm != null && searchTerm.length() > 0 && searchType != null) {
				mViewHolder.mSearchTitle.setText(String.format(getString(R.string.search_title), searchTerm));
				// A new term starts without the old term's filters, as a first download that
				// brings the new term's filter list.
				filters.clear();
				selectedFilters.clear();
				appliedFilters.clear();
				filterValues.clear();
				// With no grid adapter, parseData treats the next response as a first download: it
				// reads the filter groups and builds a new adapter.
				mAdapter = null;
				// The filter link is shown again, since the previous term may have hidden it.
				mViewHolder.mFilter.setVisibility(View.VISIBLE);
				downloadSearchData(0);
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (searchTerm != null && searchType != null) {
			savedInstanceState.putString("searchTerm", searchTerm);
			savedInstanceState.putString("searchType", searchType);
		}
		// Lists are saved only once a download has built the grid adapter; otherwise the restore
		// finds no snapsList and starts a new download.
		if (snapsList != null && filters != null && selectedFilters != null && mAdapter != null && filterValues != null) {
			savedInstanceState.putParcelableArrayList("snapsList", snapsList);
			savedInstanceState.putParcelableArrayList("filters", filters);
			savedInstanceState.putParcelableArrayList("selectedFilters", selectedFilters);
			savedInstanceState.putParcelableArrayList("appliedFilters", appliedFilters);
			savedInstanceState.putInt("maxItems", mAdapter.getMaxCount());
			if (mViewHolder != null && mViewHolder.mGridView != null)
				savedInstanceState.putInt("gridPosition", mViewHolder.mGridView.getFirstVisiblePosition());
			LinearLayout filtersView = (LinearLayout) findViewById(R.id.lyt_filters);
			if (filtersView != null) {
				boolean isVisible = (filtersView.getVisibility() == View.VISIBLE);
				savedInstanceState.putBoolean("filtersVisible", isVisible);
				if (isVisible) {
					// -1 means no group is open; onCreate expands a group only for values of 0 or
					// more. The loop stops at the first open group, and onGroupExpand keeps at
					// most one open.
					int expandedGroup = -1;
					for (int i = 0; i < filterAdapter.getGroupCount(); i++) {
						if (mViewHolder.mListView.isGroupExpanded(i)) {
							expandedGroup = i;
							break;
						}
					}
					savedInstanceState.putInt("expandedGroup", expandedGroup);
				}
			}

		}
	}

	/**
	 * Switches the animator to the child that holds the view with the given id, such as the
	 * progress bar or the main layout.
	 */
	private void setDisplayedChild(int id) {
		View v = mViewHolder.mViewAnimator.findViewById(id);
		int index = mViewHolder.mViewAnimator.indexOfChild(v);
		mViewHolder.mViewAnimator.setDisplayedChild(index);
	}

	/**
	 * start is the result offset; 0 means a new search, which shows the progress view and empties
	 * the list before the request.
	 */
	private void downloadSearchData(final int start) {
		if (start == 0) {
			setDisplayedChild(R.id.prb_progress);
			snapsList.clear();
		}

		// Requests 30 results from start, with the current filterValues attached.
		Endpoints.search(searchTerm, searchType, start, 30, filterValues, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The activity was destroyed while the request was running
				if (mViewHolder == null) {
					return;
				}
				// Process requests that are passed to the success listener
				setDisplayedChild(R.id.lyt_main);
				try {
					// A server error or a missing data object shows an alert, while any exception
					// raised in parsing shows a short toast instead.
					if (Rest.hasServerError(response) || !response.has("data")) {
						Util.ActivityHelper.showAlert(
								SearchSnaps.this,
								getString(R.string.generic_error),
								Rest.getErrorMessageOrDefault(response));
					}
					else {
						JSONObject data = response.getJSONObject("data");
						parseData(data);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SearchSnaps.this, getResources().getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The activity was destroyed while the request was running
				if (mViewHolder == null) {
					return;
				}
				// Process requests that get an error response
				setDisplayedChild(R.id.lyt_main);
				VolleyLog.e("Error: ", error.getMessage());
				// A "No Internet Connection" message gets a dialog whose negative button retries
				// the same offset.
				if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("No Internet Connection")) {
					Util.ActivityHelper.showAlert(
							SearchSnaps.this,
							getString(R.string.dlg_connection_problem_title),
							getString(R.string.no_internet_retry),
							new AlertCallBack() {

								@Override
								public void didPressPositiveButton() {
								// Do nothing, we don't want to try again
								}

								@Override
								public void didPressNegativeButton() {
									downloadSearchData(start);
								}
							});
				}
				else {
					// Every other error retries the same page after one second, with no retry
					// limit while the activity lives.
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// The delayed retry is skipped if the activity was destroyed during
							// the wait.
							if (mViewHolder != null)
								downloadSearchData(start);
						}
					}, 1000);

				}

			}
		});
	}

	/**
	 * Appends one page of results and, on a first download, loads the filter groups; maxItems
	 * stays 0 when the response has no count.
	 */
	private void parseData(JSONObject data) {
		int maxItems = 0;
		try {
			JSONArray results = data.getJSONArray("results");
			if (data.has("count")) {
				maxItems = Integer.parseInt(data.getString("count"));
			}
			// The no-results alert appears for any response whose results array is empty.
			if (results.length() == 0) {
				Util.ActivityHelper.showAlert(this, "", getString(R.string.no_results));
			}
			for (int i = 0; i < results.length(); i++) {
				ImageMin snap = new ImageMin(results.getJSONObject(i));
				snapsList.add(snap);
			}
			// Filter groups are read only on the first response (no grid adapter yet) and only
			// when none are held, so later pages never change the panel.
			if (mAdapter == null) {
				// First download
				if (data.has("filters") && filters.size() == 0) {
					JSONArray filtersList = data.getJSONArray("filters");
					if (filtersList.length() > 0) {
						for (int i = 0; i < filtersList.length(); i++) {
							Filter filter = new Filter(filtersList.getJSONObject(i));
							filters.add(filter);
						}
						filterAdapter = new FilterAdapter(this);
						mViewHolder.mListView.setAdapter(filterAdapter);
					}
					else {
						mViewHolder.mFilter.setVisibility(View.GONE);
					}
				}
				else if (filters.size() == 0) {
					mViewHolder.mFilter.setVisibility(View.GONE);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		// The first download creates and attaches the adapter; later pages clear the loading flag
		// set in needNewData and refresh the grid.
		if (mAdapter == null) {
			mAdapter = new SnapsAdapter(this, snapsList, mViewHolder.mGridView.getColumnWidthCompat());
			mViewHolder.mGridView.setGridAdapter(mAdapter);
		}
		else {
			mAdapter.setIsLoading(false);
			mAdapter.notifyDataSetChanged();
		}
		mAdapter.setMaxCount(maxItems);
	}

	/**
	 * Opens or closes the filter panel with an animation, depending on whether it is visible now.
	 */
	private void showHideFilter() {
		LinearLayout filtersView = (LinearLayout) findViewById(R.id.lyt_filters);
		if (filtersView != null) {
			boolean isVisible = (filtersView.getVisibility() == View.VISIBLE);
			if (filtersView != null)
				Util.AnimationHelper.expandOrCollapse(filtersView, !isVisible);
		}
	}

	/**
	 * Builds filterValues from the given rows; with doNotSearch false it also records them as
	 * applied, closes the panel and downloads page 0.
	 */
	private void applyFilters(boolean doNotSearch, ArrayList<SelectedFilter> filtersToApplyList) {
		filterValues.clear();
		// Sort the selected filters by group number.
		Collections.sort(filtersToApplyList, new Comparator<SelectedFilter>() {

			@Override
			public int compare(SelectedFilter filter1, SelectedFilter filter2) {
				return Double.compare(filter1.getGroup(), filter2.getGroup());
			}

		});
		// minPrice starts high so the first price row sets it, and maxPrice stays 0 when no price
		// row is present. Price values are "min,max": rows "0,100" and "100,250" give minPrice 0
		// and maxPrice 250.
		int minPrice = 500000;
		int maxPrice = 0;
		int currentGroup = -1;
		ArrayList<String> filterParams = new ArrayList<String>();
		String filterParamName = null;

		for (SelectedFilter selFilter : filtersToApplyList) {
			FilterVal filter = (FilterVal) filterAdapter.getChild(selFilter.getGroup(), selFilter.getChild());
			if (selFilter.getName().equalsIgnoreCase("price")) {
				String[] priceRange = filter.getValue().split(",");
				minPrice = Math.min(minPrice, Integer.parseInt(priceRange[0]));
				maxPrice = Math.max(maxPrice, Integer.parseInt(priceRange[1]));
			}
			else {
				// Rows are sorted by group, so a change of group means the previous group is
				// complete; its values are flushed as one array parameter before collecting the
				// next group.
				if (selFilter.getGroup() != currentGroup) {
					currentGroup = selFilter.getGroup();
					if (filterParams.size() > 0 && filterParamName != null) {
						filterValues.addAll(VolleySingleton.addArrayParams(filterParamName, filterParams));
					}
					filterParams.clear();
					// The group's value names the parameter, and the rows' values become its
					// entries.
					filterParamName = filters.get(currentGroup).getValue();
				}
				filterParams.add(filter.getValue());
			}
		}
		if (maxPrice > 0) {
			filterValues.add(new BasicNameValuePair("minPrice", String.valueOf(minPrice)));
			filterValues.add(new BasicNameValuePair("maxPrice", String.valueOf(maxPrice)));
		}
		// The last non-price group is flushed here, since the loop flushes only on a change of
		// group.
		if (filterParams.size() > 0 && filterParamName != null) {
			filterValues.addAll(VolleySingleton.addArrayParams(filterParamName, filterParams));
		}
		if (!doNotSearch) {
			appliedFilters.clear();
			appliedFilters.addAll(filtersToApplyList);
			showHideFilter();
			downloadSearchData(0);
		}

	}

	/**
	 * Returns true when it changed selectedFilters itself, so callers skip their own toggle;
	 * isChecked is the row's state before the tap.
	 */
	public boolean validatePriceSelection(int groupPosition, int childPosition, boolean isChecked) {
		// Sort the selected filters by group number.
		Collections.sort(selectedFilters, new Comparator<SelectedFilter>() {

			@Override
			public int compare(SelectedFilter filter1, SelectedFilter filter2) {
				return Double.compare(filter1.getGroup(), filter2.getGroup());
			}

		});

		// 500000 and 0 are starting values for the minimum and maximum searches and, if unchanged,
		// mean that no price row is checked.
		int minPrice = 500000;
		int minRow = 500000;
		int maxRow = 0;

		for (SelectedFilter selFilter : selectedFilters) {
			FilterVal filter = (FilterVal) filterAdapter.getChild(selFilter.getGroup(), selFilter.getChild());
			if (selFilter.getName().equalsIgnoreCase("price")) {
				minPrice = Math.min(minPrice, Integer.parseInt(filter.getValue().split(",")[0]));
				minRow = Math.min(minRow, selFilter.getChild());
				maxRow = Math.max(maxRow, selFilter.getChild());
			}
		}
		if (!isChecked) {
			FilterVal filter = (FilterVal) filterAdapter.getChild(groupPosition, childPosition);
			String[] priceRange = filter.getValue().split(",");
			// Only values with exactly two parts are handled; any other value falls through to
			// return false.
			if (priceRange.length == 2) {
				int curMinPrice = Integer.parseInt(priceRange[0]);
				// A new price whose minimum differs from the lowest checked minimum fills the gap:
				// with row 1 checked, tapping row 4 checks rows 1 to 4.
				if (curMinPrice != minPrice && minPrice != 500000) {
					// Selection conflicts with another price, therefore select all sequential price rows.
					for (int i = Math.min(minRow, childPosition); i <= Math.max(minRow, childPosition); i++) {
						SelectedFilter newFilterVal = new SelectedFilter(groupPosition, i, filters.get(groupPosition).getName());
						if (!selectedFilters.contains(newFilterVal)) {
							selectedFilters.add(newFilterVal);
						}
					}
					filterAdapter.notifyDataSetChanged();
					return true;
				}
			}
		}
		else {
			// user is unchecking. If in sequential selection remove all.
			if (!(minRow == 500000 && maxRow == 0)) {
				// Unchecking the lowest checked row returns false, so the caller just removes that
				// row; any other row removes itself and every row up to maxRow. For example, with
				// rows 1 to 4 checked, unchecking row 3 leaves rows 1 and 2.
				if (childPosition == minRow)
					return false;
				else {
					for (int i = childPosition; i <= maxRow; i++) {
						SelectedFilter newFilterVal = new SelectedFilter(groupPosition, i, filters.get(groupPosition).getName());
						if (selectedFilters.contains(newFilterVal)) {
							selectedFilters.remove(newFilterVal);
						}
					}
					filterAdapter.notifyDataSetChanged();
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Collapses every other group, so at most one group stays open; onSaveInstanceState relies on
	 * this when it records only one expanded group.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		int len = filters.size();
		for (int i = 0; i < len; i++) {
			if (i != groupPosition) {
				mViewHolder.mListView.collapseGroup(i);
			}
		}
	}

	/**
	 * Grid adapter for the results; needNewData marks it as loading and requests the next page at
	 * an offset equal to the current item count, so 30 loaded items give start 30.
	 */
	public class SnapsAdapter extends GridImagesAdapter {

		public SnapsAdapter(Context c, ArrayList<ImageMin> imageUrls, int gridColumnWidth) {
			super(c, imageUrls, SearchSnaps.this.mImageLoader, gridColumnWidth);
		}

		@Override
		public void needNewData() {
			setIsLoading(true);
			downloadSearchData(this.getCount());
		}

	}

	/**
	 * Holds the screen's views; clear drops them in onDestroy, and async callbacks check for a
	 * null holder.
	 */
	private class ViewHolder {
		private PagingGridView	mGridView;
		private TextView		mSearchTitle;
		private TextView		mFilter;
		private ViewAnimator	mViewAnimator;
		private ExpandableListView mListView;

		public void clear() {
			mGridView = null;
			mSearchTitle = null;
			mFilter = null;
			mViewAnimator = null;
			mListView = null;
		}
	}

	/**
	 * Groups are the filter list and children are each filter's attributes; a checkbox's state
	 * comes from selectedFilters, not from the recycled view.
	 */
	public class FilterAdapter extends BaseExpandableListAdapter {

		public LayoutInflater	mInflater;

		public FilterAdapter(Context ctx) {
			this.mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			return filters.get(groupPosition).getAttributes().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are all 0, which is consistent with hasStableIds returning false.
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View row, ViewGroup parent) {
			if (row == null) {
				row = mInflater.inflate(R.layout.row_filter_item, parent, false);
			}
			TextView title = (TextView) row.findViewById(R.id.txt_title);
			String text = ((FilterVal) getChild(groupPosition, childPosition)).getName();
			Util.TextViewHelper.setTextIfnotNull(title, text);
			final CheckBox chk = (CheckBox) row.findViewById(R.id.chk_filter);
			boolean isChecked = selectedFilters.contains(new SelectedFilter(groupPosition, childPosition, filters.get(groupPosition).getName()));
			Log.d("DEBUG", "is checked:" + isChecked + " group:" + groupPosition + " child:" + childPosition);
			Log.d("DEBUG", "Selected Filters: " + selectedFilters.toString());

			if (chk != null) {
				// The old listener is detached before setChecked, so restoring a recycled row's
				// state does not fire the previous row's listener and change selectedFilters.
				chk.setOnCheckedChangeListener(null);
				chk.setChecked(isChecked);
				chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						final SelectedFilter filterVal = new SelectedFilter(groupPosition, childPosition, filters.get(groupPosition).getName());
						// For price rows, validatePriceSelection gets the state before the change
						// (!isChecked); when it returns true it has already edited the list and
						// refreshed the adapter.
						if (!filterVal.getName().equalsIgnoreCase("price") || !validatePriceSelection(groupPosition, childPosition, !isChecked)) {
							if (!(isChecked)) {
								selectedFilters.remove(filterVal);
							}
							else {
								selectedFilters.add(filterVal);
							}
						}
					}

				});
			}

			return row;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return filters.get(groupPosition).getAttributes().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return filters.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return filters.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View headerRow, ViewGroup parent) {
			if (headerRow == null) {
				headerRow = mInflater.inflate(R.layout.row_filter_header, parent, false);

			}

			TextView title = (TextView) headerRow.findViewById(R.id.txt_section_title);
			Util.TextViewHelper.setTextIfnotNull(title, filters.get(groupPosition).getName());
			// The right-hand arrow shows whether the group is expanded.
			title.setCompoundDrawablesWithIntrinsicBounds(
					0,
					0,
					(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down),
					0);
			return headerRow;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Identifies a checked row by its group and child positions and carries the group name, which
	 * is used to spot price rows; it is Parcelable so the lists survive state saving.
	 */
	public static class SelectedFilter implements Parcelable {
		private int				group;
		private int				child;
		private String			groupName;

		public SelectedFilter(int groupValue, int childValue, String groupNameValue) {
			this.group = groupValue;
			this.child = childValue;
			this.groupName = groupNameValue;
		}

		public SelectedFilter(Parcel in) {
			readFromParcel(in);
		}

		public int getGroup() {
			return group;
		}

		public int getChild() {
			return child;
		}

		public String getName() {
			return groupName;
		}

		public void setGroup(int groupValue) {
			this.group = groupValue;
		}

		public void setChild(int childValue) {
			this.child = childValue;
		}

		@Override
		public int hashCode() {
			// Depends only on group and child, as equals does, so equal rows share a hash; rows
			// (0,2) and (1,1) also share one, which is allowed.
			return (group + child) * 31;
		}

		/**
		 * Compares positions only, and the group name plays no part.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			SelectedFilter other = (SelectedFilter) obj;

			if (child != other.child)
				return false;
			if (group != other.group)
				return false;
			return true;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// The write order (group, child, name) must match readFromParcel.
			parcel.writeInt(group);
			parcel.writeInt(child);
			parcel.writeString(groupName);
		}

		public void readFromParcel(Parcel in) {
			this.group = in.readInt();
			this.child = in.readInt();
			this.groupName = in.readString();
		}

		/**
		 * getParcelableArrayList in onCreate uses this creator to rebuild saved rows.
		 */
		public static final Parcelable.Creator<SelectedFilter> CREATOR = new Parcelable.Creator<SelectedFilter>() {
			public SelectedFilter createFromParcel(Parcel in) {
				return new SelectedFilter(in);
			}

			public SelectedFilter[] newArray(int size) {
				return new SelectedFilter[size];
			}
		};

	}

}
