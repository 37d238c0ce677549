/*
 * Finds and invites friends. The screen first lists invite choices (Facebook, email and, when the
 * device can send SMS, text); choosing one opens the matching fragment. A search box sends a
 * keyword to the friend search endpoint 30 results at a time, and the hits replace the menu in the
 * same list until Done puts the menu back. Which adapter a row click is read from depends on
 * whether followAdapter holds any items. Opening Facebook friends may first log in, fetch the
 * user's profile and upload it; the shared ProgressDialog field is reused by both the search and
 * Facebook flows.
 */
package com.allavia.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.adapter.PagingAdapter;
import com.allavia.adapter.SectionedListAdapter;
import com.allavia.customviews.PagingListView;
import com.allavia.interfaces.FBCallback;
import com.allavia.interfaces.FollowCallBack;
import com.allavia.objects.ListViewItem;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.UserItem;
import com.allavia.ui.Listeners.FollowOnClickListener;
import com.allavia.ui.UserProfileActivity;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendsFragment extends AllaviaSherlockFragment {

	/**
	 * Keeps the views looked up in onCreateView so the click handlers and search code can reach
	 * them later.
	 */
	private class ViewHolder {
		private Button mDoneBtn;

		private ListView mListView;

		private EditText mSearchText;

		private ImageButton mSearchBtn;

		/**
		 * Sets the fragment's holder reference to null rather than clearing the view fields, so
		 * after onDestroy mViewHolder itself is null.
		 */
		public void clear() {
			mViewHolder = null;
		}

	}

	ViewHolder mViewHolder = new ViewHolder();

	/**
	 * The menu adapter for the invite choices; it is put back on the list whenever search results
	 * are dismissed.
	 */
	ListViewAdapter mAdapter;

	/**
	 * The last submitted search text; performSearch reads it for every page, so later pages repeat
	 * the same query.
	 */
	private String keyword;
	/**
	 * Set once a Facebook login has been started, so onDestroy knows there is a session status
	 * callback to remove.
	 */
	private boolean didAddCallback;
	/**
	 * Allows one automatic Facebook login retry; it is only ever set to true, so at most one retry
	 * happens per fragment.
	 */
	private boolean didFBRetry;
	
	/**
	 * Shared by the search and Facebook flows; whichever flow shows a dialog last is the one
	 * hideProgress dismisses.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Holds the search results and pages more in; its item count also decides what a row click
	 * means.
	 */
	FollowAdapter followAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		boolean attach = false;
		if (container == null) {
			attach = true;
		}

		View layout = inflater.inflate(R.layout.fragment_findfriends,
				container, attach);
		mViewHolder.mDoneBtn = (Button) layout.findViewById(R.id.btn_done);
		mViewHolder.mListView = (ListView) layout.findViewById(R.id.lst_friends);
		mViewHolder.mSearchText = (EditText) layout.findViewById(R.id.edt_search);
		mViewHolder.mSearchBtn = (ImageButton) layout.findViewById(R.id.btn_search);

		if (mViewHolder.mSearchBtn != null) {
			mViewHolder.mSearchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSearch();
				}
			});
		}
		
		// Enter on a hardware keyboard or the keyboard's Done action both submit the search;
		// returning true consumes the event so the editor does nothing more with it.
		mViewHolder.mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE 
		                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN 
		                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		        	doSearch();
		            handled = true;
		        }
		        return handled;
		    }
		});


		if(mViewHolder.mDoneBtn != null){
			mViewHolder.mDoneBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Putting the menu adapter back and emptying followAdapter must go together,
					// because the item click handler picks its adapter from followAdapter's count;
					// with no max count the list asks no page of results for the menu.
					mViewHolder.mListView.setAdapter(mAdapter);
					followAdapter.clear();
					followAdapter.setMaxCount(0);
					mViewHolder.mSearchText.setText("");
				}
			});
		}

		// The SMS row is added only when the device reports SMS ability, so on such devices the
		// menu has two rows instead of three.
		mAdapter = new ListViewAdapter(getActivity());

		ArrayList<ListViewItem> list = new ArrayList<ListViewItem>();
		list.add(new ListViewItem(getString(R.string.find_friends_facebook), R.drawable.fb_logo));
		list.add(new ListViewItem(getString(R.string.find_friends_email), R.drawable.envelope));
		if(Util.DeviceHelper.hasSMSAbility()){
			list.add(new ListViewItem(getString(R.string.find_friends_text), R.drawable.phone));
		}

		// The only section, added with a null header; getHeaderView below returns null as well.
		mAdapter.addSection(null, list);

		mViewHolder.mListView.setAdapter(mAdapter);
		
		// Created empty, so the menu is what a row click reaches until a search returns results.
		followAdapter = new FollowAdapter(getActivity(), new ArrayList<UserItem>());
		
		mViewHolder.mListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// search results are shown instead of the menu while the follow adapter has items
				if(followAdapter.getCount()>0){
					// Position indexes straight into the search results, because with
					// followAdapter non-empty the list is showing followAdapter after parseData
					// attached it.
					UserItem follower = (UserItem)followAdapter.getItem(position);
					
					// Results without a user id are ignored and open no profile.
					if (follower.getUserId() != null) {
						Bundle b = new Bundle();
						b.putString("user_id", follower.getUserId());
						Util.ActivityHelper.startActivityOrBringToFront(
								getActivity(), UserProfileActivity.class, b);
					}
					
				}else{
					
					// Menu rows are identified by their visible title, not by position.
					handleClick((ListViewItem) mAdapter.getItem(position));
					
				}
			}
		});

		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the callback is guarded because there may be no active session by now; any
		// failure is only logged.
		mViewHolder.clear();
		if (didAddCallback) {
            try {
                Session.getActiveSession().removeCallback(FBSessionCallBack);
            } catch (Exception e) {
                Log.d("FB ERROR", e.toString());
            }
        }
	}
	
	/**
	 * Reads the text, hides the keyboard and starts the first page. An empty box does nothing: no
	 * dialog, no request and no Done button.
	 */
	private void doSearch() {
		keyword = mViewHolder.mSearchText.getText().toString();
		Util.KeyboardHelper.hideKeyboard(getActivity());
		if (keyword.length() > 0) {
			// Indeterminate and not cancelable, so the user waits until the first page answers or
			// fails; both paths call hideProgress.
			mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.generic_wait), null, true, false);
			performSearch(0);
			mViewHolder.mDoneBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches one page of 30 users starting at startOffset. Offset 0 starts a new search;
	 * needNewData passes the current item count, so after a first page of 30 the next request
	 * starts at 30.
	 */
	private void performSearch(final int startOffset) {

		Endpoints.findFriends(keyword, startOffset, 30, new com.android.volley.Response.Listener<JSONObject>() {

		    @Override
		    public void onResponse(JSONObject response) {

		        try {

		            // Only the first page owns the wait dialog and resets old results; the list,
		            // which may show them, is told, and asks no page of them. Later pages are added
		            // to the current list.
		            if (startOffset == 0) {
	                    hideProgress();
	                    followAdapter.clear();
	                    followAdapter.setMaxCount(0);
	                    followAdapter.notifyDataSetChanged();
	                }
		            
		            // A response without a data array counts as a server error; the loading flag
		            // is cleared so paging can ask again later.
		            if (Rest.hasServerError(response) || !response.has("data")) {
                        followAdapter.setIsLoading(false);
                        Util.ActivityHelper.showAlert(getActivity(),
                                getString(R.string.generic_error),
                                Rest.getErrorMessageOrDefault(response));
                    } else {
                    	
                    	JSONArray  dataArray = response.getJSONArray("data");
                    	
                    	// The server's max_item_num bounds how far paging goes; it arrives as a
                    	// string, and a non-numeric value throws and falls into the generic error
                    	// alert below.
                    	if(response.has("max_item_num")){
                    		int maxItems = Integer.parseInt(response.getString("max_item_num"));
                    		followAdapter.setMaxCount(maxItems);
                    	}
                    
                        // Reached only with a data array, so parseData never sees a missing list.
                        parseData(dataArray, startOffset);
                    }
		        
		        } catch (Exception e) {
		        	Util.ActivityHelper.showAlert(getActivity(),
                            getString(R.string.generic_error),
                            getString(R.string.generic_problem));
		            e.printStackTrace();

		        }
		    }

		}, new com.android.volley.Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {
		        VolleyLog.e("Error: ", error.getMessage());
		        // Network failures clear the loading flag and dismiss the dialog for any page,
		        // even though only the first page showed it; hideProgress ignores a dialog that is
		        // already gone.
		        followAdapter.setIsLoading(false);
		        Toast.makeText(getActivity(), error.getMessage(),Toast.LENGTH_LONG).show();
		        hideProgress();

		    }
		});
	}
	
	/**
	 * Wraps each JSON object in a UserItem and appends it. On the first page the adapter is handed
	 * to the list, which must be a PagingListView for the cast to work; later pages only refresh
	 * it. Loading is cleared last so another page can be requested.
	 */
	public void parseData(JSONArray jsonDataArray, int startOffset) throws JSONException {
		for (int i = 0; i < jsonDataArray.length(); i++) {
			UserItem follower = new UserItem(jsonDataArray.getJSONObject(i));
			followAdapter.addItem(follower);
		}
		if (startOffset == 0) {
			((PagingListView) mViewHolder.mListView).setListAdapter(followAdapter);
		} else {
			followAdapter.notifyDataSetChanged();
		}
		followAdapter.setIsLoading(false);
	}
	
	/**
	 * Swallows every exception, including a null dialog when nothing has been shown yet, so
	 * callers can call it whatever state the dialog is in.
	 */
	private void hideProgress(){
	    try {
            mProgressDialog.dismiss();
        } catch (Exception e) {}
	}

	/**
	 * Titles are compared case-insensitively with the same string resources used to build the
	 * menu, so menu text and these checks stay in step.
	 */
	private void handleClick(ListViewItem item) {
		if(item.getTitle().equalsIgnoreCase(getString(R.string.find_friends_facebook))){
			checkFB();
		}else if(item.getTitle().equalsIgnoreCase(getString(R.string.find_friends_email))){
			// An existing InviteEmailSMS found by tag is reused, and its type argument is replaced
			// with email or text before it is shown.
			InviteEmailSMS fragment  = (InviteEmailSMS) getActivity().getSupportFragmentManager().findFragmentByTag("InviteEmailSMS");
			Bundle b = new Bundle();
			b.putInt("type", InviteEmailSMS.TYPE_EMAIL);
			if(fragment == null){
				fragment = new InviteEmailSMS();
			}
			fragment.setArguments(b);
			loadFragment(fragment, "InviteEmailSMS");
		}else if(item.getTitle().equalsIgnoreCase(getString(R.string.find_friends_text))){
			InviteEmailSMS fragment  = (InviteEmailSMS) getActivity().getSupportFragmentManager().findFragmentByTag("InviteEmailSMS");
			Bundle b = new Bundle();
			b.putInt("type", InviteEmailSMS.TYPE_TEXT);
			if(fragment == null){
				fragment = new InviteEmailSMS();
			}
			fragment.setArguments(b);
			loadFragment(fragment, "InviteEmailSMS");
		}
	}

	/**
	 * Decides whether Facebook needs a login first. A missing or closed session gets a new active
	 * session and a login prompt if it has no access token; an open session with no granted
	 * permissions also prompts. Otherwise the Facebook friends fragment opens directly.
	 */
	private void checkFB(){
	    Session activeSession = Session.getActiveSession();
		
		if (activeSession == null || activeSession.isClosed()) {
		    
		    Session session = new Session.Builder(getActivity().getApplicationContext()).build();
            Session.setActiveSession(session);
            
            if (session.getAccessToken() == null
                    || session.getAccessToken().isEmpty()) {

                Util.FacebookHelper.promptForFBAuth(getActivity(), fbCallBack);

            } else {

                showFBFragment();

            }

		} else {

			List<String> activePermissions = activeSession.getPermissions();

			if (activePermissions.size() == 0) {
				
				Util.FacebookHelper.promptForFBAuth(getActivity(), fbCallBack);

			} else {

				showFBFragment();

			}
		}
	}
	
	private void showFBFragment() {
		FacebookFriends fragment = (FacebookFriends) getActivity().getSupportFragmentManager().findFragmentByTag("FacebookFriends");
		if(fragment == null){
			fragment = new FacebookFriends();
		}
		loadFragment(fragment, "FacebookFriends");
	}

	/**
	 * Picks the layout by looking for a right pane. With one, the fragment replaces that pane with
	 * no back stack entry; without one it replaces the main frame with slide animations and goes
	 * on the back stack under its tag, so Back returns here.
	 */
	private void loadFragment(Fragment fragment, String fragmentName){
		View rightPane = getActivity().findViewById(R.id.frameRight);
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		if (rightPane != null) {
			ft.replace(R.id.frameRight, fragment, fragmentName).commit();
		} else {
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right,
					android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			ft.addToBackStack(fragmentName);
			ft.replace(R.id.fragmentFrame, fragment, fragmentName).commit();
		}
	}
	

	public class ListViewAdapter extends SectionedListAdapter<ListViewItem> {

		private Context c;

		public ListViewAdapter(Context c) {
			items = new ArrayList<ListViewItem>();
			this.c = c;
		}

		@Override
		protected View getItemView(int position, View convertView,
				ViewGroup parent) {

			// Reuses a recycled row when the list offers one and inflates a new one only
			// otherwise.
			View row = convertView;
			if (row == null) {
				LayoutInflater vi = (LayoutInflater) c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = vi.inflate(R.layout.row_list_item, null);
			}

			ListViewItem item = (ListViewItem) getItem(position);

			TextView tv = (TextView) row.findViewById(R.id.txt_title);
			Util.TextViewHelper.setTextIfnotNull(tv, item.getTitle());

			ImageView iv = (ImageView) row.findViewById(R.id.img_lst);
			if (iv != null) {
				// The icon is set as the view's background, not its image content.
				iv.setBackgroundResource(item.getIconId());
			}

			return row;
		}

		@Override
		protected View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			return null;
		}

	}
	
	/**
	 * Login and upload steps report here; every outcome dismisses the progress dialog.
	 */
	private FBCallback fbCallBack = new FBCallback() {

	    @Override
	    public void startFBLogin() {
	    	List<String> permissions = Arrays.asList("email, user_location, basic_info");
			Util.FacebookHelper.openActiveSession(getActivity(), true, FBSessionCallBack, permissions, didFBRetry, this);
			didAddCallback = true;
	    }

        // The profile upload finished, so the Facebook friends fragment can open.
        @Override
        public void didUploadFBData() {
            
            hideProgress();
            
            showFBFragment();
            
        }
        
        @Override
        public void didGotErrorForUpload(VolleyError error) {
            hideProgress();
            Toast.makeText(getActivity(), error.getMessage(),Toast.LENGTH_LONG).show();
        }

        @Override
        public void didFailToUploadFBData(String error) {
            hideProgress();
            Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), error);
        }
	};
	
	private Session.StatusCallback FBSessionCallBack = new Session.StatusCallback() {
        
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
            	
            	mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.app_name), 
            			getString(R.string.facebook_progress),
                        true, false);
            	
            	Request.newMeRequest(session, new Request.GraphUserCallback() {
                    
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            // The application context is passed, not the activity, so the upload
                            // does not depend on this screen's activity.
                            Util.FacebookHelper.uploadFBData(user, session, getActivity().getApplicationContext(), fbCallBack);
                            
                        } else {
                            
                            // A null user means the session is unusable, so its token is cleared
                            // before a retry, letting the retry start a fresh login.
                            session.closeAndClearTokenInformation();
                            
                            // retry the login once before giving up
                            if (!didFBRetry) {
                                didFBRetry = true;
                                fbCallBack.startFBLogin();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.dlg_facebook_login_failed_title), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }).executeAsync();
                
            }
            
        }
    };
    
    /**
     * A paging list adapter over the search results, with rows showing avatar, name, loves
     * received and a follow toggle.
     */
    public class FollowAdapter extends PagingAdapter<UserItem>{

		private Context c;

		private ImageLoader mImageLoader;

		/**
		 * Keeps follow state in the items themselves, using the row position stored on the
		 * button's tag, so a recycled row shows the right state when bound again.
		 */
		private FollowCallBack callBack = new FollowCallBack() {

			@Override
			public void didUnFollow(ToggleButton btn) {
				int p = (Integer) btn.getTag();
				items.get(p).setFollow(false);

			}

			@Override
			public void didFollow(ToggleButton btn) {
				int p = (Integer) btn.getTag();
				items.get(p).setFollow(true);
			}
		};


		public FollowAdapter(Context c, ArrayList<UserItem> list) {
			this.items = list;
			this.c = c;
			mImageLoader = VolleySingleton.getInstance(c).getImageLoader();

		}
		
		/**
		 * Empties the list without notifying; callers notify or swap adapters themselves.
		 */
		public void clear(){
			items.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View v = convertView;

			if (convertView == null) {

				holder = new ViewHolder();

				LayoutInflater vi = (LayoutInflater) c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.row_follower, null);

				holder.mImageView = (NetworkImageView) v
						.findViewById(R.id.user_img);
				holder.mUserName = (TextView) v
						.findViewById(R.id.txt_user_name);
				holder.mLovesReceived = (TextView) v
						.findViewById(R.id.txt_loves);
				holder.mFollowButton = (ToggleButton) v
						.findViewById(R.id.btn_follow);
				v.setTag(holder);
				

			} else {
				holder = (ViewHolder) v.getTag();
			}

			UserItem curFollower = items.get(position);
			
			String imageURL = curFollower.getUserPicture();

			// The default avatar shows while the picture loads.
			holder.mImageView.setDefaultImageResId(R.drawable.avatar_female);
			holder.mImageView.setImageUrl(imageURL, mImageLoader);

			Util.TextViewHelper.setTextIfnotNull(holder.mUserName,
					curFollower.getUserName());

			Util.TextViewHelper.setTextIfnotNull(holder.mLovesReceived,
					curFollower.getLovesReceived());

			holder.mFollowButton.setChecked(curFollower.getFollowing());
			// The tag is reset on every bind because a recycled row's button may belong to another
			// position; the follow callback reads it back.
			holder.mFollowButton.setTag(position);
			holder.mFollowButton.setOnClickListener(new FollowOnClickListener(
					curFollower.getUserId(), holder.mFollowButton, c, callBack));

			return v;
		}

		private class ViewHolder {

			NetworkImageView mImageView;

			TextView mUserName;
			TextView mLovesReceived;
			ToggleButton mFollowButton;
		}

		@Override
		public void needNewData() {
			setIsLoading(true);
			performSearch(getCount());
		}

	}
	
	
	

}
