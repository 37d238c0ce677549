/*
 * Shows the current user's Facebook friends in two sorted sections: those who already use the app
 * (with follow toggles) and those who can be invited. On creation a progress view is shown and a
 * chain of requests starts, each from the callback of the one before: the auto-follow setting,
 * then the invite title and body, then the friend list, whose reply fills the adapter and reveals
 * the main layout. Invite-row toggles add and remove users in mInviteList. The invite button sends
 * that list through a Facebook requests dialog once a session is open, and a sent request marks
 * those users invited and empties the list.
 */
package com.allavia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.allavia.MetricsManager;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.adapter.SectionedListAdapter;
import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.FollowCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.FbUser;
import com.allavia.ui.Listeners.FollowOnClickListener;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriends extends AllaviaSherlockFragment {

	private static final String TAG = FacebookFriends.class.getName();

	private ViewAnimator mViewAnimator;

	private ListView mListView;
	private ToggleButton mBtn;
	/**
	 * Friends currently selected for invitation, shared by the row toggles that fill it,
	 * performInvite that reads it, and getItemView, which restores toggle state on recycled rows
	 * with contains().
	 */
	private ArrayList<FbUser> mInviteList = new ArrayList<FbUser>();

	private FBAdapter mAdapter;
	/**
	 * Defaults kept until getInviteText's reply overrides them; they are read only when the invite
	 * dialog is built.
	 */
	private String inviteTitle="Allavia";
	
	private String inviteText="Just discovered a fun fashion shopping app that I think you'd love too!";
	public static final String	EXTRA_ISINVITE	= "invite";
	/**
	 * Read from the arguments; when true the app-users section is left out, the invite text
	 * request is told so, and a sent invite goes through notifyServerInvite instead of
	 * didInviteFBUser.
	 */
	private boolean	isInvite=false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		boolean attach = false;

		if (container == null) {
			attach = true;
		}

		View layout = inflater.inflate(R.layout.fragment_findfbfriends, container, attach);

		mListView = layout.findViewById(R.id.lst_friends);

		mBtn = layout.findViewById(R.id.autoFollow);

		if (mBtn != null) {
			mBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The toggle has already flipped when this runs, so gravity follows the new
					// state; the button stays disabled until changeAutoFollow gets a reply, so a
					// second change can't start while one is pending.
					if (mBtn.isChecked()) {
						mBtn.setGravity(Gravity.RIGHT);
					} else {
						mBtn.setGravity(Gravity.LEFT);
					}
					mBtn.setEnabled(false);
					changeAutoFollow();
				}
			});
		}

		Button inviteButton = layout.findViewById(R.id.btn_invite);

		if (inviteButton != null) {
			inviteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					inviteFBFriends();
				}
			});
		}
		
		// Read before getAutoFollow below starts the chain, since getInviteText and parseData
		// depend on isInvite.
		Bundle b=getArguments();
		
		if(b!=null){
			isInvite=b.getBoolean(EXTRA_ISINVITE,false);
		}

		mViewAnimator = layout.findViewById(R.id.van_animator);

		// Progress stays up until getFBFriends gets a reply; on a network error of that request
		// only a toast is shown and the progress view remains.
		setDisplayedChild(R.id.prb_progress);

		getAutoFollow();
		return layout;
	}

	/**
	 * ViewAnimator switches by index, so the child is found by id and turned into its index; the
	 * id must belong to a direct child of the animator.
	 */
	private void setDisplayedChild(int id) {
		View v = mViewAnimator.findViewById(id);
		int index = mViewAnimator.indexOfChild(v);

		mViewAnimator.setDisplayedChild(index);
	}

	private void getAutoFollow() {
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// Called first inside the try so the chain goes on even when the reply carries
					// a server error or its parsing throws.
					getInviteText();
					if (!Rest.hasServerError(response)) {
						// The server sends the flag as a string; only "1" turns the toggle on,
						// anything else leaves it as it was.
						if (response.has("auto_follow_fb")) {
							// A reply or a network error moves the chain on: auto-follow, then
							// invite text, then the friend list.
							mBtn.setChecked(response.getString("auto_follow_fb").equalsIgnoreCase("1"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				getInviteText();
			}
		};

		Endpoints.getAutoFollow(responseListener, errorListener);
	}
	
	private void getInviteText() {
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// Started before the reply is read so that a server error or a parse failure
					// here still loads the friend list.
					getFBFriends();
					if (!Rest.hasServerError(response)) {
						if (response.has("inviteBody")) {
							// The body is cut to at most 254 characters: a 300-character body
							// keeps its first 254, a 100-character body is kept whole.
							inviteText = response.getString("inviteBody").substring(0,Math.min(254, response.getString("inviteBody").length()));
						}
						if (response.has("inviteTitle")) {
							inviteTitle = response.getString("inviteTitle");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				// Without the invite text the default one is used.
				getFBFriends();
			}
		};

		Endpoints.getInviteText("fb", isInvite, null, responseListener, errorListener);
	}

	private void getFBFriends() {
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {

					// The main layout is shown for every reply, including error ones, so any alert
					// appears over the list area.
					setDisplayedChild(R.id.lyt_main);

					if (!Rest.hasServerError(response) && response.has("data")) {
						JSONArray dataArray = response.getJSONArray("data");
						parseData(dataArray);
					} else {
						Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
					}
				} catch (JSONException e) {
					Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), getString(R.string.generic_problem));
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
			}
		};

		String userFBId = AllaviaSession.getCurUserFBId(getActivity());
		
		Endpoints.getFBFriends(userFBId, responseListener, errorListener);
	}

	private void changeAutoFollow() {

		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Success needs no change: the toggle already shows the state that was sent.
				mBtn.setEnabled(true);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mBtn.setEnabled(true);
				// On failure the toggle goes back to its state before the click and gravity is
				// synced again, so the screen matches the server.
				mBtn.setChecked(!mBtn.isChecked());
				if (mBtn.isChecked()) {
					mBtn.setGravity(Gravity.RIGHT);
				} else {
					mBtn.setGravity(Gravity.LEFT);
				}
				VolleyLog.e("Error: ", error.getMessage());
			}
		};
		
		// isChecked() already gives the new state here, because the click listener runs after the
		// toggle flipped.
		Endpoints.setAutoFollow(mBtn.isChecked(), responseListener, errorListener);
	}

	/**
	 * Builds a fresh adapter on each call. App users are sorted by user name and get a section
	 * only when there is at least one and this is not invite mode; the others are sorted by
	 * Facebook name and their section is always added, even when empty. Example: in invite mode
	 * with three app users and no others, the list holds one empty invite section.
	 */
	public void parseData(JSONArray jsonDataArray) throws JSONException {
		mAdapter = new FBAdapter(getActivity());

		ArrayList<FbUser> allaviaUsers = new ArrayList<FbUser>();
		ArrayList<FbUser> nonAllaviaUsers = new ArrayList<FbUser>();

		for (int i = 0; i < jsonDataArray.length(); i++) {
			FbUser user = new FbUser(jsonDataArray.getJSONObject(i));
			if (user.isAllaviaUser()) {
				allaviaUsers.add(user);
			} else {
				nonAllaviaUsers.add(user);
			}
		}

		if (allaviaUsers.size() > 0 && !isInvite) {
			Collections.sort(allaviaUsers, new Comparator<FbUser>() {

				@Override
				public int compare(FbUser user1, FbUser user2) {
					// String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
					return user1.getUserName().compareTo(user2.getUserName());
				}
			});
			
			mAdapter.addSection(getString(R.string.find_facbook_friends_header_allavia_friends), allaviaUsers);
		}

		if (nonAllaviaUsers.size() > 0) {
			Collections.sort(nonAllaviaUsers, new Comparator<FbUser>() {
				@Override
				public int compare(FbUser user1, FbUser user2) {
					return user1.getFBName().compareTo(user2.getFBName());
				}
			});
		}
		
		mAdapter.addSection(getString(R.string.find_facbook_friends_header_invite_friends), nonAllaviaUsers);
		mListView.setAdapter(mAdapter);
	}

	private void inviteFBFriends() {
		// An empty selection shows an alert instead of opening the Facebook dialog.
		if (mInviteList.size() == 0) {
			Util.ActivityHelper.showAlert(getActivity(), getString(R.string.find_friends_facebook), getString(R.string.invite_friends_error));
		} else {
			inviteFriends();
		}
	}

	private void inviteFriends() {
		Session activeSession = Session.getActiveSession();

		if (activeSession == null || !activeSession.isOpened()) {
			// Login UI is allowed; performInvite runs only once the callback reports an opened
			// state, so a cancelled or failed login does nothing.
			Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (state.isOpened()) {
						performInvite();
					}
				}
			});
		} else {
			performInvite();
		}
	}

	private void performInvite() {
		String fbInviteList = "";
		for (FbUser mInviteUser : mInviteList) {
			fbInviteList += mInviteUser.getFBId() + ",";
		}

		// Drops the trailing comma: ids 11 and 22 give "11,22," and then "11,22". The list is
		// never empty here because inviteFBFriends checks it first.
		final String fbFinalInviteList = fbInviteList.substring(0, fbInviteList.length() - 1);

		Bundle params = new Bundle();
		params.putString("title", inviteTitle);
		params.putString("message", inviteText);
		params.putString("to", fbFinalInviteList);

		@SuppressWarnings("deprecation")
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(), Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null) {
					// Error launching the dialog or sending request.
					Util.ActivityHelper.showAlert(getActivity(), getString(R.string.find_facebook_friends_title), getString(R.string.invite_friends_error_fb));
				} else {
					final String requestId = values.getString("request");
					// With no request id, for example when the dialog is closed without sending,
					// the selection and row labels are left as they were.
					if (requestId != null) {
						MetricsManager mm = MetricsManager.getInstance(getActivity());
						mm.registerInvite(MetricsManager.SocialType.FB, mInviteList.size());

						if (isInvite) {
							Util.ActivityHelper.notifyServerInvite("fb");

						} else {
							// Report the invited users to the server
							Response.Listener<JSONObject> postListener = new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									Log.d(TAG, "response:" + response.toString());
								}
							};

							Endpoints.didInviteFBUser(fbFinalInviteList, postListener, null);
						}
						
						// Marked users get the re-invite label. Clearing the list makes contains()
						// false, so after the refresh their toggles show unchecked.
						for (FbUser user : mInviteList) {
							user.setInvited(true);
						}

						mInviteList.clear();
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}).build();

		requestsDialog.show();
	}

	/**
	 * Header and friend rows share recycled views and are told apart by their tag: header rows
	 * carry "headerRow" and friend rows carry an Integer position.
	 */
	public class FBAdapter extends SectionedListAdapter<FbUser> {

		private Context c;
		private ImageLoader mImageLoader;

		public FBAdapter(Context c) {
			this.c = c;
			items = new ArrayList<FbUser>();
			mImageLoader = VolleySingleton.getInstance(c).getImageLoader();
		}

		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled view is reused as a header only if it already is one; otherwise a header
			// row is inflated and tagged.
			if (row == null || (row != null && !row.getTag().equals("headerRow"))) {
				LayoutInflater inf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inf.inflate(R.layout.row_list_header, null);
				row.setTag("headerRow");
			}

			String headerText = getHeaderTitle(position);

			TextView tv = row.findViewById(R.id.txt_section_title);

			Util.TextViewHelper.setTextIfnotNull(tv, headerText);

			return row;
		}

		@Override
		protected View getItemView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			// A recycled header row can't serve as a friend row, so a friend layout is inflated in
			// its place.
			if (row == null || (row != null && row.getTag().equals("headerRow"))) {
				LayoutInflater inf = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inf.inflate(R.layout.row_friend, null);
				row.setTag(position);
			}

			final FbUser user = (FbUser) getItem(position);

			TextView tv = row.findViewById(R.id.txt_user_name);
			NetworkImageView iv = row.findViewById(R.id.user_img);

			final ToggleButton btn = row.findViewById(R.id.btn_follow_invite);

			// The user name is preferred only when it has more than one character; otherwise the
			// Facebook name is shown.
			if (user.isAllaviaUser() && user.getUserName().length() > 1) {
				Util.TextViewHelper.setTextIfnotNull(tv, user.getUserName());
			} else {
				Util.TextViewHelper.setTextIfnotNull(tv, user.getFBName());
			}

			String imageURL = user.getUserPicture();
			iv.setDefaultImageResId(R.drawable.avatar_female);
			iv.setImageUrl(imageURL, mImageLoader);

			if (user.isAllaviaUser()) {
				btn.setTextOff(FacebookFriends.this.getString(R.string.generic_follow));
				btn.setTextOn(FacebookFriends.this.getString(R.string.generic_following_text));
				btn.setChecked(user.isFollowing());
				// The position stored on the button lets callBack find this FbUser after a follow
				// or unfollow.
				btn.setTag(position);
				btn.setOnClickListener(new FollowOnClickListener(user.getUserId(), btn, c, callBack));
			} else {
				if(!user.isInvited()){
					btn.setTextOff(FacebookFriends.this.getString(R.string.generic_invite));
				}else{
					btn.setTextOff(FacebookFriends.this.getString(R.string.generic_reInvite));
				}
				btn.setTextOn(FacebookFriends.this.getString(R.string.generic_selected));
				// The checked state comes from mInviteList, so a recycled row shows this user's
				// selection rather than that of the row's previous user.
				btn.setChecked(mInviteList.contains(user));
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (btn.isChecked()) {
							mInviteList.add(user);
						} else {
							mInviteList.remove(user);
						}
					}
				});
			}
			return row;
		}
	}

	/**
	 * Reads the position from the button's tag, fetches that FbUser from the list adapter and
	 * records the follow state, so the toggle shows the right state when the row is bound again.
	 */
	private FollowCallBack callBack = new FollowCallBack() {

		@Override
		public void didUnFollow(ToggleButton btn) {
			int position = (Integer) btn.getTag();
			FbUser user = (FbUser) mListView.getAdapter().getItem(position);
			user.setFollowing(false);

		}

		@Override
		public void didFollow(ToggleButton btn) {
			int position = (Integer) btn.getTag();
			FbUser user = (FbUser) mListView.getAdapter().getItem(position);
			user.setFollowing(true);

		}
	};
}
