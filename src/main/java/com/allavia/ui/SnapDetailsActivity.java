/*
 * Collects a brand, a store, a price, a currency, a description and an item category for a snap
 * and sends them to the server, either for a new snap named by an ID extra or to edit an existing
 * one passed as an Image parcel. onCreate wires the fields: the brand and store fields open picker
 * screens whose answers come back through onActivityResult, and the currency spinner is filled
 * from an asset file. The Facebook and Twitter toggles go through checkFB and checkTwitter, which
 * turn a toggle on only once authorization is confirmed; the Facebook path loops through
 * FBSessionCallBack and fbCallBack until publish permissions are granted. validateData gathers the
 * fields and calls Endpoints.addSnapDetails, then either returns a result or opens the user
 * profile. The toggle states are saved in onPause and restored in onCreate when the matching
 * service is still authorized.
 */
package com.allavia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.interfaces.FBCallback;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.objects.FoursquareStore;
import com.allavia.rest.objects.Image;
import com.allavia.twitter.TwitterRequestTokenActivity;
import com.allavia.twitter.TwitterSessionStore;
import com.allavia.util.Util;
import com.allavia.util.Util.ActivityHelper;
import com.allavia.util.Util.FacebookHelper;
import com.allavia.util.Util.TextViewHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SnapDetailsActivity extends AllaviaSherlockFragmentActivity {
	/**
	 * A caller either supplies EXTRA_SNAP_ID for a new snap or leaves it out and supplies
	 * EXTRA_IMAGE to edit an existing one; onCreate picks the mode from whether the ID is empty.
	 */
	public static final String EXTRA_SNAP_ID = "extra_snap_id";
	public static final String EXTRA_SNAP_LONGITUDE = "extra_snap_latitude";
	public static final String EXTRA_SNAP_LATITUDE = "extra_snap_longitude";
	public static final String EXTRA_IMAGE = "extra_snap_image_json";
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult;
	 * REAUTH_ACTIVITY_CODE is given to the Facebook permission request so its result is routed
	 * back to the active session.
	 */
	public static final int RESULT_CODE_BRAND = 1;
	public static final int RESULT_CODE_STORE = 2;
	private static final int REAUTH_ACTIVITY_CODE = 23;
	
	Model mModel = new Model();
	ViewHolder mViewHolder = new ViewHolder();
	/**
	 * Holds "shareOnTwitterConfig" while the user is away configuring Twitter; onResume then
	 * re-runs checkTwitter and clears it.
	 */
	private String performActionAfterLogin = "";
	/**
	 * -1 while no category is chosen, otherwise the tag of the selected button (50..54); kept
	 * across recreation by onSaveInstanceState.
	 */
	private int selectedType = -1;
	ProgressDialog mProgressDialog;
	/**
	 * didAddCallback decides whether onDestroy removes the Facebook callback;
	 * didShowStoreBrandAlert makes the missing brand/store warning one-time;
	 * isRequestingWritePermissions switches FBSessionCallBack between its permission and login
	 * branches; didFBRetry allows one login retry.
	 */
	private boolean didAddCallback, didShowStoreBrandAlert, isRequestingWritePermissions, didFBRetry;
	private FoursquareStore storeDetails;
	/**
	 * Drawable names indexed by tag minus 50, e.g. tag 52 gives "clothes_off" here and
	 * "clothes_on" in the selected array.
	 */
	private String[] buttonImages = new String[]{"shoes_off","bags_off","clothes_off","jewelry_off","other_off"};
	private String[] buttonImagesSelected = new String[]{"shoes_on","bags_on","clothes_on","jewelry_on", "other_on"};
	/**
	 * Parallel lists built from currency.txt: full line, three-letter abbreviation and description
	 * share the same index as the spinner position.
	 */
	private List<String> currencyList, currencyAbbreviatedList, currencyDetailList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snap_details);
		
		Intent intent = getIntent();
		mModel.mSnapId = intent.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_ID);
		mModel.mSnapLatitude = intent.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_LATITUDE);
		mModel.mSnapLongitude = intent.getStringExtra(SnapDetailsActivity.EXTRA_SNAP_LONGITUDE);
		mModel.mIsEditing = false;
		// An empty ID, not null, is what later selects edit mode, so the isEmpty check below never
		// meets null.
		if (mModel.mSnapId == null){
			mModel.mSnapId = "";
		}
		
		mViewHolder.mBrand = (EditText)findViewById(R.id.edt_brand);
		mViewHolder.mClearBrand = (Button)findViewById(R.id.btn_clear_brand);
		mViewHolder.mGroup = (LinearLayout)findViewById(R.id.item_type);
		mViewHolder.mClearBrand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mViewHolder.mBrand.setText("");
				mViewHolder.mClearBrand.setVisibility(View.GONE);
			}
		});
		// The brand field takes no typing; a finger lift opens BrandsActivity, and returning true
		// consumes every touch so no keyboard appears.
		mViewHolder.mBrand.setFocusable(false);
		mViewHolder.mBrand.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mViewHolder.mBrand.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP) {
					ActivityHelper.startActivityForResult(SnapDetailsActivity.this, BrandsActivity.class,
							SnapDetailsActivity.RESULT_CODE_BRAND, null);
			    }
				return true;
			}
		});
		
		mViewHolder.mStore = (EditText) findViewById(R.id.edt_store);
		mViewHolder.mStore.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mViewHolder.mClearStore = (Button)findViewById(R.id.btn_clear_store);
		mViewHolder.mClearStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mViewHolder.mStore.setText("");
				mViewHolder.mClearStore.setVisibility(View.GONE);
				// Clearing the store also drops the picked store object so it is not sent with the
				// details.
				storeDetails = null;
			}
		});
		mViewHolder.mStore.setFocusable(false);
		mViewHolder.mStore.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP) {
					// The store picker is given the snap's coordinates under the same keys this
					// screen reads them with.
					Bundle bundle = new Bundle();
					bundle.putString(SnapDetailsActivity.EXTRA_SNAP_LATITUDE, mModel.mSnapLatitude);
					bundle.putString(SnapDetailsActivity.EXTRA_SNAP_LONGITUDE, mModel.mSnapLongitude);
					ActivityHelper.startActivityForResult(SnapDetailsActivity.this, StoresActivity.class,
							SnapDetailsActivity.RESULT_CODE_STORE, bundle);
			    }
				return true;
			}
		});
		
		mViewHolder.mPrice = (EditText)findViewById(R.id.edt_price);
		mViewHolder.mDescription = (EditText)findViewById(R.id.edt_description);
		Button addDetails = (Button) findViewById(R.id.btn_add_details);
		addDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateData();
			}
		});
		
		mViewHolder.mCurrency = (Spinner)findViewById(R.id.spn_currency);
		currencyList = new ArrayList<String>();
		currencyAbbreviatedList = new ArrayList<String>();
		currencyDetailList = new ArrayList<String>();
		
		try {
			// Each line must hold at least four characters: the first three are the abbreviation
			// and the text from index 4 on is the description, e.g. "USD US Dollar" gives "USD"
			// and "US Dollar". On an IOException the lists keep whatever lines were already read.
			BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open("currency.txt")));
			String currency = in.readLine();
			while (currency != null) {
				currencyList.add(currency);
				currencyAbbreviatedList.add(currency.substring(0, 3));
				currencyDetailList.add(currency.substring(4, currency.length()));
				currency = in.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mViewHolder.fbBtn = (ToggleButton) findViewById(R.id.fbShare);
		if( mViewHolder.fbBtn != null ) {
			mViewHolder.fbBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mViewHolder.fbBtn.isChecked()) {
						mViewHolder.fbBtn.setChecked(false); //reset to its original state so things like popping up dialog box will not confuse the button
						// checkFB sets the toggle checked itself, and only after Facebook access
						// with publish permissions is confirmed.
						checkFB();
					} else {
						// Gravity shows the toggle's side: left means off, right means on.
						mViewHolder.fbBtn.setGravity(Gravity.LEFT);
					}
				}
			});
		}
		
		mViewHolder.twitterBtn = (ToggleButton) findViewById(R.id.twitterShare);
		if( mViewHolder.twitterBtn != null ) {
			mViewHolder.twitterBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mViewHolder.twitterBtn.isChecked()) {
						mViewHolder.twitterBtn.setChecked(false);
						checkTwitter();
					} else {
						mViewHolder.twitterBtn.setGravity(Gravity.LEFT);
					}
				}
			});
		}
		
		// The saved share preference is restored only if Facebook already holds publish
		// permissions; otherwise the toggle stays in its layout default.
		if( Util.FacebookHelper.isFBConfigured(Arrays.asList("publish_stream", "publish_actions")) ) {
			mViewHolder.fbBtn.setChecked(AllaviaSession.getFBShare(this));
		}
		
		// Likewise the Twitter preference applies only while stored Twitter credentials are valid.
		if (TwitterSessionStore.isAuthentic(getApplicationContext())){
			mViewHolder.twitterBtn.setChecked(AllaviaSession.getTwitterShare(this));
		}
		
		mViewHolder.mCurrency.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	// Show only the currency abbreviation in the closed spinner
	        	TextView spinnerText =(TextView)parentView.getChildAt(0);
	        	if(spinnerText !=null) {
	        			// The open list shows descriptions, but the closed spinner is rewritten to
	        			// the abbreviation, e.g. "USD".
	        			spinnerText.setText(currencyList.get(position).substring(0, 3));
	        	}
	        }

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
	    });
		
		// Without any currency lines the spinner gets no adapter, and validateData's lookup by
		// selected position would then have no entry to read.
		if (currencyList.size() > 0) {
			// Closed rows use spinner_item_small via the default getView; dropdown rows are
			// inflated from spinner_item and filled with the description at that position.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_small, currencyDetailList){
				@Override
			    public View getDropDownView(int position, View convertView, ViewGroup parent) {
			     return getCustomView(position, convertView, parent);
			   }
			   
			   public View getCustomView(int position, View convertView, ViewGroup parent) {
				   View row = convertView;
				   if (row == null) {
					   LayoutInflater inflater = getLayoutInflater();
					   row = inflater.inflate(R.layout.spinner_item, parent, false);
				   }
				   String item = currencyDetailList.get(position);
				   if (item != null) {
					  TextView tv = (TextView) row.findViewById(R.id.txt_spinner);
					  TextViewHelper.setTextIfnotNull(tv, item);
				   }
				   return row;
			   }
			};
			
				
			adapter.setDropDownViewResource(R.layout.spinner_item);
			mViewHolder.mCurrency.setAdapter(adapter);
			mViewHolder.mCurrency.setSelection(0);
		}
		
		ActionBar actionBar = getSupportActionBar();
		// Edit mode: the snap ID and coordinates come from the Image parcel; with no parcel the
		// screen cancels, and the return keeps populate and state restoring from running.
		if (mModel.mSnapId.isEmpty()) {
			mModel.imageJSON = intent.getParcelableExtra(SnapDetailsActivity.EXTRA_IMAGE);
			mModel.mIsEditing = true;
			if (mModel.imageJSON == null) {
				ActivityHelper.toastGenericProblem(this);
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			
			mModel.mSnapId = mModel.imageJSON.getImage_id();
			mModel.mSnapLatitude = mModel.imageJSON.getStoreLatitude();
			mModel.mSnapLongitude = mModel.imageJSON.getStoreLongitude();
			actionBar.setDisplayHomeAsUpEnabled(true);
			populate();
		} else {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// Runs after populate, so a category saved before recreation overrides the image's own
		// type; when nothing was saved getInt yields 0 and a click happens only if a button
		// carries that tag.
		if (savedInstanceState != null) {
			int imageIndexType = savedInstanceState.getInt("selectedType");
			ImageButton selectedButton = (ImageButton)mViewHolder.mGroup.findViewWithTag(Integer.toString(imageIndexType));
			if (selectedButton != null)
				onImageButtonClicked(selectedButton);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Persisting the toggles here lets onCreate restore them on the next visit.
		AllaviaSession.setFBShare(this, mViewHolder.fbBtn.isChecked());
		AllaviaSession.setTwitterShare(this, mViewHolder.twitterBtn.isChecked());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-applies the on position for toggles left checked, e.g. after returning from a login
		// screen.
		if( mViewHolder.fbBtn != null && mViewHolder.fbBtn.isChecked() ) {
			mViewHolder.fbBtn.setGravity(Gravity.RIGHT);
		}
		if (mViewHolder.twitterBtn != null && mViewHolder.twitterBtn.isChecked()) {
			mViewHolder.twitterBtn.setGravity(Gravity.RIGHT);
		}
		View mainView = findViewById(R.id.mainLayout);
		// Moving focus to the main layout keeps an edit field from holding focus on return.
		mainView.requestFocus();
		Application app = getApplication();
		// The pending Twitter check runs only while the app session is valid and Twitter is now
		// authorized; a logged-out session discards it, while a still-unauthorized Twitter keeps
		// it for a later resume.
		if (AllaviaSession.isValid(app)) {
			if (performActionAfterLogin.equals("shareOnTwitterConfig") && TwitterSessionStore.isAuthentic(this)){
				checkTwitter();
				performActionAfterLogin = "";
			}
		} else {
			performActionAfterLogin = "";
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The callback is removed only if startFBLogin registered it; any exception, e.g. with no
		// active session, is just logged.
		if (didAddCallback) {
			try {
				Session.getActiveSession().removeCallback(FBSessionCallBack);
			} catch (Exception e) {
				Log.d("FB ERROR", e.toString());
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// While search is visible the back press is swallowed.
		if (isSearchVisible()) {
			return;
		}
		// For a new snap, leaving without details needs confirmation: the positive button finishes
		// without sending, the other keeps the screen; in edit mode back acts normally.
		if (!mModel.mIsEditing) {
			ActivityHelper.showAlert(this, getString(R.string.no_snaps_details_confirm_title), getString(R.string.no_snaps_details_confirm),
					getString(R.string.generic_dontAdd), getString(R.string.generic_Add), new AlertCallBack() {
						
						@Override
						public void didPressPositiveButton() {
							finish();
						}
						
						@Override
						public void didPressNegativeButton() {
						}
					});
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook login and reauthorization results go to the active session, which then fires
		// FBSessionCallBack.
		if ((requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) || (requestCode == REAUTH_ACTIVITY_CODE)) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} else if (requestCode == RESULT_CODE_BRAND){
			if (resultCode == Activity.RESULT_OK && data != null){
				// The brand picker must return a "name" extra; the clear button is shown only for
				// a non-empty brand.
				String brand = data.getStringExtra("name");
				mViewHolder.mBrand.setText(brand);
				if (brand.isEmpty())
					mViewHolder.mClearBrand.setVisibility(View.GONE);
				else
					mViewHolder.mClearBrand.setVisibility(View.VISIBLE);
			}
		} else if (requestCode == RESULT_CODE_STORE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// The picked store object is kept in storeDetails and sent to the server alongside
				// the store name.
				FoursquareStore selectedStore = data.getParcelableExtra("store");
				storeDetails = selectedStore;
				mViewHolder.mStore.setText(selectedStore.getStoreName());
				
				if (selectedStore.getStoreName().isEmpty())
					mViewHolder.mClearStore.setVisibility(View.GONE);
				else
					mViewHolder.mClearStore.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A category is stored only when one was chosen; onCreate reads it back.
		if (selectedType != -1)
			savedInstanceState.putInt("selectedType", selectedType);
	}
	
	private void hideProgress(){
		// Dismiss failures, e.g. no dialog ever shown, are ignored so every response path can call
		// this.
		try {
			mProgressDialog.dismiss();
		} catch (Exception ex) {}
	}

	// Button tags are 50..54; they index the image arrays with an offset of 50
	public void onImageButtonClicked(View view) {
		// The tag is parsed as an integer; clicking the already selected button changes nothing.
		// E.g. choosing 51 after 53 gives button 53 "jewelry_off" and button 51 "bags_on".
		int clickedViewIndex = Integer.parseInt(view.getTag().toString());
		if (clickedViewIndex == selectedType)
			return;
		
		Resources res = getResources();
		if (selectedType >= 0) {
			ImageButton oldButton = (ImageButton)mViewHolder.mGroup.findViewWithTag(Integer.toString(selectedType));
			if (oldButton != null) {
				oldButton.setSelected(false);
				int resID = getResources().getIdentifier(buttonImages[selectedType - 50] , "drawable", getPackageName());
				Drawable drawable = res.getDrawable(resID);
				oldButton.setImageDrawable(drawable);				
			}
		}

    	selectedType = clickedViewIndex;
    	ImageButton selectedButton = (ImageButton)view;
    	if (selectedButton != null) {
    		selectedButton.setSelected(true);
    		int resID = getResources().getIdentifier(buttonImagesSelected[selectedType-50] , "drawable", getPackageName());
    		Drawable drawable = res.getDrawable(resID);
    		selectedButton.setImageDrawable(drawable);				
		}
	}
	
	private void populate() {
		// Stored values arrive URL-encoded and are decoded; a null, empty or undecodable value
		// becomes "".
		String brandName = getDecoded(mModel.imageJSON.getBrand_name());
		String storeName = getDecoded(mModel.imageJSON.getStore_name());
		mViewHolder.mBrand.setText(brandName);
		mViewHolder.mStore.setText(storeName);
		mViewHolder.mPrice.setText(getDecoded(mModel.imageJSON.getPrice()));
		mViewHolder.mDescription.setText(getDecoded(mModel.imageJSON.getDescription()));
		
		String currency = getDecoded(mModel.imageJSON.getCurrency());
		// The server keeps US dollars as "$", mapped back here to "USD" (validateData does the
		// reverse); an unknown currency leaves the spinner at entry 0.
		if (currency.equalsIgnoreCase("$"))
			currency = "USD";
		int pos = currencyAbbreviatedList.indexOf(currency);
		if (pos >= 0)
			mViewHolder.mCurrency.setSelection(pos);
		
		if (brandName.isEmpty())
			mViewHolder.mClearBrand.setVisibility(View.GONE);
		else
			mViewHolder.mClearBrand.setVisibility(View.VISIBLE);
		
		if (storeName.isEmpty())
			mViewHolder.mClearStore.setVisibility(View.GONE);
		else
			mViewHolder.mClearStore.setVisibility(View.VISIBLE);
		
		// Maps the stored type to a button tag, e.g. "bag" to 51, and selects that button; an
		// unrecognized type keeps -1 and nothing is selected.
		String imageType = mModel.imageJSON.getImageType();
		int imageIndexType = -1;
		if (imageType != null) {
			if (imageType.equalsIgnoreCase("shoe"))
				imageIndexType = 50;
			else if (imageType.equalsIgnoreCase("bag"))
				imageIndexType = 51;
			else if (imageType.equalsIgnoreCase("clothe"))
				imageIndexType = 52;
			else if (imageType.equalsIgnoreCase("jewelry"))
				imageIndexType = 53;
			else if (imageType.equalsIgnoreCase("other"))
				imageIndexType = 54;
			
			if (imageIndexType > 0) {
				ImageButton selectedButton = (ImageButton)mViewHolder.mGroup.findViewWithTag(Integer.toString(imageIndexType));
				onImageButtonClicked(selectedButton);
			}
		}
		
		((Button) findViewById(R.id.btn_add_details)).setText(R.string.edit_photo);
	}
	
	/**
	 * URLDecoder also turns '+' into a space, e.g. "Blue+Suede%20Shoes" becomes "Blue Suede
	 * Shoes"; a malformed escape is logged and "" is returned.
	 */
	private String getDecoded(String string) {
		String temp = "";
		try {
			if (string != null && !string.isEmpty())
				temp = URLDecoder.decode(string, "UTF-8");
		} catch (Exception ex) {
			Log.e("URL DECODE ERROR", ex.toString());
		}
		
		return temp;
	}
	
	/**
	 * Two modes chosen by isRequestingWritePermissions. In permission mode an opened session that
	 * now has publish permissions sends control back to checkFB to turn the toggle on. In login
	 * mode an opened session shows progress and requests the user; a user is uploaded through
	 * FacebookHelper with results reaching fbCallBack, while no user clears the token and retries
	 * login once, then shows a toast.
	 */
	private Session.StatusCallback FBSessionCallBack = new Session.StatusCallback() {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			if(isRequestingWritePermissions){
				List<String> permissions = Arrays.asList("publish_stream", "publish_actions");
				if ( session.isOpened()) {
					if (FacebookHelper.hasPermissions(session, permissions))
						checkFB();
				}
			}
			else if (session.isOpened()) {
				mProgressDialog = ProgressDialog.show( SnapDetailsActivity.this, getString(R.string.app_name), getString(R.string.facebook_progress), true, false);
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							FacebookHelper.uploadFBData(user, session, getApplicationContext(), fbCallBack);
						} else {
							session.closeAndClearTokenInformation();
	        				if (!didFBRetry){
	        					didFBRetry = true;
								fbCallBack.startFBLogin();
	        				}
	        				else{
	        					Toast.makeText( SnapDetailsActivity.this, getString(R.string.dlg_facebook_login_failed_title), Toast.LENGTH_LONG).show();
	        				}
						}
					}
				}).executeAsync();
			}
		}
	};
	
	/**
	 * No or closed session: a new one is built and either prompts for login when it has no token
	 * or re-enters this method, where the not-closed session reaches the permission checks. An
	 * open session with no permissions prompts for login, one lacking publish permissions requests
	 * them, and one having them turns the toggle on.
	 */
	private void checkFB(){
		Session activeSession = Session.getActiveSession();
		if (activeSession == null || activeSession.isClosed()) {
			activeSession = new Session.Builder(getApplicationContext()).build();
			Session.setActiveSession(activeSession);
			if (activeSession.getAccessToken() == null)
				FacebookHelper.promptForFBAuth(this, fbCallBack);
			else
				checkFB();
		} else {
			List<String> activePermissions = activeSession.getPermissions();
			if(activePermissions.size() == 0){
				FacebookHelper.promptForFBAuth(this, fbCallBack);
			} else {
				List<String> permissions = Arrays.asList("publish_stream", "publish_actions");
				if (!FacebookHelper.hasPermissions(activeSession, permissions)) {
					requestFBWritePermissions();
				} else {
					mViewHolder.fbBtn.setChecked(true);
					mViewHolder.fbBtn.setGravity(Gravity.RIGHT);
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void requestFBWritePermissions() {
		// Set before the request so FBSessionCallBack treats the next state change as the
		// permission answer, which arrives through onActivityResult via REAUTH_ACTIVITY_CODE.
		isRequestingWritePermissions = true;
		List<String> permissions = Arrays.asList("publish_stream, publish_actions");
	    Session activeSession = Session.getActiveSession();
	    Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(this, permissions).setRequestCode(REAUTH_ACTIVITY_CODE);
	    activeSession.requestNewPublishPermissions(reauthRequest);
	}
	
	/**
	 * startFBLogin opens a session in login mode with FBSessionCallBack and marks the callback for
	 * removal in onDestroy; a successful upload moves on to requesting publish permissions, and
	 * each failure closes the progress dialog and shows the message.
	 */
	private FBCallback fbCallBack = new FBCallback(){
		@Override
		public void startFBLogin() {
			List<String> permissions = Arrays.asList( "email, user_location, basic_info");
			isRequestingWritePermissions = false;
			FacebookHelper.openActiveSession( SnapDetailsActivity.this, true, FBSessionCallBack, permissions, didFBRetry, this );
			didAddCallback = true;
		}

		@Override
		public void didUploadFBData() {
			hideProgress();
			requestFBWritePermissions();
		}

		@Override
		public void didFailToUploadFBData(String errorMessage) {
			hideProgress();
			ActivityHelper.showAlert(SnapDetailsActivity.this, getString(R.string.generic_error), errorMessage);
		}

		@Override
		public void didGotErrorForUpload(VolleyError error) {
			hideProgress();
			Toast.makeText( SnapDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
		}
	};
	
	private void checkTwitter(){
		// An authorized Twitter turns the toggle on at once; otherwise the dialog offers
		// configuration, and choosing it opens the token screen and leaves the pending action that
		// onResume acts on.
		if (TwitterSessionStore.isAuthentic(getApplicationContext())) { 
			mViewHolder.twitterBtn.setChecked(true);
			mViewHolder.twitterBtn.setGravity(Gravity.RIGHT);
			return;
	    }
	    (new AlertDialog.Builder(this))
	            .setTitle(R.string.twitter_not_config)
	            .setMessage(R.string.twitter_config_ask)
	            .setCancelable(false)
	            .setPositiveButton(R.string.generic_config_now, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	ActivityHelper.startActivity(SnapDetailsActivity.this, TwitterRequestTokenActivity.class);
	                	performActionAfterLogin = "shareOnTwitterConfig";
	                }
	            })
	            .setNegativeButton(R.string.generic_not_now, null)
	            .show();
	}
	
	private void validateData() {
		String brand = mViewHolder.mBrand.getText().toString();
		String store = mViewHolder.mStore.getText().toString();
		
		// Warn about a missing brand or store only once
		if (!didShowStoreBrandAlert){
			didShowStoreBrandAlert = true;
			if (brand.isEmpty() && store.isEmpty()) {
				ActivityHelper.showAlert(this, getString(R.string.no_store_brand_title), getString(R.string.no_store_brand));
				return;
			} else if (brand.isEmpty()) {
				ActivityHelper.showAlert(this, getString(R.string.no_brand_title), getString(R.string.no_brand));
				return;
			} else if (store.isEmpty()) {
				ActivityHelper.showAlert(this, getString(R.string.no_store_title), getString(R.string.no_store));
				return;
			}
		}
		
		String price = mViewHolder.mPrice.getText().toString();
		// The abbreviation is read at the spinner's position, and "USD" is sent as "$" to match
		// how populate reads it.
		String currency = currencyAbbreviatedList.get(mViewHolder.mCurrency.getSelectedItemPosition());
		if(currency.equalsIgnoreCase("usd")){
			currency = "$";
		}
		String description = mViewHolder.mDescription.getText().toString();
		String imageType = "";
		// Turns the selected tag back into the server's type name; with nothing selected (-1) an
		// empty type is sent.
		switch(selectedType){
			case 50:
				imageType = "shoe";
				break;
			case 51:
				imageType = "bag";
				break;
			case 52:
				imageType = "clothe";
				break;
			case 53:
				imageType = "jewelry";
				break;
			case 54:
				imageType = "other";
				break;
		}
		
		// The progress dialog cannot be cancelled and stays until one of the two listeners below
		// hides it.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.generic_wait), getString(R.string.dlg_upload_details_body), true, false);

		// Sends the fields, both share flags, the Facebook user ID, the edit flag, and the store
		// name with the picked store object, if any.
		Endpoints.addSnapDetails(mModel.mSnapId, brand, description, currency, price, imageType, mViewHolder.twitterBtn.isChecked(),
			mViewHolder.fbBtn.isChecked(), AllaviaSession.getCurUserFBId(this), mModel.mIsEditing, store, storeDetails,
			new com.android.volley.Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					hideProgress();
					// On success an edit returns RESULT_OK to its caller, while a new snap
					// broadcasts a profile refresh and opens the user's profile on tab 2; either
					// way the screen closes. A server-reported error shows its message and keeps
					// the fields for another try.
					if (!Rest.hasServerError(jsonObject)) {
						if (mModel.mIsEditing)
							setResult(Activity.RESULT_OK);
						else {
							Intent intent = new Intent ("com.allavia.allavia.RefreshUserProfile");
							sendBroadcast(intent);
							
							Bundle bundle = new Bundle();
		                	bundle.putString("user_id", AllaviaSession.getCurUserId(SnapDetailsActivity.this));
		                	bundle.putInt("extra_selected_tab", 2);
		                	ActivityHelper.startActivityOrBringToFront(SnapDetailsActivity.this, UserProfileActivity.class, bundle);
						}
						
						finish();
					} else
						ActivityHelper.showAlert( SnapDetailsActivity.this, getString(R.string.generic_error), Rest.getErrorMessageOrDefault(jsonObject) );
				}
			}, new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A network error also keeps the screen open with the fields intact.
					hideProgress();
					VolleyLog.e("Error: ", error.getMessage());
					ActivityHelper.showAlert( SnapDetailsActivity.this, getString(R.string.generic_error), error.getLocalizedMessage() );
				}
			}
		);
	}
	
	/**
	 * Snap state read from the intent; imageJSON is set only in edit mode.
	 */
	private class Model {
		private String mSnapId;
		private String mSnapLatitude, mSnapLongitude;
		private boolean mIsEditing;
		private Image imageJSON;
	}
	
	/**
	 * Views looked up once in onCreate and reused by the handlers.
	 */
	private class ViewHolder {
		private EditText mBrand;
		private Button mClearBrand;
		private EditText mStore;
		private Button mClearStore;
		private EditText mPrice;
		private Spinner	mCurrency;
		private EditText mDescription;
		private LinearLayout mGroup;
		private ToggleButton fbBtn, twitterBtn;
	}
}
