/*
 * Shows a paged grid of users who follow, or are followed by, the user id passed in, and lets each
 * row be followed or unfollowed. onResume either rebuilds the adapter from the list kept across
 * restarts, or shows the progress view and calls getData. getData requests 30 users starting at
 * the adapter's current count. parseData builds a FollowAdapter over mArrayList from the first
 * reply and appends later pages, and the adapter's needNewData asks for further pages. Follow
 * changes update the row's UserItem and set followOccurred, which makes onPause send a
 * profile-refresh broadcast.
 */
package com.allavia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.allavia.customviews.PagingGridView;
import com.allavia.interfaces.FollowCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.UserItem;
import com.allavia.ui.Listeners.FollowOnClickListener;
import com.allavia.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowersActivity extends AllaviaSherlockFragmentActivity {

	/**
	 * The int values are what travel in the EXTRA_FOLLOW_MODE extra and in mMode; FOLLOWINGS makes
	 * getData ask for the followed-users list.
	 */
	public enum Mode {
		FOLLOWERS(0), FOLLOWINGS(1), ;

		private int _value;

		Mode(int Value) {
			this._value = Value;
		}

		public int getValue() {
			return _value;
		}
	}

	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_FOLLOW_MODE = "follow_mode";

	private PagingGridView mGridView;
	private FollowAdapter mAdapter;
	private String mUserId;
	private ViewAnimator mViewAnimator;
	private ImageLoader mImageLoader;
	private int mMode = Mode.FOLLOWERS.getValue();
	/**
	 * Total count the server reports under max_item_num; it is passed to the adapter's setMaxCount
	 * and saved with the list.
	 */
	private int maxItems = 0;
	/**
	 * Backing list for the grid: the first FollowAdapter is built over this same instance, and
	 * this is what onSaveInstanceState saves.
	 */
	private ArrayList<UserItem> mArrayList = new ArrayList<UserItem>();
	/**
	 * Set by either follow callback; onPause then tells other screens to refresh the user profile.
	 */
	private boolean followOccurred = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_followers);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		mUserId = intent.getStringExtra(EXTRA_USER_ID);
		// Mode falls back to FOLLOWERS when the extra is absent.
		mMode = intent.getIntExtra(EXTRA_FOLLOW_MODE, Mode.FOLLOWERS.getValue());

		// After a restart, the saved rows and total are restored so onResume can show them without
		// a new request.
		if (savedInstanceState != null) {
			mArrayList = savedInstanceState.getParcelableArrayList("screenData");
			maxItems = savedInstanceState.getInt("maxItems");
		}
		mImageLoader = VolleySingleton.getInstance(this).getImageLoader();
		Animation fadeInSlow = AnimationUtils.loadAnimation(this,R.anim.fade_in_slow);
		mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
		mViewAnimator.setInAnimation(fadeInSlow);
		mGridView = (PagingGridView) findViewById(R.id.grid_follow);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks are only handled for positions within the adapter's count; such a tap
				// opens that user's profile screen with the user's id.
				if (position < mAdapter.getCount()) 
				{
					UserItem item = (UserItem) mAdapter.getItem(position);

					Bundle b = new Bundle();
					b.putString("user_id", item.getUserId());
					Util.ActivityHelper.startActivityOrBringToFront(FollowersActivity.this, UserProfileActivity.class, b);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// A non-empty list, whether restored or left over from before a pause, is shown straight
		// away with the animations cleared so it doesn't fade in. Otherwise the progress child is
		// shown and the first page is fetched.
		if (mArrayList != null && mArrayList.size() > 0 && mViewAnimator != null) 
		{
			setDisplayedChild(R.id.grid_follow);
			mViewAnimator.setInAnimation(null);
			mViewAnimator.setOutAnimation(null);
			mAdapter = new FollowAdapter(this, mArrayList);
			mAdapter.setMaxCount(maxItems);
			
			// A paging offset of 10 is used on wifi and 5 on other connections; parseData applies
			// the same rule.
			if (Util.ConnectivityHelper.isConnectedToWifi(this)) {
				mGridView.setPagingOffset(10);
			} else {
				mGridView.setPagingOffset(5);
			}

			mGridView.setGridAdapter(mAdapter);
		} 
		else 
		{
			setDisplayedChild(R.id.prb_progress);
			getData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A page still on its way is dropped, as onStop does; onResume asks for the list again.
		VolleySingleton.getInstance(this).cancelPendingRequests(getClass().getName());

		// When any row was followed or unfollowed here, a broadcast tells other screens to refresh
		// the user profile.
		if (followOccurred) 
		{
			Intent broadcast = new Intent("com.allavia.allavia.RefreshUserProfile");
			sendBroadcast(broadcast);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the grid and drops the view and adapter references once the activity is
		// destroyed.
		if (mGridView != null) 
		{
			mGridView.clearGrid();
		}

		mViewAnimator = null;
		mGridView = null;
		mAdapter = null;
	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		if (intent != null) {
			mUserId = intent.getStringExtra(EXTRA_USER_ID);
			// A new user id empties the list and drops the adapter. The following onResume then
			// fetches from offset 0 and parseData builds a fresh adapter.
			if (mUserId != null) 
			{
				mMode = intent.getIntExtra(EXTRA_FOLLOW_MODE, Mode.FOLLOWERS.getValue());
				mArrayList.clear();
				mAdapter = null;
			}
		}
	}

	/**
	 * Saves the loaded rows and the total so a recreated activity can skip the first fetch.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mArrayList != null) {
			savedInstanceState.putParcelableArrayList("screenData", mArrayList);
			savedInstanceState.putInt("maxItems", maxItems);
		}
	}

	/**
	 * Switches the animator by child view id rather than by index; the id has to belong to a
	 * direct child, because indexOfChild only looks there.
	 */
	private void setDisplayedChild(int id) 
	{
		View v = mViewAnimator.findViewById(id);
		int index = mViewAnimator.indexOfChild(v);
		mViewAnimator.setDisplayedChild(index);
	}

	/**
	 * The next page starts at the adapter's row count: 0 when there is no adapter, and 60 after
	 * two pages of 30.
	 */
	private void getData() 
	{
		int startOffset = 0;
		if (mAdapter != null) 
		{
			startOffset = mAdapter.getCount();
		}

		Endpoints.loadFollowData(
				mUserId,
				mMode == Mode.FOLLOWINGS.getValue(),
				startOffset,
				30,
				new Response.Listener<JSONObject>() 
				{
					@Override
					public void onResponse(JSONObject response) 
					{
						try 
						{
							if (!Rest.hasServerError(response)) 
							{
								JSONArray dataArray = response.getJSONArray("data");
	
								// The total arrives as a string and is parsed to an int; a
								// non-numeric value throws and lands in the catch below.
								if (response.has("max_item_num")) 
								{
									maxItems = Integer.parseInt(response.getString("max_item_num"));
								}
	
								parseData(dataArray);
							} 
							else 
							{
								// An error reported by the server shows a toast and closes the
								// screen.
								Toast.makeText(FollowersActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();						
								finish();
							}
						} 
						catch (Exception e) 
						{
							Util.ActivityHelper.showAlert(FollowersActivity.this,getString(R.string.generic_error),getString(R.string.generic_problem));
							Log.d("EX", e.toString());
							// A page that could not be read is asked for again on the next scroll.
							if (mAdapter != null)
								mAdapter.setIsLoading(false);
						}
					}
				}, 
				new Response.ErrorListener() 
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						Toast.makeText(FollowersActivity.this,error.getMessage(), Toast.LENGTH_SHORT).show();
						// A network failure also closes the screen, even when it happens on a
						// later page during scrolling.
						finish();
					}
				}
		);
	}

	// Fills the grid with the returned users, or appends them to the existing adapter
	public void parseData(JSONArray jsonDataArray) throws JSONException 
	{
		// The first page replaces mArrayList's contents and creates the adapter over it. Later
		// pages go through addItem; notifyDataSetChanged then refreshes the grid, and
		// setIsLoading(false) lets the next page be requested.
		if (mAdapter == null) 
		{
			setDisplayedChild(R.id.grid_follow);
			
			mArrayList.clear();
			for (int i = 0; i < jsonDataArray.length(); i++) 
			{
				UserItem follower = new UserItem(jsonDataArray.getJSONObject(i));
				mArrayList.add(follower);
			}

			mAdapter = new FollowAdapter(this, mArrayList);
			mAdapter.setMaxCount(maxItems);

			if (Util.ConnectivityHelper.isConnectedToWifi(this)) 
			{
				mGridView.setPagingOffset(10);
			} else {
				mGridView.setPagingOffset(5);
			}

			mGridView.setGridAdapter(mAdapter);
		} 
		else 
		{
			for (int i = 0; i < jsonDataArray.length(); i++) 
			{
				UserItem follower = new UserItem(jsonDataArray.getJSONObject(i));
				mAdapter.addItem(follower);
			}

			mAdapter.notifyDataSetChanged();
			mAdapter.setIsLoading(false);
		}
	}

	/**
	 * Binds UserItem rows to the grid; items is the list handed in, so follow state written by the
	 * callback shows on the next bind.
	 */
	public class FollowAdapter extends PagingAdapter<UserItem> 
	{
		private Context c;

		public FollowAdapter(Context c, ArrayList<UserItem> list) 
		{
			this.items = list;
			this.c = c;
		}

        @SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			View v = convertView;

			// A new row inflates row_follower and keeps its views in a ViewHolder tag; a recycled
			// row reuses that holder.
			if (convertView == null) 
			{
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater) c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_follower, null);

				holder.mImageView = (NetworkImageView) v.findViewById(R.id.user_img);
				holder.mUserName = (TextView) v.findViewById(R.id.txt_user_name);
				holder.mLovesReceived = (TextView) v.findViewById(R.id.txt_loves);
				holder.mFollowButton = (ToggleButton) v.findViewById(R.id.btn_follow);
				// remember UI references
				v.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) v.getTag();
			}

			UserItem curFollower = items.get(position);

			String imageURL = curFollower.getUserPicture();
			// The female avatar is shown until the picture at imageURL has loaded.
			holder.mImageView.setDefaultImageResId(R.drawable.avatar_female);
			holder.mImageView.setImageUrl(imageURL,mImageLoader);

			Util.TextViewHelper.setTextIfnotNull(holder.mUserName, curFollower.getUserName());
			Util.TextViewHelper.setTextIfnotNull(holder.mLovesReceived,curFollower.getLovesReceived());
			holder.mFollowButton.setChecked(curFollower.getFollowing());

			// The position is stored on the button at each bind, because recycled rows change
			// position; the callback reads it back to find the matching UserItem.
			holder.mFollowButton.setTag(position);

			// A fresh listener is attached at each bind so that it carries this row's user id.
			holder.mFollowButton.setOnClickListener(new FollowOnClickListener(
					curFollower.getUserId(),
					holder.mFollowButton, 
					c,
					callBack
					));

			return v;
		}

        /**
         * Loads the next page of users
         */
		@Override
		public void needNewData() 
		{
			// Marks the adapter as loading before the request; parseData, or the catch in getData,
			// clears the flag.
			this.setIsLoading(true);
			getData();
		}

		/**
		 * Shared by every row's listener: it records the new follow state on the UserItem so a
		 * rebound row shows it, and sets followOccurred.
		 */
		private FollowCallBack callBack = new FollowCallBack() 
		{
			@Override
			public void didUnFollow(ToggleButton btn) 
			{
				int position = (Integer)btn.getTag();
				UserItem curFollower = items.get(position);
				curFollower.setFollow(false);
				followOccurred = true;
			}

			@Override
			public void didFollow(ToggleButton btn) 
			{
				int position = (Integer)btn.getTag();
				UserItem curFollower = items.get(position);
				curFollower.setFollow(true);
				followOccurred = true;
			}
		};

        public class ViewHolder 
		{
			NetworkImageView mImageView;
			TextView mUserName;
			TextView mLovesReceived;
			ToggleButton mFollowButton;
		}
	}
}
