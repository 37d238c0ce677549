/*
 * Shows paged store search results for a term and type that come from saved state, the launching
 * intent or a later intent. downloadSearchData asks Endpoints.search for 30 results from a given
 * offset. parseData appends each page to storesList, and ShopsAdapter holds that same list, so new
 * rows show after notifyDataSetChanged. The adapter's needNewData asks for the next page at its
 * current count. Saved state keeps the list, the server's total count and the scroll position, so
 * a recreated activity rebuilds the adapter without downloading again.
 */
package com.allavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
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
import com.allavia.adapter.PagingAdapter;
import com.allavia.customviews.PagingListView;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.interfaces.FollowCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.CollectionLight;
import com.allavia.ui.Listeners.FollowOnClickListener;
import com.allavia.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStores extends AllaviaSherlockFragmentActivity {
	public static final String EXTRA_SEARCH_TERM = "extra_search_term";
	public static final String EXTRA_SEARCH_TYPE = "extra_search_type";
    /**
     * Request code for the store detail screen opened from a row's location text; onActivityResult
     * uses it to copy the returned follow state back into the list.
     */
    public static int REQUEST_CODE_DETAIL = 202;
	private String searchTerm;
	private String searchType;
	private ImageLoader mImageLoader;
	private ShopsAdapter mAdapter;
	/**
	 * parseData appends to this list and ShopsAdapter holds this same object, so replacing it also
	 * needs a new adapter, as onNewIntent does by clearing mAdapter.
	 */
	private ArrayList<CollectionLight> storesList = new ArrayList<CollectionLight>();
	/**
	 * Set to null in onDestroy; the response callbacks and the delayed retry test it to tell
	 * whether the activity is gone.
	 */
	ViewHolder mViewHolder = new ViewHolder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_stores);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
		mViewHolder.mListView = (PagingListView) findViewById(R.id.lst_search);
		mViewHolder.mViewAnimator = (ViewAnimator)this.findViewById(R.id.van_animator);
		mViewHolder.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The clicked position indexes storesList directly, because the adapter's
                        // items are this same list.
                        CollectionLight store = storesList.get(position);
                        Bundle b = new Bundle();
                        b.putString("store_id", store.getStorePersonId());
                        b.putString("store_collection_id", store.getStoreCollectionId());
                        Util.ActivityHelper.startActivity(SearchStores.this, StoreDetailActivity.class, b);
                    }
                });

		boolean hasSearchTerms = false;
		boolean hasSearchData = false;
		if (savedInstanceState != null) {
			if ((savedInstanceState.containsKey("searchTerm"))&&(savedInstanceState.containsKey("searchType"))) {
				searchTerm = savedInstanceState.getString("searchTerm");
				searchType = savedInstanceState.getString("searchType");
				hasSearchTerms = true;
			}
			// The saved list is restored only when a list view exists to show it.
			if ((savedInstanceState.containsKey("storesList"))&&(mViewHolder.mListView)!=null) {
				storesList = savedInstanceState.getParcelableArrayList("storesList");
				final int maxItems = savedInstanceState.getInt("maxItems");
				final int listPos = savedInstanceState.getInt("listPosition");
				if (storesList != null) {
					// The adapter is built after the first layout pass, and the listener removes
					// itself so it runs once; setSelection then brings back the saved first
					// visible row.
					ViewTreeObserver viewTreeObserver = mViewHolder.mListView.getViewTreeObserver();
		        	if (viewTreeObserver.isAlive()) {
		        		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    	            @SuppressLint("NewApi")
		    	            @SuppressWarnings("deprecation")
		    				// We use the new method when supported
		    	            @Override
		    	            public void onGlobalLayout() {
		    	                // removeOnGlobalLayoutListener exists from Jelly Bean on; older
		    	                // versions only have the deprecated name.
		    	                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		    	                	mViewHolder.mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	                } else {
		    	                	mViewHolder.mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    	                }
		    	                mAdapter = new ShopsAdapter(SearchStores.this, storesList);
		    	    			mAdapter.setMaxCount(maxItems);
		    	    			mViewHolder.mListView.setListAdapter(mAdapter);

		    	    			mViewHolder.mListView.setSelection(listPos);
		    	            }
		    	        });
		        	}
		        	// Set even though the adapter is built later, so no fresh download runs over
		        	// the restored list.
		        	hasSearchData = true;   
	                }
				}
			}

		if (!hasSearchTerms) {
			// Without terms in the saved state, the launching intent's extras supply them.
			searchTerm = getIntent().getExtras().getString(EXTRA_SEARCH_TERM);
			searchType = getIntent().getExtras().getString(EXTRA_SEARCH_TYPE);
		}
		if (!hasSearchData) {
			// A download starts only for a non-empty term with a type; otherwise the view stays as
			// inflated.
			if ((searchTerm != null) && (searchTerm.length() > 0) && (searchType != null)) {
				downloadSearchData(0);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Clearing the holder lets pending callbacks see null and return without touching views.
        mViewHolder.clear();
        mViewHolder = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if ((intent != null) && (intent.getExtras() != null)) {
			searchTerm = intent.getExtras().getString(EXTRA_SEARCH_TERM);
			searchType = intent.getExtras().getString(EXTRA_SEARCH_TYPE);
			if ((searchTerm != null) && (searchTerm.length() > 0) && (searchType != null)) {
				// A new term starts a new list and adapter, with the new term's max count.
				storesList = new ArrayList<CollectionLight>();
				mAdapter = null;
				// Offset 0 also brings the progress view back over the list.
				downloadSearchData(0);
			}
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only results from the detail screen are handled; the first item whose store id matches,
	    // ignoring case, takes the returned follow flag, and the list then redraws.
	    if (requestCode == REQUEST_CODE_DETAIL && data != null && mAdapter != null) {
	    	String idFromFollowedStore = data.getStringExtra("storeId");
	    	boolean storeFollowFlag = data.getBooleanExtra("Following", false);
	        for (int i=0; i<mAdapter.getCount() ; i++)
	        {
	        	CollectionLight result = (CollectionLight) mAdapter.getItem(i);
	        	if (result.getStorePersonId().equalsIgnoreCase(idFromFollowedStore)) 
	        	{
	        		result.setCurUserFollowing(storeFollowFlag);
	        		break;
	        	}
	        }
	        mAdapter.notifyDataSetChanged();
	    }
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if ((searchTerm != null) && (searchType != null)) {
			savedInstanceState.putString("searchTerm", searchTerm);
			savedInstanceState.putString("searchType", searchType);
		}
		// The list and its total are saved only once an adapter exists, that is after the first
		// page arrived or a restored list was shown.
		if ((storesList != null) && ((mAdapter) != null) && ((mViewHolder)!=null)) {
			savedInstanceState.putParcelableArrayList("storesList", storesList);
			savedInstanceState.putInt("maxItems", mAdapter.getMaxCount());
			if ((mViewHolder!=null)&&(mViewHolder.mListView!=null)) {
				savedInstanceState.putInt("listPosition", mViewHolder.mListView.getFirstVisiblePosition());
			}
		}
	}

	/**
	 * Change the displayed view
	 * 
	 * @param id int of the view display
	 * 
	 */
	private void setDisplayedChild(int id) {
		// Finds the child by id and shows it by its index, so the order of children in the layout
		// does not matter.
		View v = mViewHolder.mViewAnimator.findViewById(id);
		int index = mViewHolder.mViewAnimator.indexOfChild(v);
		mViewHolder.mViewAnimator.setDisplayedChild(index);
	}

	private void downloadSearchData(final int start) {
		// Only the first page covers the list with the progress view; later pages load below the
		// rows already shown.
		if (start == 0) {
			setDisplayedChild(R.id.prb_progress);
		}
		// Asks for 30 results from offset start; for example, after two pages needNewData passes
		// 60.
		Endpoints.search(searchTerm, searchType, start, 30, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The activity was destroyed while the request was running
				if (mViewHolder == null) {
					return;
				}
				setDisplayedChild(R.id.lst_search);
				try {
					// A response counts as a success only when it has no server error and has a
					// data object; any exception while parsing shows a short toast instead.
					if ((!Rest.hasServerError(response)) && (response.has("data"))) {
						JSONObject data = response.getJSONObject("data");
						parseData(data);
					} else {
						// Server returned an error, show alert dialog.
						Util.ActivityHelper.showAlert(SearchStores.this, getString(R.string.generic_error),
								Rest.getErrorMessageOrDefault(response));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SearchStores.this, getResources().getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The activity was destroyed while the request was running
				if (mViewHolder == null) {
					return;
				}
				setDisplayedChild(R.id.lst_search);
				VolleyLog.e("Error: ", error.getMessage());
				// Only the message text marks a lost connection; then the alert's negative button
				// retries the same page, while any other error retries on its own after one
				// second.
				if ((error != null) && (error.getMessage() != null)
						&& (error.getMessage().equalsIgnoreCase("No Internet Connection"))) {
					Util.ActivityHelper.showAlert(SearchStores.this, getString(R.string.dlg_connection_problem_title),
							getString(R.string.no_internet_retry), new AlertCallBack() {

								@Override
								public void didPressPositiveButton() {
								}

								@Override
								public void didPressNegativeButton() {
									downloadSearchData(start);
								}
							});
				} else {
					// Retry after a short delay, unless the activity has been destroyed by then
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (mViewHolder != null)
								downloadSearchData(start);
						}
					}, 1000);
				}
			}
		});
	}

	private void parseData(JSONObject data) {
		// maxItems stays 0 when the response has no count.
		int maxItems = 0;
		try {
			JSONArray results = data.getJSONArray("result");
			if (data.has("count")) {
				// count arrives as a string; a value that is not a number throws
				// NumberFormatException, which reaches the catch in onResponse and its toast.
				maxItems = Integer.parseInt(data.getString("count"));
			}
			// Rows parsed before a JSON error stay in the list.
			for (int position = 0; position < results.length(); position++) {
				CollectionLight result = new CollectionLight(results.getJSONObject(position));
				storesList.add(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The first page creates the adapter with the total count; later pages only clear the
		// loading flag and redraw, so the count in later responses is not applied.
		if (mAdapter == null) {
			mAdapter = new ShopsAdapter(SearchStores.this, storesList);
			mAdapter.setMaxCount(maxItems);
			mViewHolder.mListView.setListAdapter(mAdapter);
		} else {
			mAdapter.setIsLoading(false);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the two views found in onCreate; clear drops them in onDestroy.
	 */
	private class ViewHolder {
		private PagingListView mListView;
		private ViewAnimator mViewAnimator;
	
		public void clear() {
			mListView = null;
			mViewAnimator = null;
		}
	}

	/**
	 * Adapter over the shared store list; PagingAdapter calls needNewData for more rows, and
	 * follow toggles write back into the item at the button's tagged position.
	 */
	public class ShopsAdapter extends PagingAdapter<CollectionLight> {

		private Context c;

		public ShopsAdapter(Context c, ArrayList<CollectionLight> list) {
			// Keeps the caller's list itself rather than a copy, so rows appended by parseData
			// appear after notifyDataSetChanged.
			items = list;
			this.c = c;
		}

		public String getItemString(int position) {
			CollectionLight user = items.get(position);
			return user.getStoreName();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused, so every field and listener below is set again for the new
			// position.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_store_item2, parent, false);
			}
			final CollectionLight store = (CollectionLight) getItem(position);
			// Setup image
			NetworkImageView iv = (NetworkImageView) row.findViewById(R.id.store_img);
			if (iv != null) {
				iv.setImageUrl(store.getStorePicture(), mImageLoader);
			}
			TextView tv = (TextView) row.findViewById(R.id.txt_store_name);
			Util.TextViewHelper.setTextIfnotNull(tv, store.getStoreName());

			TextView tv1 = (TextView) row.findViewById(R.id.txt_store_distance);
			Util.TextViewHelper.setTextIfnotNull(tv1, store.getStoreDistance());

			TextView tv2 = (TextView) row.findViewById(R.id.txt_store_location);
			Util.TextViewHelper.setTextIfnotNull(tv2, store.getStoreCity());

            //Get store info when clicking on the store location.
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("store_id", store.getStorePersonId());
                    b.putBoolean("store_info", true);
                    // Opened for a result, unlike the row click, so a follow change on the detail
                    // screen comes back through onActivityResult.
                    Util.ActivityHelper.startActivityForResult(SearchStores.this, StoreDetailActivity.class, REQUEST_CODE_DETAIL, b);
                }
            });

			ToggleButton mFollowButton = (ToggleButton) row.findViewById(R.id.btn_follow);
			mFollowButton.setChecked(store.getCur_user_following());
			// The tag gives the callback the position the button currently belongs to, since rows
			// are recycled.
			mFollowButton.setTag(position);
			mFollowButton.setOnClickListener(new FollowOnClickListener(store.getStorePersonId(), mFollowButton, c, callBack));
			return row;
		}

		@Override
		public void needNewData() {
			// Indicate the items are loading.
			setIsLoading(true);
			// The current count is the offset of the next page; for example, 30 loaded rows ask
			// for results 30 to 59.
			downloadSearchData(getCount());
		}
		
		
		/**
		 * Keeps each item's follow flag in step with its toggle, so redrawn rows show the right
		 * state.
		 */
		private FollowCallBack callBack = new FollowCallBack() {
            
            @Override
            public void didUnFollow(ToggleButton btn) {
                int position = (Integer) btn.getTag();
                CollectionLight storeLight = (CollectionLight) getItem(position);
                storeLight.setCurUserFollowing(false);
            }
            
            @Override
            public void didFollow(ToggleButton btn) {
                int position = (Integer) btn.getTag();
                CollectionLight storeLight = (CollectionLight) getItem(position);
                storeLight.setCurUserFollowing(true);
            }
        };
	}
}
