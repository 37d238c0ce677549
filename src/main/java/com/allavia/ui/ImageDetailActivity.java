/*
 * Shows the detail screen for one image. It downloads the image record for the id in the intent,
 * then fills a header holding the photo pager, likes, price, buy and store details, an owner-only
 * edit button and a store map. That header sits above a grid of related images in portrait, or in
 * a fixed layout in landscape. downloadImageData fills imageJSON and mMoreFromList and calls
 * populate, which waits for the pager's first layout to learn its width before initUI chooses the
 * image resolution and binds every view. Sharing to Facebook, Twitter, Google+, email or SMS
 * starts from a popup menu; an action that needs an app login is stored in performActionAfterLogin
 * and replayed by onResume once the session is valid. Facebook results pass from onActivityResult
 * into the active session, whose status callback either fetches the user profile or opens the
 * share dialog. Like changes and edits are announced by broadcast in onPause.
 */
package com.allavia.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.moments.ItemScope;
import com.google.android.gms.plus.model.moments.Moment;
import com.allavia.MetricsManager;
import com.allavia.R;
import com.allavia.AllaviaConstants;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.adapter.ImageMinAdapter;
import com.allavia.adapter.MultiImagesAdapter;
import com.allavia.auth.AllaviaSession;
import com.allavia.customviews.HeaderGridView;
import com.allavia.customviews.SquareViewPager;
import com.allavia.dialog.DeleteEditDialog;
import com.allavia.dialog.ShareDialog;
import com.allavia.dialog.AllaviaDialog;
import com.allavia.fragment.InviteEmailSMS;
import com.allavia.interfaces.FBCallback;
import com.allavia.interfaces.LikeCallBack;
import com.allavia.interfaces.LocationCallBack;
import com.allavia.objects.ListViewItem;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.Image;
import com.allavia.rest.objects.ImageMin;
import com.allavia.twitter.TwitterRequestTokenActivity;
import com.allavia.twitter.TwitterSessionStore;
import com.allavia.ui.Listeners.LikeOnClickListener;
import com.allavia.ui.Listeners.NewLocationListener;
import com.allavia.util.PlusClientFragment;
import com.allavia.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google+ sign-in listener so that PlusClientFragment reports sign-in results to
 * onSignedIn and onSignInFailed.
 */
public class ImageDetailActivity extends AllaviaSherlockFragmentActivity 
	implements PlusClientFragment.OnSignInListener {
	
	private static final String TAG = ImageDetailActivity.class.getName();

	/**
	 * Intent extra key for the id of the image to load, read in onCreate and onNewIntent. The
	 * intent must carry an extras bundle, because both methods call getExtras() and read from it
	 * directly.
	 */
	public static final String EXTRA_IMAGE_ID = "image_id";
	
	/**
	 * Request code for the Google+ share intent. A RESULT_OK with this code registers a completed
	 * Google+ share in onActivityResult.
	 */
	private static final int REQUEST_CODE_PLUS_CLIENT_SHARE = 61;
		
	/**
	 * Request code passed to the Google+ sign-in fragment when checkGoogle starts a sign-in.
	 */
	private static final int REQUEST_CODE_PLUS_CLIENT_FRAGMENT = 0;
	
	/**
	 * Request code for Facebook publish-permission requests. onActivityResult hands results with
	 * this code to the active Facebook session.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 23;
	
	/**
	 * Request code for the edit screen. A RESULT_OK with this code sets imageDataChangeOccurred
	 * and downloads the record again.
	 */
	private static final int REQUEST_CODE_IMAGE_EDIT = 111;
	
	/**
	 * Like count shown on the button. initUI sets it from the record, and each like or unlike
	 * callback moves it by one without asking the server again.
	 */
	private int numOfLikes = 0;
	
	/** If True, you are logged in to google plus as well */
	public boolean isGoogleUser = false;
	
	/**
	 * An {@link PlusClient} used to interact with the Google+ API.
	 */
	private PlusClientFragment mSignInFragment;

	/**
	 * Shared Volley image loader, used here for the owner's avatar.
	 */
	private ImageLoader mImageLoader;

	//Facebook Variables
	private boolean didFBRetry;
	
	/**
	 * Set once startFBLogin has opened a session with FBSessionCallBack, so that onDestroy knows
	 * to remove that callback from the active session.
	 */
	private boolean didAddCallback;
	
	/**
	 * Selects what FBSessionCallBack does. After startFBLogin it is false, and an open session
	 * fetches the user profile. After requestFBWritePermissions it is true, and the share dialog
	 * opens once both publish permissions are granted.
	 */
	private boolean isRequestingWritePermissions;
	
	/** True if you freshly log in from Gplus */
	private boolean isLoggingInFromGoogle;
	
	/**
	 * Set only after initMap has placed the marker and built both cameras. Until then, showMap
	 * returns without doing anything.
	 */
	private boolean hasInitMap=false;
	
	/** After logging in, this will perform the stored action */
	private String performActionAfterLogin="";
	
	/**
	 * Created only when onCreate finds no fresh location. Its task unregisters the location
	 * listener after five seconds, and onPause cancels it.
	 */
	private Timer locationTimer;

	/**
	 * True between onResume and onPause. prepareSocialShareDialog polls it before opening the
	 * share dialog.
	 */
	private boolean isVisible;
	
	/**
	 * Id of the image on screen. It is used for the download and for the share links, deep links
	 * and dialog arguments built for sharing.
	 */
	private String mImageId;

	//Google Map Varaibles
	private GoogleMap mMap;
	/**
	 * Number of delayed initMap retries made while the map fragment has no map yet. initUI resets
	 * it to 0 for each record, and retries stop at 30.
	 */
	private int mMapRetries;

	/** set by the Location Listener, then by getLastKnownLocation */
	private Location mLocation;

	/**
	 * Registered with GPS and network in onCreate only when no fresh fix was available. Its
	 * callback replaces mLocation with each non-null location it receives.
	 */
	private NewLocationListener mLocationListener;

	/**
	 * True while the map, rather than the image, is in front. a2's end listener in showMap flips
	 * it. onSaveInstanceState saves it as "showsMap", and initUI uses it to show the map again
	 * after recreation.
	 */
	private boolean isShowingMap;

	/**
	 * Measured pager width in pixels. It is the side of both the square pager and the square map
	 * holder, and it selects the image resolution. It is saved only when positive.
	 */
	private int imageFrameSize;

	/** Becomes true when the image is liked or unliked. */
	private boolean likeChangeOccurred;

	/** Becomes true when the image was edited. */
	private boolean imageDataChangeOccurred;
	
	/**
	 * Whether the current user likes the image. initUI sets it from the record and likeCallBack
	 * updates it. It is mirrored in the selected state of both like buttons.
	 */
	public boolean imageLiked;
	
	/**
	 * Parsed image record. It stays null until a download succeeds or a saved copy is restored.
	 * initUI and the click handlers dereference it, so it must be set before populate runs.
	 */
	public Image imageJSON;

	/**
	 * Uses the Facebook SDK's default authorize request code, so that login results started by the
	 * SDK reach the active session through onActivityResult.
	 */
	private int REQUEST_CODE_FB_LIKE=Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE;

	/**
	 * Shown while the Facebook profile is fetched and uploaded. hideProgress dismisses it from
	 * every fbCallBack outcome except startFBLogin.
	 */
	ProgressDialog mProgressDialog;
	
	/**
	 * Holds the layout-level views. onDestroy clears and nulls it, and setDisplayedChild creates a
	 * new one if it is used afterwards.
	 */
	ViewHolder mViewHolder=new ViewHolder();

	/**
	 * Grid of related images. It also carries the inflated image header as its header view.
	 */
	private HeaderGridView mGrid;
	
	/**
	 * Holds the views that are filled from the image record.
	 */
	ImageViewHolder mImageViewHolder=new ImageViewHolder();
	
	/**
	 * Related images taken from the reply's "more" array. The grid adapter shows them, and they
	 * are saved across recreation together with the record.
	 */
	ArrayList<ImageMin> mMoreFromList;
	
	/**
	 * True when the activity layout contains an imageFrame view. It decides whether the pager,
	 * indicator, map holder, edit button and overlay like button are looked up in the activity
	 * layout or in the header.
	 */
	private boolean isLandscape =false;
	
	/**
	 * The share menu. It is kept in a field so that the delayed row action can dismiss it.
	 */
	private PopupWindow popup;

	/**
	 * Close-up camera at zoom 17 and tilt 30 on the store. showMap animates to it after the map
	 * has been flipped in.
	 */
	private CameraPosition cameraPosition;

	/**
	 * Wider camera at zoom 13 on the store. It is applied when the map is first set up and again
	 * each time the map is flipped away.
	 */
	private CameraUpdate mapCenter;

	
	/**
	 * Receives the results of Facebook login and of the upload of the user's data. A successful
	 * upload leads straight to the publish-permission request. Each failure dismisses the progress
	 * dialog and shows the error.
	 */
	private FBCallback fbCallBack=new FBCallback(){

		@Override
		public void startFBLogin() {
			List<String> permissions = Arrays.asList("email, user_location, basic_info");
			
			// Clearing this makes FBSessionCallBack treat the next session change as a login,
			// which fetches the user profile.
			isRequestingWritePermissions = false;
			
			Util.FacebookHelper.openActiveSession(ImageDetailActivity.this, 
					true, FBSessionCallBack, permissions, didFBRetry, this);
			// Recorded so that onDestroy removes FBSessionCallBack from the active session.
			didAddCallback = true;
		}

		@Override
		public void didUploadFBData() {
			hideProgress();
			// Publish permissions are requested only after the user's data has been uploaded.
			// Their grant reaches FBSessionCallBack with isRequestingWritePermissions set.
			requestFBWritePermissions();
		}

		@Override
		public void didFailToUploadFBData(String errorMessage) {
			hideProgress();
			Util.ActivityHelper.showAlert(ImageDetailActivity.this, 
					getString(R.string.generic_error), errorMessage);
		}

		@Override
		public void didGotErrorForUpload(VolleyError error) {
			hideProgress();
			Toast.makeText(ImageDetailActivity.this, 
					error.getMessage(), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Status callback of the active Facebook session. Its branch depends on
	 * isRequestingWritePermissions, so the flag must be set before the login or permission request
	 * that triggers it.
	 */
	private Session.StatusCallback FBSessionCallBack=new Session.StatusCallback() {

		@Override
		public void call(final Session session, SessionState state, 
				Exception exception) {
			
			if(isRequestingWritePermissions){
				List<String> permissions = Arrays.asList("publish_stream", 
						"publish_actions");
				
				// The share dialog opens only when the session is open and holds both publish
				// permissions. Any other state reported during the permission request is ignored.
				if(session.isOpened() && Util.FacebookHelper.hasPermissions(session, 
						permissions)){
					
					// Goes through prepareSocialShareDialog, which waits for onResume to set
					// isVisible after the permission screen returns.
					prepareSocialShareDialog();
				}
				
			} else if (session.isOpened()) {
				// The progress dialog cannot be cancelled. It stays until fbCallBack dismisses it
				// after the upload succeeds or fails.
				mProgressDialog = ProgressDialog.show(ImageDetailActivity.this, 
						getString(R.string.app_name),
						getString(R.string.facebook_progress), true, false);

				Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						
						if (user != null) {
							Util.FacebookHelper.uploadFBData(user, session, 
									getApplicationContext(), fbCallBack);
						} else {
							// An empty profile clears the token and starts the login once more.
							// didFBRetry prevents a second retry, so a second empty profile only
							// shows the failure toast.
							session.closeAndClearTokenInformation();
							
							if(!didFBRetry){
								didFBRetry = true;
								fbCallBack.startFBLogin();
							} else {
								Toast.makeText(ImageDetailActivity.this, 
										getString(R.string.dlg_facebook_login_failed_title),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}).executeAsync();
			}
		}
	};
	
	/**
	 * Called by both like buttons' listeners after a like is toggled. It changes the local count
	 * by one instead of reloading, and a like from a Google+ user also writes a Google+ moment
	 * through shareLike.
	 */
	private LikeCallBack likeCallBack=new LikeCallBack(){

		@Override
		public void didUnlikeImage() {
			likeChangeOccurred = true;
			imageLiked = false;
			numOfLikes--;
			updateLikesNumber();
		}


		@Override
		public void didLikeImage() {
			likeChangeOccurred = true;
			imageLiked = true;
			numOfLikes++;
			updateLikesNumber();
			
			if (isGoogleUser)
				shareLike();
		}};

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.activity_image_detail);
		// A landscape layout contains imageFrame in the activity layout. A portrait layout keeps
		// the pager and its neighbours inside the inflated header instead.
		isLandscape = findViewById(R.id.imageFrame)!=null;
		mLocation = Util.LocationHelper.getFreshLocation(this);
		isGoogleUser = AllaviaSession.isGooglePlusUser(getApplicationContext());
		mMoreFromList = new ArrayList<ImageMin>();
				
		// Without a fresh fix, the listener registered below has five seconds to deliver one
		// before the timer task unregisters it.
		if( mLocation == null ){
    		locationTimer = new Timer();
    		locationTimer.schedule( new TimerTask() {
				@Override
				public void run() {
					// Timer tasks run on a background thread, so the unregister is posted to the
					// UI thread.
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							Util.LocationHelper.unregister(
									ImageDetailActivity.this, mLocationListener);
						}
					});
				}
			}, 5000 );		    	
        	this.mLocationListener = new NewLocationListener(
        			this.locationTimer, this, new LocationCallBack() {					
				@Override
				public void didReceiveNewLocation(Location newLocation) {
					if( newLocation != null )
						mLocation = newLocation;
				}
			} );
    		Util.LocationHelper.registerWithGpsAndNetwork(this, 
    				mLocationListener);
		}
		// The header is inflated without a parent and added to the grid below. Portrait lookups
		// into it work before it is attached.
		mViewHolder.mHeaderView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.header_image_info, null);

		if(isLandscape) {
			mViewHolder.mBtnEdit = (ImageButton) findViewById(R.id.imgbutton_edit);
			mViewHolder.mapViewHolder = (RelativeLayout) findViewById(R.id.mapViewHolder);
			mViewHolder.mPager = (SquareViewPager) findViewById(R.id.pager);
			mViewHolder.mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
			mImageViewHolder.mLikeHover = (Button) findViewById(R.id.btn_love_overlay);
		} else{
			mViewHolder.mBtnEdit = (ImageButton)mViewHolder.mHeaderView.findViewById(R.id.imgbutton_edit);
			mViewHolder.mapViewHolder = (RelativeLayout) 
					mViewHolder.mHeaderView.findViewById(R.id.mapViewHolder);
			mViewHolder.mPager = (SquareViewPager) mViewHolder.mHeaderView.findViewById(R.id.pager);
			mViewHolder.mIndicator = (CirclePageIndicator)mViewHolder.mHeaderView.findViewById(R.id.indicator);
			mImageViewHolder.mLikeHover = (Button) mViewHolder.mHeaderView.findViewById(R.id.btn_love_overlay);
		}

		mGrid = (HeaderGridView) findViewById(R.id.headerGrid);
		mGrid.addHeaderView(mViewHolder.mHeaderView);
		mImageLoader = VolleySingleton.getInstance(this).getImageLoader();


		mImageViewHolder.mUserImage = (NetworkImageView) mViewHolder.mHeaderView.findViewById(R.id.img_user);
		mImageViewHolder.mUserName = (TextView) mViewHolder.mHeaderView.findViewById(R.id.txt_username);
		mImageViewHolder.mDescription = (TextView) mViewHolder.mHeaderView
				.findViewById(R.id.txt_description);
		mImageViewHolder.mPrice = (TextView) mViewHolder.mHeaderView.findViewById(R.id.txt_price);
		mImageViewHolder.mBuyNow = (Button) mViewHolder.mHeaderView.findViewById(R.id.btn_buy_now);
		mImageViewHolder.mShare = (Button) mViewHolder.mHeaderView.findViewById(R.id.btn_share);
		mImageViewHolder.mLike = (Button) mViewHolder.mHeaderView.findViewById(R.id.btn_love);
		mImageViewHolder.mDesignerName=(TextView) mViewHolder.mHeaderView
				.findViewById(R.id.txt_designer_name);
		mImageViewHolder.mStoreLine=(LinearLayout)mViewHolder.mHeaderView.findViewById(R.id.store_line);
		mImageViewHolder.mStoreName=(TextView) mViewHolder.mHeaderView.findViewById(R.id.txt_store_name);
		mImageViewHolder.mPinMarker=(TextView) mViewHolder.mHeaderView.findViewById(R.id.nearby_available);
		mImageViewHolder.mMoreFrom = (TextView) mViewHolder.mHeaderView.findViewById(
				R.id.txt_moreFrom);
		
		// Only the buy button is wired here. The like, share, store, user and edit listeners are
		// set in initUI once a record exists.
		if(mImageViewHolder.mBuyNow != null) {
			mImageViewHolder.mBuyNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buyItem();
				}
			});
		}
		
		Intent i = getIntent();

		// Check if there is an extra in the intent.
		if (i != null) {
			// A missing EXTRA_IMAGE_ID key leaves mImageId null, and the download is then made
			// with that null id.
			mImageId = i.getExtras().getString(EXTRA_IMAGE_ID);
		}
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Created in onCreate because onActivityResult forwards every result to it and checkGoogle
		// uses it to sign in.
		mSignInFragment = PlusClientFragment.getPlusClientFragment(this, 
				AllaviaConstants.GOOGLEPLUS_visibleActivities, 
				AllaviaConstants.GOOGLEPLUS_scopes);
	
		// Falls back to the last known location when the fresh lookup found nothing. The listener
		// may still replace this value later.
		if( mLocation == null ){
			mLocation = Util.LocationHelper.getLastKnownLocation2(this);
		}
		
		// A restored record and related list avoid a network round trip. The saved map state and
		// frame size are restored for initUI.
		if(savedState!=null){
			imageJSON=savedState.getParcelable("jsonData");
			mMoreFromList = savedState.getParcelableArrayList("moreFrom");
			if(savedState.containsKey("showsMap")){
				isShowingMap = savedState.getBoolean("showsMap");
			}	
			if(savedState.containsKey("imageFrameSize")){
				imageFrameSize = savedState.getInt("imageFrameSize");
			}
		}
		// A record without an id counts as missing, so the image is downloaded again.
		if ( imageJSON == null || imageJSON.getImage_id() == null )
			downloadImageData();
		else
			populate();
	}

	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;
		
		// Replays the action stored by checkLoggedInState once the user comes back with a valid
		// app session. Without a valid session the stored action is dropped.
		if(AllaviaSession.isValid(getApplication()))
		{
			if(performActionAfterLogin.equals("checkGoogle")) {
				performActionAfterLogin = "";
				checkGoogle();
			}
			else if (performActionAfterLogin.equals("shareOnFb")) {
				performActionAfterLogin = "";
				shareOnFb();
			} else if(performActionAfterLogin.startsWith("shareOnTwitter")) {
				// "shareOnTwitterConfig" is stored after sending the user to Twitter setup, and it
				// shares only if that setup left an authenticated Twitter session.
				// "shareOnTwitter", stored by the login check, runs the full Twitter flow again.
				if( (performActionAfterLogin.equals("shareOnTwitterConfig") && 
						TwitterSessionStore.isAuthentic(this)) || 
						performActionAfterLogin.equals("shareOnTwitter"))
					shareOnTwitter();
				// Cleared after either Twitter case, so a failed setup is not retried on the next
				// resume.
				performActionAfterLogin = "";
			}
		} else
			performActionAfterLogin="";
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the pending unregister task, because the listener is unregistered directly below.
		if ( locationTimer != null )
			locationTimer.cancel();
		this.isVisible = false;
		// At most one broadcast is sent, and a like change takes precedence. After both a like and
		// an edit, only ImageLikeUpdate goes out.
		if(likeChangeOccurred) {
			Intent i = new Intent("com.allavia.allavia.ImageLikeUpdate");
			sendBroadcast(i);
		} else if(imageDataChangeOccurred) {
			Intent i = new Intent("com.allavia.allavia.RefreshUserProfile");
			sendBroadcast(i);
		}
		Util.LocationHelper.unregister(ImageDetailActivity.this, 
				mLocationListener);
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Drops the view references held by both holders. If a late network reply reaches
		// setDisplayedChild, it creates a new ViewHolder.
		mViewHolder.clear();
		mImageViewHolder.clear();
		mViewHolder = null;
		mImageViewHolder = null;
		imageJSON = null;
		mGrid = null;
		
		// Any exception from removing the callback, including one caused by having no active
		// session, is only logged.
		if(didAddCallback){
			try{
				Session.getActiveSession().removeCallback(FBSessionCallBack);
		   } catch (Exception e){
			   Log.d("FB ERROR", e.toString());
		   }
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The record and related list are saved only as a pair, and only for a record with an id.
		// onCreate therefore either restores both or downloads again.
		if((imageJSON != null) && imageJSON.getImage_id() != null){
			savedInstanceState.putParcelable("jsonData", imageJSON);
			savedInstanceState.putParcelableArrayList("moreFrom", mMoreFromList);
		}
		// The map holder's actual visibility is saved, not the isShowingMap flag.
		if ( mViewHolder.mapViewHolder != null )
			savedInstanceState.putBoolean("showsMap", 
					mViewHolder.mapViewHolder.getVisibility() == View.VISIBLE );
		if ( this.imageFrameSize > 0 )
			savedInstanceState.putInt( "imageFrameSize", imageFrameSize );
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		//Facebook login and re-authorization results go to the active session
		if (requestCode == REQUEST_CODE_FB_LIKE || 
				requestCode == REAUTH_ACTIVITY_CODE) {
			// Results with the SDK's login code and with REAUTH_ACTIVITY_CODE both go to the
			// active Facebook session, which reports its new state to FBSessionCallBack.
			Session.getActiveSession().onActivityResult(this, requestCode, 
					resultCode, data);
			
		}else if (requestCode == REQUEST_CODE_IMAGE_EDIT && resultCode == RESULT_OK) {
			mImageViewHolder.mLike.invalidate();
			imageDataChangeOccurred = true;
			downloadImageData();
		} else if( requestCode == REQUEST_CODE_PLUS_CLIENT_SHARE ){
			//Post was shared on Google+, register the share
			if( resultCode == RESULT_OK ){
				MetricsManager.getInstance(this).registerShare(MetricsManager.SocialType.GOOGLE, 
						1 );
			}
		}
		// Every result, whatever its request code, is also passed to the Google+ fragment.
		mSignInFragment.handleOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			// The same activity instance switches to another image by reloading. The current views
			// stay on screen until populate replaces them.
			mImageId = intent.getExtras().getString(
					ImageDetailActivity.EXTRA_IMAGE_ID);
			mImageViewHolder.mLike.invalidate();
			downloadImageData();
		}
	}

	private void downloadImageData() {
		// The progress child stays shown until populate runs. A server or network error closes the
		// screen after its message; a missing "data" node or a JSON error leaves the progress.
		setDisplayedChild(R.id.prb_progress);
		Endpoints.getImageData(mImageId, new com.android.volley.Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				try {
					//GET DATA node
					if(!Rest.hasServerError(response)){
						if(response.has("data")){
							JSONObject dataJSON=response.getJSONObject("data");
							// The "more" array is required in the data node. getJSONArray throws
							// when it is missing, and the catch below only logs the error.
							imageJSON=new Image(dataJSON);
												
							JSONArray moreFromArray = dataJSON.getJSONArray("more");
							
							if (mMoreFromList != null ) {
								// We need to clear the list, as there may be previous info 
								// and if we keep adding to it then we end up with a bunch 
								// of duplicates
								mMoreFromList.clear();
							} else {
								mMoreFromList = new ArrayList<ImageMin>();
							}
							
							// Related images keep the server's order. For example, three entries
							// become grid positions 0, 1 and 2.
							for (int i=0; i<moreFromArray.length(); i++) {
								ImageMin img = new ImageMin(moreFromArray.getJSONObject(i));
								mMoreFromList.add(img);
							}
	
							populate();
						}
					} else {
						// For a server-side error, the server's message (or a default message) is
						// shown before the screen closes.
						Toast.makeText(ImageDetailActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();
						finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new com.android.volley.Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				Toast.makeText(ImageDetailActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void populate() {
		
		// Switches the ViewAnimator from the progress child to the main content. Which child that
		// is depends on orientation.
		if(isLandscape)
			setDisplayedChild(R.id.lyt_main);
		else
			setDisplayedChild(R.id.headerGrid);
		
		// A new adapter is built over mMoreFromList on each call, so a reload after an edit shows
		// the cleared and refilled list.
		final ImageMinAdapter adapter = new ImageMinAdapter(this, mMoreFromList, 180);
		mGrid.setAdapter(adapter);
		
		ViewTreeObserver vto = mViewHolder.mPager.getViewTreeObserver();
		// Sizes are known only after layout, so the rest of the setup waits for the pager's next
		// global layout. The listener removes itself at once, so it runs once per populate.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    public void onGlobalLayout() {
		    	ImageDetailActivity.this.mViewHolder.mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	// The pager's measured width becomes the side of a square. For example, a pager
		    	// measured at 720 pixels wide is set to 720 by 720, and the map holder gets the
		    	// same size.
		    	ImageDetailActivity.this.imageFrameSize = ImageDetailActivity.this.mViewHolder.mPager.getMeasuredWidth();
		    	
		    	RelativeLayout.LayoutParams imageParam=new RelativeLayout.LayoutParams( 
		    			ImageDetailActivity.this.imageFrameSize , 
		    			ImageDetailActivity.this.imageFrameSize );
		    	ImageDetailActivity.this.mViewHolder.mPager
		    		.setLayoutParams(imageParam);
		    	
		    	// A zero width is still applied to the pager, but the map holder keeps its layout
		    	// size.
		    	if(imageFrameSize>0){
		    		mViewHolder.mapViewHolder.setLayoutParams(new LinearLayout.LayoutParams(
		    				ImageDetailActivity.this.imageFrameSize , 
		    				ImageDetailActivity.this.imageFrameSize));
		    	}
		    	
		    	if(!isLandscape){
		    		setDisplayedChild(R.id.prb_progress);
		    		adapter.notifyDataSetChanged();
		    		//Hack to display properly- redraws the UI
		    		Handler mHandler=new Handler();
					mHandler.postDelayed(new Runnable(){
					
					@Override
					public void run() {
						setDisplayedChild(R.id.headerGrid);						
					}}, 50);		    		
		    	}
		    	// initUI runs inside this callback so that the resolution choice uses the measured
		    	// width.
		    	ImageDetailActivity.this.initUI(imageFrameSize);
		    }
		});
	}
	
	private void initUI(int imageFrameSize) {
		
		imageLiked = imageJSON.getCur_user_liked();
		// The like count arrives as a string. A value that is not numeric throws
		// NumberFormatException here, before any view is bound.
		numOfLikes = Integer.parseInt(imageJSON.getNumber_of_likes());
		
		// The resolution follows the frame width. Above 600 pixels the full image and the
		// "img1000" alternates are used, above 400 the 600 versions, and otherwise the 400
		// versions. For example, a 540-pixel frame loads the 600 image and each alternate's
		// "img600" URL.
		String imageUrl = imageJSON.getUrl_400();
		String imageKey = "img400";
		if( imageFrameSize > 600 ){
			imageUrl = imageJSON.getImage_url();
			imageKey = "img1000";
		} else if( imageFrameSize > 400) {
			imageUrl = imageJSON.getUrl_600();
			imageKey = "img600";
			
		}
		ArrayList<String> imagesURLs = new ArrayList<String>();
		// The main image is always page 0 of the pager. Alternates follow in server order.
		imagesURLs.add( imageUrl );
		// A malformed alternates string, or an entry missing the chosen key, stops adding
		// alternates. The pages collected so far are kept.
		try {
			JSONArray alternateImages = new JSONArray(imageJSON.getAlternateImages());
			for( int i=0; i<alternateImages.length(); i++ ){
				JSONObject imageList = (JSONObject)alternateImages.get(i);
				imagesURLs.add(imageList.getString(imageKey));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initLikeButton();
		initBuyButton();
		
		initShareButton();

		Util.TextViewHelper.setTextIfnotNull(mImageViewHolder.mUserName, 
				imageJSON.getUser_name());
		Util.TextViewHelper.setTextOrHide(mImageViewHolder.mStoreName, 
				imageJSON.getStore_name());
		Util.TextViewHelper.setTextOrHide(mImageViewHolder.mDesignerName,
				imageJSON.getBrand_name());
		Util.TextViewHelper.setTextOrHide(mImageViewHolder.mDescription, 
				imageJSON.getDescription());
		Util.TextViewHelper.setPriceIfnotNull(mImageViewHolder.mPrice, 
				imageJSON.getPrice(), 
				imageJSON.getCurrency());
		
		mImageViewHolder.mMoreFrom.setText(getString(R.string.more_from, 
				imageJSON.getMore_Title()));
		//Hide or show store information
		if(mImageViewHolder.mStoreLine!=null){
			
			// The store line needs a name of at least two characters. A null name or a
			// one-character name hides it.
			if(imageJSON.getStore_name()!=null && 
					imageJSON.getStore_name().length()>1)
				mImageViewHolder.mStoreLine.setVisibility(View.VISIBLE);
			else
				mImageViewHolder.mStoreLine.setVisibility(View.GONE);

			// Tapping the store line flips the view between the image and the map.
			mImageViewHolder.mStoreLine.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMap();
				}
			});
		}
		//Show the nearby store marker
		if (imageJSON.hasNearby()) {
			if(mImageViewHolder.mPinMarker!=null){
				mImageViewHolder.mPinMarker.setVisibility(View.VISIBLE);
				mImageViewHolder.mPinMarker.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the nearby store's detail screen with the store_info flag set.
						Bundle b=new Bundle();
						b.putString("store_id", imageJSON.getNearbyId());
						b.putBoolean("store_info", true);
						Util.ActivityHelper.startActivityOrBringToFront(ImageDetailActivity.this, 
								StoreDetailActivity.class, b);
					}
				});
			}
		}		
		
		String url = imageJSON.getUserUrl();

		// The default avatar is shown while loading. For an empty URL, null is passed so the view
		// shows the default instead of the previous record's avatar.
		if(mImageViewHolder.mUserImage!=null){
			mImageViewHolder.mUserImage.setDefaultImageResId(R.drawable.avatar_female);
			if (!TextUtils.isEmpty(url)) {
				mImageViewHolder.mUserImage.setImageUrl(url, mImageLoader);			
			} else {
				mImageViewHolder.mUserImage.setImageUrl(null, mImageLoader);
			}
		}
		LinearLayout mUserLayout=(LinearLayout) mViewHolder.mHeaderView
				.findViewById(R.id.lyt_user);
		if(mUserLayout!=null){
			mUserLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// For store accounts, the owner's id is passed as store id to the store
					// screen. Any other owner opens the user profile screen.
					if(imageJSON.isStore()){
						Bundle b=new Bundle();
						b.putString("store_id", imageJSON.getUser_id());					
						Util.ActivityHelper.startActivityOrBringToFront(ImageDetailActivity.this, 
								StoreDetailActivity.class, b);						
					} else {
						Bundle b=new Bundle();
						b.putString("user_id", imageJSON.getUser_id());
						Util.ActivityHelper.startActivityOrBringToFront(ImageDetailActivity.this, 
								UserProfileActivity.class, b);
					}
				}
			});
		}
		
		MultiImagesAdapter mAdapter = new MultiImagesAdapter(imagesURLs, this);
		mViewHolder.mPager.setAdapter(mAdapter);
		// The dot indicator is attached only when the pager has more than one page.
		if(imagesURLs.size()> 1) {
			mViewHolder.mIndicator.setViewPager(mViewHolder.mPager);
		}
		final float density = getResources().getDisplayMetrics().density;
		// Dot radius of 7 dp converted to pixels with the screen density. For example, a density
		// of 2.0 gives 14 pixels.
		mViewHolder.mIndicator.setRadius(7 * density);
		mViewHolder.mIndicator.setPageColor(getResources().getColor(R.color.allavia_pager_background));
		mViewHolder.mIndicator.setFillColor(getResources().getColor(R.color.allavia_pink));
		mViewHolder.mIndicator.setStrokeWidth(0);
		
		//Init Map
		mMapRetries = 0;
		// initMap may schedule its own retries, so the counter is reset before each new record.
		initMap();
		// Brings back a map that was showing before recreation. If the map is not ready yet,
		// showMap returns without flipping.
		if( isShowingMap && mViewHolder.mapViewHolder.getVisibility() == View.GONE )
			showMap();
		
		String userId=imageJSON.getUser_id();

		String curUserId=AllaviaSession.getCurUserId(getApplicationContext());

		/*Check If this is owner of image
		 * Display Edit Button if this is the case*/
		if(userId.equals(curUserId)){
			mViewHolder.mBtnEdit.setVisibility(View.VISIBLE);
			mViewHolder.mBtnEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleEdit();
				}
			});
		}else{
			mViewHolder.mBtnEdit.setVisibility(View.GONE);
		}
	}


	/**
	 * Switches out view content given a child's id
	 * @param id 
	 */
	private void setDisplayedChild(int id) {
		// onDestroy may have nulled mViewHolder before a network reply arrives, so a new holder is
		// created here.
		if(mViewHolder==null)
			mViewHolder=new ViewHolder();
		
		if(mViewHolder.mViewAnimator==null)
			mViewHolder.mViewAnimator = (ViewAnimator) findViewById(R.id.van_animator);
		
		// The ViewAnimator switches by position, so the child's id is first mapped to its index.
		View v = mViewHolder.mViewAnimator.findViewById(id);
		int index = mViewHolder.mViewAnimator.indexOfChild(v);
		mViewHolder.mViewAnimator.setDisplayedChild(index);
	}
	
	private void initMap() {
		if(imageJSON == null)
			return;
		
		// A coordinate that is missing or cannot be parsed falls back to 0, and the problem is
		// only logged.
		double latitude = 0;
		String latitudeStr = this.imageJSON.getStoreLatitude();
		//Get the latitude/longitude
		try{
			latitude = Double.parseDouble(latitudeStr);
		} catch(Exception e) {
			Log.e(TAG,e.toString());
		}
		
		double longitude = 0;
		String longitudeStr = this.imageJSON.getStoreLongitude();
		try {
			longitude = Double.parseDouble(longitudeStr);
		} catch(Exception e) {
			Log.e(TAG,e.toString());
		}
		
		SupportMapFragment mapFrag = (SupportMapFragment)this.getSupportFragmentManager()
        		.findFragmentById(R.id.map);
		
		//If Map is null, in case the activity just launched, and it takes a few 
		//seconds to load
		mMap = null;
		if(mapFrag!=null)
			mMap = mapFrag.getMap();

		if(mMap==null){
			//Attempt up to 30 times over 3 seconds
			if( mMapRetries < 30) {
				mMapRetries++;
        		Handler mHandler = new Handler();
        		mHandler.postDelayed( new Runnable() {
        			@Override
        			public void run() {
        				initMap();
        			}
        		}, 100);	
			}
		}else{
			// A store name is required. Images without one get no marker or cameras, and
			// hasInitMap stays false.
			if( !TextUtils.isEmpty(this.imageJSON.getStore_name()) ) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.setMyLocationEnabled(false);
				
				mapCenter = CameraUpdateFactory.newLatLngZoom( new LatLng(latitude, longitude), 13 );
				
				try {
					// Line breaks, literal backslash-n sequences and escaped single quotes in the
					// store name are normalised before the name is used as the marker title.
					String title = this.imageJSON.getStore_name().replaceAll("(\r\n|\r|\n|\n\r)", "<br>").
							replaceAll("\\\\n", "<br>").replaceAll("\\\\'", "'");
					if( TextUtils.isEmpty(title) )
						title = this.getResources().getString(R.string.app_name);
					final MarkerOptions storeMarker = new MarkerOptions()
        								.position( new LatLng(latitude, longitude) )
        								.title(title)
        								.snippet(getString(R.string.generic_get_directions))
        								.draggable(false);        				
        			mMap.addMarker( storeMarker );
        						    					
        			// Tapping the marker's info window opens directions from the user's location
        			// to the marker. If mLocation is still null, the last known location is tried
        			// first.
        			mMap.setOnInfoWindowClickListener(new GoogleMap
        					.OnInfoWindowClickListener(){
        					@Override
        					public void onInfoWindowClick(final Marker marker) {		
        						if( mLocation == null ){
        							mLocation = Util.LocationHelper.getLastKnownLocation2(ImageDetailActivity.this);
        						}

								//Open directions in Google Maps, or in any app that handles the link
								try{
									Intent intent = new Intent(
        									android.content.Intent.ACTION_VIEW, 
        									Uri.parse(
        											"http://maps.google.com/maps?saddr=" + 
        											mLocation.getLatitude() + "," + mLocation.getLongitude() + 
        											"&daddr=" + marker.getPosition().latitude + "," + 
        													marker.getPosition().longitude));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addCategory(Intent.CATEGORY_LAUNCHER );
									// The first attempt targets the Google Maps app directly. If
									// that launch throws, the same link is sent again without a
									// target class so another app can handle it.
									intent.setClassName(
											"com.google.android.apps.maps",
											"com.google.android.maps.MapsActivity" );
									ImageDetailActivity.this.startActivity(intent);
									
								} catch( Exception e ){
									try{
										Intent intent = new Intent(
	        										android.content.Intent.ACTION_VIEW, 
	        										Uri.parse(
	        												"http://maps.google.com/maps?saddr=" + 
	        												mLocation.getLatitude() + "," + mLocation.getLongitude() + 
	        												"&daddr=" + marker.getPosition().latitude + "," + 
	        														marker.getPosition().longitude));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.addCategory(Intent.CATEGORY_LAUNCHER );
										ImageDetailActivity.this.startActivity(intent);
									} catch( Exception f ){}
								}
        					}
        			});
        		} catch(Exception e){}
		        		
				// The map starts at the wider mapCenter view, and cameraPosition is kept for the
				// zoom-in after each flip to the map.
				mMap.moveCamera(mapCenter);
		        cameraPosition = new CameraPosition.Builder()
                    	.target(new LatLng(latitude, longitude)) // Sets the center of the map
                    	.zoom(17) // Sets the zoom
						.bearing(0) // Sets the orientation of the camera to north
						.tilt(30) // Sets the tilt of the camera to 30
									// degrees
						.build(); // Creates a CameraPosition from the builder
				hasInitMap = true;
			}
		}
	}
	
	public void showMap() {
		if( !hasInitMap )
			return;
		
		final View imageLayout = this.findViewById(R.id.imgLayout);
		// a2 hides the side that is currently showing. When a2 ends, its listener flips
		// isShowingMap, swaps the two views' visibility and plays a1 on the side now shown. a1's
		// end listener then acts on the new state.
		final Animation a1=AnimationUtils.loadAnimation(ImageDetailActivity.this, 
				R.anim.from_middle);
		Animation a2=AnimationUtils.loadAnimation(ImageDetailActivity.this, 
				R.anim.to_middle);

		if( mViewHolder.mapViewHolder == null || 
				imageLayout == null || mMap == null )
			return;
		
		a1.setAnimationListener( new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the map appears, the camera animates from the wide view to the close-up
				// 900 ms later.
				if(isShowingMap){
					Handler mHandler = new Handler();
	        		mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mMap.animateCamera(
				                		CameraUpdateFactory.newCameraPosition(cameraPosition));
						}
					}, 900);
				}else{
					// When flipping back to the image, the map holder stays hidden and the camera
					// returns to the wide view, ready for the next flip.
					mViewHolder.mapViewHolder.setVisibility(View.GONE);
					mMap.moveCamera(mapCenter);
				}
			}			
		} );
		a2.setAnimationListener( new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if( isShowingMap ){
					isShowingMap = false;
					mViewHolder.mapViewHolder.setVisibility(View.GONE);
					imageLayout.setVisibility(View.VISIBLE);
					imageLayout.startAnimation(a1);					
				} else {
					isShowingMap = true;
					imageLayout.setVisibility(View.GONE);
					mViewHolder.mapViewHolder.setVisibility(View.VISIBLE);
					mViewHolder.mapViewHolder.startAnimation(a1);					
				}
			} } );
		
		// The first animation always starts on the side that is visible at the moment.
		if( isShowingMap )
			mViewHolder.mapViewHolder.startAnimation(a2);
		else
			imageLayout.startAnimation(a2);
		
	}
	
	private void handleEdit() {
		// The owner's dialog returns an option. Delete goes through a confirmation, edit opens the
		// details screen for a result with the current record, and any other option shows a
		// generic error toast.
		showDeleteEditDialog("DeleteEditDialog", 
				new AllaviaDialog.AllaviaDialogListener(){

			@Override
			public void complete(Bundle b) {
				//Check if this is Delete or Edit
				int option=b.getInt(DeleteEditDialog.EXTRA_OPTION);
				
				if(option==DeleteEditDialog.DELETE_IMAGE){
					deleteImage();
				} else if(option==DeleteEditDialog.EDIT_IMAGE) {
					Bundle args = new Bundle();
					args.putParcelable("extra_snap_image_json", 
							imageJSON);
					//Call SnapEdit Activity for Result
					Util.ActivityHelper.startActivityForResult(ImageDetailActivity.this, 
							SnapDetailsActivity.class, 
							REQUEST_CODE_IMAGE_EDIT, args);
				}else
					Util.ActivityHelper.toastGenericProblem(ImageDetailActivity.this);
			}});
		
	}
	private void showDeleteEditDialog(String tag, AllaviaDialog.AllaviaDialogListener listener) {
		android.support.v4.app.FragmentTransaction ft=
				getSupportFragmentManager().beginTransaction();
		// Any dialog with the same tag is removed in the same transaction, which is also added to
		// the back stack, so only one copy is shown.
		Fragment prev=getSupportFragmentManager().findFragmentByTag(tag);
		
		if(prev!=null){
			ft.remove(prev);
		}
		ft.addToBackStack(tag);
		
		DeleteEditDialog dialog=DeleteEditDialog.newInstance();
		Bundle b=new Bundle();
		dialog.setArguments(b);
		
		try {
			dialog.show(ft, tag);
			// The listener is attached after show. An exception from showing the dialog is only
			// logged, and the listener is then never set.
			dialog.setListener(listener);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	private void deleteImage(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_photo_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.delete_photo,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Deletes on the server using the record's id once the user
								// confirms.
								Endpoints.deleteImage(imageJSON.getImage_id(), 
										new com.android.volley.Response.Listener<JSONObject>(){
									@Override
									public void onResponse(JSONObject response) {
										try {
											if(!Rest.hasServerError(response)){
												// A reply without a status, or with a status other
												// than "successful", is ignored without any message.
												if(!response.has("status"))
													return;
												if(response.getString("status").equals("successful")){
													// After 500 ms, a profile refresh broadcast carrying
													// the deleted image id is sent and the screen
													// closes.
													Handler mHandler = new Handler();
							        				mHandler.postDelayed(new Runnable(){
							        				@Override
							        				public void run() {
							        					//Pass deleted image id on finished result
								        				Intent i = new Intent("com.allavia.allavia.RefreshUserProfile");
								        				i.putExtra("imageID", imageJSON.getImage_id());
								        				sendBroadcast(i);
								        				ImageDetailActivity.this.finish();
							        				}}, 500);
												}
											}
										}catch (JSONException e) {
											Toast.makeText(ImageDetailActivity.this,
												   	  	   getResources().getString(R.string.generic_problem), 
												   	  	   Toast.LENGTH_SHORT).show();
											e.printStackTrace();
										}
									}
								}, new com.android.volley.Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										VolleyLog.e("Error: ", error.getMessage());
										Toast.makeText(ImageDetailActivity.this, 
												error.getMessage(), 
												Toast.LENGTH_LONG).show();
									}
								});
							}
						})
				.setNegativeButton(Util.TextHelper.capitalizeString(getString(R.string.generic_no)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}
	
	/**
	 * Dismisses progress dialog
	 */
	private void hideProgress(){
		// Errors from dismissing are ignored, including when no progress dialog was ever shown.
		try{
			mProgressDialog.dismiss();
		}catch(Exception e){
			
		}
	}
		
	private void checkGoogle(){
		// Requires an app login first. Then it either starts a Google+ sign-in, after which
		// onSignedIn opens the share, or opens the share at once when the client is already
		// connected.
		if(checkLoggedInState("checkGoogle")) {
			if(!mSignInFragment.getClient().isConnected()){
				//Needs to log in first.  Pull up fragment
				isLoggingInFromGoogle = true;
				mSignInFragment.signIn(REQUEST_CODE_PLUS_CLIENT_FRAGMENT);					
			}else{
				googlePlus();
				
			}
		}
	}
	
	public void shareLike(){
		final String mImgURL = "http://www.photoshare.example/Image/details/image_id/" + 
									this.mImageId;
		// The Google+ moment targets this image's public page. It is written only when the client
		// is connected, while the analytics event below is tagged in every case.
		ItemScope target = new ItemScope.Builder()
							.setUrl(mImgURL).build();
		Moment moment = new Moment.Builder()
						.setType("http://schemas.google.com/WantActivity")
						.setTarget(target).build();
		if( mSignInFragment.getClient().isConnected() )
			mSignInFragment.getClient().writeMoment(moment);
		
		Map<String, String> values = new HashMap<String, String>();
		values.put("Image Id", String.valueOf(imageJSON.getImage_id()));
		localyticsSession.tagEvent("v2_GOOGLE_SHARE_MOMENT_LIKE", values);
	}
	
	@Override
	public void onSignedIn(PlusClient plusClient) {
		// Only a sign-in started by checkGoogle leads to a share, and that sign-in also records
		// the user as a Google+ user. The flag is cleared after every sign-in result.
		if( isLoggingInFromGoogle && plusClient.isConnected() ){
			AllaviaSession.setIsGooglePlusUser(this, true);
			googlePlus();
		}
		isLoggingInFromGoogle = false;
	}

	@Override
	public void onSignInFailed() {
	}
	
	private void googlePlus() {
		if(imageJSON!=null){
			PlusShare.Builder builder = new PlusShare.Builder(this, mSignInFragment.getClient() );
			final String mImgURL = "http://www.photoshare.example/Image/details/image_id/" + 
									this.mImageId;
			// The call-to-action label is "BUY" when the record has an e-commerce URL and "WANT"
			// otherwise. Both point to the image page with the deep link id "image/" plus the id.
			if( TextUtils.isEmpty(imageJSON.getECommerceUrl()) )
				builder.addCallToAction("WANT", 
						Uri.parse(mImgURL), 
						"image/" + mImageId );
			else
				builder.addCallToAction("BUY", 
						Uri.parse(mImgURL), 
						"image/" + mImageId );
			builder.setContentUrl(Uri.parse(mImgURL));
			builder.setContentDeepLinkId("image/" + mImageId, null, null, null);
			builder.setText("");
			
			Map<String, String> values = new HashMap<String, String>();
			values.put("Image Id", String.valueOf(imageJSON.getImage_id()));
			localyticsSession.tagEvent("v2_GOOGLE_SHARE_INTERACTIVE", values);
			
			// The result returns with REQUEST_CODE_PLUS_CLIENT_SHARE. A share attempt is counted
			// now, and a completed share is counted in onActivityResult.
			startActivityForResult(builder.getIntent(), 
					REQUEST_CODE_PLUS_CLIENT_SHARE);
			MetricsManager.getInstance(this).registerShareTry(
					MetricsManager.SocialType.GOOGLE );
		}
	}
	
	private void shareOnFb(){
		if(checkLoggedInState("shareOnFb")){
			Session activeSession = Session.getActiveSession();
			
			// For an open session there are three cases. No permissions at all shows the login
			// prompt. Missing publish permissions starts a permission request. Otherwise the
			// Facebook share dialog opens.
			if(activeSession!=null && activeSession.isOpened()){
				List<String>activePermissions=activeSession.getPermissions();
				if(activePermissions.size()==0){
					Util.FacebookHelper.promptForFBAuth(this, fbCallBack);
				}else{
					List<String> permissions = Arrays.asList("publish_stream",
							"publish_actions");
					if(!Util.FacebookHelper.hasPermissions(activeSession, 
							permissions)){
						requestFBWritePermissions();
					} else {
						showSocialShare(true);
					}
				}
			} else{
				// With no open session, a new one is built from the cached token, made active and
				// opened from it. The login prompt is used only when no token is cached (the
				// session then holds an empty token).
				Session session=new Session.Builder(this.getApplicationContext()).build();
				Session.setActiveSession(session);
				if(TextUtils.isEmpty(session.getAccessToken()))
					Util.FacebookHelper.promptForFBAuth(this, fbCallBack);
				else{
					session.openForRead(null);
					shareOnFb();
				}
			}
		}
	}
	
	/**
	 * Asks the user for Facebook publish permissions.
	 */
	private void requestFBWritePermissions() {
		// Set before the request so that FBSessionCallBack opens the share dialog once the grant
		// arrives.
		this.isRequestingWritePermissions = true;
		
		List<String> permissions = Arrays.asList("publish_stream, publish_actions");
		Session activeSession=Session.getActiveSession();
		
		// REAUTH_ACTIVITY_CODE sends the permission screen's result through onActivityResult to
		// the active session. An active session must exist here.
		Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(this, permissions)
		        .setRequestCode(REAUTH_ACTIVITY_CODE);
		    activeSession.requestNewPublishPermissions(reauthRequest);
	}
	
	/**
	 * Waits until the activity is visible again, then shows the Facebook
	 * share dialog.
	 */
	private void prepareSocialShareDialog() {
		Handler mHandler=new Handler();
		// Checks every 100 ms, with no limit on the number of attempts.
		mHandler.postDelayed( new Runnable() {
			@Override public void run() {
				if( isVisible )
					showSocialShare(true);
				else
					prepareSocialShareDialog();
			}}, 100);
	}
	
	private void shareOnTwitter() {
		if( checkLoggedInState("shareOnTwitter") ) {
			// Shares directly when a Twitter session is authenticated. Otherwise it offers the
			// token setup screen and stores "shareOnTwitterConfig" so that onResume shares after a
			// successful setup.
			if( TwitterSessionStore.isAuthentic(this.getApplicationContext()) )
				showSocialShare( false );
			else
				new AlertDialog.Builder(this)
					.setTitle(R.string.twitter_not_config)
					.setMessage(R.string.twitter_config_ask)
					.setCancelable(false)
					.setPositiveButton(R.string.generic_config_now, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Util.ActivityHelper.startActivity(ImageDetailActivity.this, 
									TwitterRequestTokenActivity.class);
							performActionAfterLogin = "shareOnTwitterConfig";
						}
					})
					.setNegativeButton(R.string.generic_not_now, null)
					.show();
		} 
	}
	
	private boolean checkLoggedInState(String action) {
		// Returns true when the app session is valid. Otherwise it opens the login screen with
		// returnScreen set to NOREDIRECT, stores the action name for onResume and returns false.
		if(!AllaviaSession.isValid(getApplication())){
			Bundle b = new Bundle();
			b.putString("returnScreen", "NOREDIRECT");
			Util.ActivityHelper.startActivity(ImageDetailActivity.this, 
					LoginActivity.class, b);
			performActionAfterLogin = action;
			return false;
		} else {
			return true;
		}
	}
	
	private void showSocialShare(boolean isFacebook){
		android.support.v4.app.FragmentTransaction ft=
				getSupportFragmentManager().beginTransaction();
		// Replaces any open share dialog with a new one for this image. A type of true means
		// Facebook; the only caller passing false is shareOnTwitter.
		Fragment prev=getSupportFragmentManager().findFragmentByTag("socialDialog");
		
		if(prev!=null){
			ft.remove(prev);
		}
		
		ShareDialog dialog=new ShareDialog();
		Bundle b=new Bundle();
		b.putString("imageID", mImageId);
		b.putBoolean("type", isFacebook);
		dialog.setArguments(b);
		dialog.show(ft, "socialDialog");
	}
	
	private void initLikeButton() {

		updateLikesNumber();

		// The header button and the overlay button toggle the same image and both report to
		// likeCallBack, so the count and the selected state stay the same on both.
		mImageViewHolder.mLike.setOnClickListener(new LikeOnClickListener(imageJSON.getImage_id(), 
				mImageViewHolder.mLike, 
				null, this, null,
				likeCallBack));
		mImageViewHolder.mLikeHover.setOnClickListener(new LikeOnClickListener(imageJSON.getImage_id(), 
				mImageViewHolder.mLikeHover, 
				null, this, null,
				likeCallBack));		
	}
	
	private void updateLikesNumber() {
		// Skips the update when onDestroy has already dropped the views. For example, 12 likes
		// followed by a like callback show 13 and mark both buttons as selected.
		if (mImageViewHolder!=null && mImageViewHolder.mLike!=null){
			mImageViewHolder.mLike.setText(getString(R.string.loves_number, 
					numOfLikes));
			mImageViewHolder.mLike.setSelected(imageLiked);
			mImageViewHolder.mLikeHover.setSelected(imageLiked);
		}
	}
	
	private void initBuyButton() {
		
		// If the ECommerce Url is not null, allow user to "buy" the item
		if( imageJSON.getIsEcommerce() && !imageJSON.getInStock() ){
			mImageViewHolder.mBuyNow.setVisibility(View.VISIBLE);
			mImageViewHolder.mBuyNow.setEnabled(false);
			mImageViewHolder.mBuyNow.setText(R.string.out_of_stock);
			mImageViewHolder.mBuyNow.setBackgroundColor( Color.WHITE );		
			mImageViewHolder.mBuyNow.setTextColor( Color.BLACK );
			mImageViewHolder.mBuyNow.setBackgroundResource( R.drawable.bordered_shape );
		} else if( TextUtils.isEmpty( imageJSON.getECommerceUrl() ) && 
				( imageJSON.getEcommerceData() == null || 
				TextUtils.isEmpty(imageJSON.getEcommerceData())))
			mImageViewHolder.mBuyNow.setVisibility(View.GONE);
		else
			mImageViewHolder.mBuyNow.setVisibility(View.VISIBLE);
	}
	
	private void buyItem() {
		// Opens the e-commerce URL in the in-app browser when it is not null. Google+ users also
		// get a moment written, whether or not a URL exists.
		if (imageJSON.getECommerceUrl() != null) {
			String url = imageJSON.getECommerceUrl();
			Bundle b = new Bundle();
			b.putString("url", url);
			Util.ActivityHelper.startActivityOrBringToFront(this, 
					BrowserActivity.class, b);
		}
		if( isGoogleUser )
			shareLike();
	}
	
	private void initShareButton(){
		if(mImageViewHolder.mShare!=null)
			mImageViewHolder.mShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int[] location = new int[2];
					Button button = (Button)ImageDetailActivity.this.findViewById(R.id.btn_share);
					// Get the x, y location and store it in the location[] array
					// location[0] = x, location[1] = y.
					button.getLocationOnScreen(location);
				
					//Initialize the Point with x, and y positions
					Point p = new Point();
					p.x = location[0];
					// The popup anchor is the button's bottom-left corner in screen coordinates.
					// For example, a button at (40, 900) with height 60 gives (40, 960).
					p.y = location[1]+button.getMeasuredHeight();
					showPopup( p );							
				}});
	}
	
	
	// The method that displays the popup.
	private void showPopup(final Point p) {
		final View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.popup_menu_listview, null);
	    // Measured without constraints so that its height is known before deciding whether it fits
	    // below the button.
	    layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		popup = new PopupWindow(this);
		popup.setContentView(layout);
		popup.setWidth( Util.ScreenHelper.convertDpToPixels(200.0F) );
		popup.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );
		popup.setFocusable(true);
		int OFFSET_X = -5;
		int OFFSET_Y = 5;
		
		//Define the Menu Title
		TextView title=(TextView) layout.findViewById(R.id.menuTitle);
		Util.TextViewHelper.setTextIfnotNull(title, getString(R.string.generic_share_with));
		
		//First, build the Static details for the menu to be displayed
		ArrayList<ListViewItem> list= new ArrayList<ListViewItem>();
		// Row positions map to the click handler's cases: 0 Facebook, 1 Twitter, 2 Google+, 3
		// email and 4 SMS. The SMS row is added only on devices that can send SMS.
		list.add(new ListViewItem("Facebook",R.drawable.facebook));
		list.add(new ListViewItem("Twitter",R.drawable.twitter));
		list.add(new ListViewItem("Google",R.drawable.g_100));
		list.add(new ListViewItem(getString(R.string.generic_email),R.drawable.email));
		if(Util.DeviceHelper.hasSMSAbility()){
			list.add(new ListViewItem(getString(R.string.generic_sms),R.drawable.sms));
		}
		
		ListView pList=(ListView) layout.findViewById(R.id.lst_fields);
		
		ArrayAdapter<ListViewItem> adapter = new ArrayAdapter<ListViewItem>(this, 0, list){
			@Override
		    public View getView(final int position, View convertView, ViewGroup parent) {
				
				View row = convertView;
		        
				if (row == null) {
		            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            row = inflater.inflate(R.layout.row_menu_item, null);
		            // The row's position is kept in its tag, which the click handler parses to
		            // choose the share action.
		            row.setTag(position);
		            row.setOnClickListener(new View.OnClickListener(){
		
						@Override
						public void onClick(View view) {
							final int position = Integer.parseInt(view.getTag().toString());
							
							//Set background to blue and text color to white for 100ms, then show share method
							view.setBackgroundColor(Color.parseColor("#1daee3"));
							TextView text1=(TextView) view.findViewById(R.id.menuItem);
							text1.setTextColor(Color.WHITE);
							
							Handler mHandler = new Handler();
							mHandler.postDelayed(new Runnable(){
								@Override
								public void run() {
									if(popup!=null)
										popup.dismiss();
									
									// Runs after the 100 ms highlight, with the popup already
									// dismissed, so the chosen share flow opens over the screen
									// itself.
									switch(position){
									case 0://facebook
										shareOnFb();
										break;
									case 1://Twitter
										shareOnTwitter();
										break;
									case 2:
										checkGoogle();
										break;
									case 3:
										shareByMail();
										break;
									case 4:
										shareByText();
										break;
									}
								}}, 100);								
						}});
		            
		            
		        }
		
		        ListViewItem item = getItem(position);
		
		        TextView text1=(TextView) row.findViewById(R.id.menuItem);
		        text1.setText(item.getTitle());
		        
		        text1.setCompoundDrawablesWithIntrinsicBounds(item.getIconId(), 
		        								0, 0, 0);

		
		        return row;
		    }
		};
		
		pList.setAdapter(adapter);

		//Open the popup above the click point if it would be clipped below
		if(mGrid.getHeight()-p.y < layout.getMeasuredHeight())
			OFFSET_Y = (layout.getMeasuredHeight()+26)*-1;
		
		// Some offset to align the popup a bit to the right, and a bit down, relative to button's position.
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.drop_shadow_generic));
		// The default offsets place the popup 5 pixels left and 5 pixels below the anchor. Without
		// room below, for example a 1000-pixel grid, an anchor y of 800 and a 300-pixel popup, the
		// y offset becomes -(300+26) = -326 and the popup opens above the button.
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
	}
	    
	private void shareByMail() {		
		// Opens the invite screen in share mode with the email type for this image. shareByText
		// differs only in using the text type.
		Bundle b=new Bundle();
		b.putInt("type", InviteEmailSMS.TYPE_EMAIL);
		b.putBoolean("share", true);
		b.putString("imageid", mImageId);
		Util.ActivityHelper.startActivityOrBringToFront(this, 
					InviteEmailSMSActivity.class, b);
	}
	
	private void shareByText() {	
		Bundle b=new Bundle();
		b.putInt("type", InviteEmailSMS.TYPE_TEXT);
		b.putBoolean("share", true);
		b.putString("imageid", mImageId);
		Util.ActivityHelper.startActivityOrBringToFront(this, 
				InviteEmailSMSActivity.class, b);
	}
	
	/**
	 * Holds the views whose lookup depends on orientation, plus the lazily found ViewAnimator.
	 * clear drops them all for onDestroy.
	 */
	private class ViewHolder {
		private ViewAnimator mViewAnimator;
		private CirclePageIndicator mIndicator;
		private SquareViewPager mPager;
		private ImageButton mBtnEdit;
		private RelativeLayout mapViewHolder;
		private LinearLayout mHeaderView;
		public void clear() {
			mViewAnimator = null;
			mPager = null;
			mIndicator = null;
			mBtnEdit = null;
			mapViewHolder = null;
			mHeaderView = null;
		}
	}
	/**
	 * Holds the views filled from the image record. The like buttons are also read by
	 * updateLikesNumber after a like callback.
	 */
	private class ImageViewHolder{
		private NetworkImageView mUserImage;
		private TextView mDescription;
		private Button mBuyNow;
		private Button mLike;
		private TextView mPrice;
		private Button mShare;
		private TextView mUserName;
		private TextView mStoreName;
		private TextView mDesignerName;
		private LinearLayout mStoreLine;
		private TextView mPinMarker;
		private Button mLikeHover;
		private TextView mMoreFrom;
		
		public void clear() {
			mUserImage = null;
			mDescription = null;
			mBuyNow = null;
			mLike = null;
			mLikeHover = null;
			mShare = null;
			mStoreName = null;
			mStoreLine = null;
			mPrice = null;
			mDesignerName = null;
			mPinMarker = null;
			mMoreFrom = null;
		}
	}
}
