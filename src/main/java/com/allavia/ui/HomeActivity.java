/*
 * Hosts the main screen as three action-bar tabs: a home tab whose custom view is a category
 * spinner, a stores tab and an offers tab, each wired to an AllaviaHomeTabListener for its
 * fragment. onCreate picks the starting tab from saved state or from the launching intent. It then
 * sends first-time users to the intro screen; returning users get the rate prompt or, when that is
 * not shown, a server version check that may open a contest invite popup. Back presses, activity
 * results and spinner clickability are routed by the selected tab position, so the tab order of 0
 * home, 1 stores and 2 offers must stay as added.
 */
package com.allavia.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.fragment.HomeFragment;
import com.allavia.fragment.OffersFragment;
import com.allavia.fragment.ShopsFragment;
import com.allavia.gcm.GcmRegistration;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.ui.Listeners.AllaviaHomeTabListener;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AllaviaSherlockFragmentActivity {
    private static final String TAG = SherlockFragmentActivity.class.getName();
    /**
     * Intent extra key naming the tab to open: "home" selects tab 0, "offer" selects tab 2, and
     * any other value leaves tab 0.
     */
    public static final String SELECTED_FRAGMENT = "selFragment";
    /**
     * Intent extra key whose value is read into extraData when the activity is created.
     */
    public static final String SELECTED_FRAGMENT_DATA  = "selFragmentData";
    public String selectedTabData;
	public String extraData;
	
	public Spinner homeSpinner;
    
    @SuppressLint({"NewApi", "InflateParams"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		// GCM registration runs only when the Play Services check passes.
		if (Util.PlayServicesHelper.checkPlayServices(this)) {
			GcmRegistration.register(this);
		}

		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		//Configure the first tab with an extra Spinner button view
		ActionBar.Tab homeTab = bar.newTab();
		//set custom tab view
		LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the view becomes the tab's custom view rather than
        // part of the activity layout.
        View view = inflater.inflate(R.layout.tab_spinner_item, null);
		homeSpinner = (Spinner) view.findViewById(R.id.categories_spinner);
		homeTab.setCustomView(view);
		//set tab listener
		homeTab.setTabListener(new AllaviaHomeTabListener<HomeFragment>(this, "HomeFragment", HomeFragment.class));
		bar.addTab(homeTab);
		
		// The spinner holds a single entry, the shop label.
		List<String> categories = new ArrayList<String>();
		categories.add(getString(R.string.menu_shop));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, categories);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		homeSpinner.setAdapter(dataAdapter);
		homeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Whatever position is picked, the spinner's shown row is rewritten to the shop
				// label in upper case for the default locale; the null check covers a spinner that
				// has no child row yet.
				TextView mText = (TextView) parentView.getChildAt(0);		
				if(mText != null)
					mText.setText(HomeActivity.this.getString(R.string.menu_shop).toUpperCase(Locale.getDefault()));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		
		// Hover events need API 14; on older devices the spinner opens only by touch.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			homeSpinner.setOnHoverListener(new View.OnHoverListener() {	
				@Override
				public boolean onHover(View v, MotionEvent event) {
					boolean handled = true;
					switch (event.getAction()) {
					case MotionEvent.ACTION_HOVER_ENTER:
						// A mouse or stylus entering the spinner opens its dropdown through
						// performClick; finger hovers and every other hover action return false,
						// so they are left unhandled.
						if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) {
							homeSpinner.performClick();
						}
						break;
					default:
						handled = false;
						break;
					}
					return handled;
				}
			});
		}
		
		bar.addTab(bar.newTab()
				  .setText(getString(R.string.generic_stores))
				  .setTabListener(new AllaviaHomeTabListener<ShopsFragment>(this, "ShopsFragment", ShopsFragment.class)));

		bar.addTab(bar.newTab()
				  .setText(getString(R.string.menu_offers))
				  .setTabListener(new AllaviaHomeTabListener<OffersFragment>(this, "OffersFragment", OffersFragment.class)));
		
		int tabPosition = 0;
		
		Intent i = getIntent();
		selectedTabData = i.getStringExtra(SELECTED_FRAGMENT);
		extraData = i.getStringExtra(SELECTED_FRAGMENT_DATA);
		
		// A restored tab index wins over the intent: after a rotation on the offers tab, 2 is
		// restored even if the intent asked for "home".
		if(savedInstanceState != null) {
			tabPosition = savedInstanceState.getInt("tab");
		} else {
			if(selectedTabData != null) {
				if(selectedTabData.equals("home"))
					tabPosition = 0;
				else if (selectedTabData.equals("offer"))
					tabPosition = 2;
			}
		}		

		bar.setSelectedNavigationItem(tabPosition);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean introShown = prefs.getBoolean("spkey_intro_shown", false);
		
		// On the first run the intro is launched, the flag is committed so later launches skip it,
		// and this activity finishes; the intro's buttons start HomeActivity again, which then
		// takes the else branch.
		if(!introShown) {
			//start intro before allowing access to home screen
			Util.ActivityHelper.startActivity(this, IntroScreenActivity.class);
			prefs.edit().putBoolean("spkey_intro_shown", true).commit();
			finish();
		} else {
			// The rate screen and the version check are exclusive, so a start that shows the rate
			// prompt makes no version request.
			boolean showRate = Util.AppRater.showRate(this);
			if(showRate) {
				Util.ActivityHelper.startActivity(this, RateActivity.class);
			} else {
				Endpoints.checkVersion(AllaviaSession.getNumberOfStarts(this), 
										new Response.Listener<JSONObject>() {
									        @Override
									        public void onResponse(JSONObject jsonObject) {
												try {
													// Only a response without a server error and with a
													// "contest" object opens the popup, which receives
													// that object as a JSON string under "contest";
													// parse failures are printed and request failures
													// are only logged.
													if (!Rest.hasServerError(jsonObject)) {
														if (jsonObject.has("contest")) {
															JSONObject j = jsonObject.getJSONObject("contest");
															Bundle b = new Bundle();
															b.putString("contest", j.toString());
															Util.ActivityHelper.startActivity(HomeActivity.this, InvitePopupActivity.class, b);
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
									        }
									    }, 
									    new Response.ErrorListener() {
									        @Override
									        public void onErrorResponse(VolleyError error) {
									            VolleyLog.e("Error: ", error.getMessage());
									        }
									    });
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The Play Services check repeats on each resume, and its result is not used here.
		Util.PlayServicesHelper.checkPlayServices(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {	
		super.onSaveInstanceState(outState);
		// Saved under "tab" so that onCreate can restore the same tab after recreation.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}
	
	@Override
	public void onBackPressed() {
		// While isSearchVisible returns true, this method does nothing, so the press is not
		// handled at all.
		if(!isSearchVisible()) {
			// On the stores tab the press goes to ShopsFragment, looked up by the tag its tab
			// listener was created with; without that fragment, the default back handling runs.
			if(getSupportActionBar().getSelectedTab().getPosition() == 1) {
				ShopsFragment frag = (ShopsFragment) getSupportFragmentManager().findFragmentByTag("ShopsFragment");
				if(frag != null)
					frag.onBackPressed();
				else	
					super.onBackPressed();
			} else if(getSupportActionBar().getSelectedTab().getPosition() == 2) {//offers tab
				// From offers, back returns to the home tab instead of leaving; from home, back
				// finishes the activity.
				getSupportActionBar().setSelectedNavigationItem(0);
			} else
				finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only detail-screen results are forwarded, and only when the stores fragment exists under
		// its tag.
		if(requestCode == ShopsFragment.REQUEST_CODE_DETAIL) {
			ShopsFragment frag = (ShopsFragment) getSupportFragmentManager().findFragmentByTag("ShopsFragment");
			if(frag != null)
				frag.onActivityResult(requestCode, resultCode, data);
		}
			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	 	super.onCreateOptionsMenu(menu);
	 	// findItem's result is used directly, so the menu built by the superclass must contain
	 	// menu_home.
	 	menu.findItem(R.id.menu_home).setVisible(false); 
	 	return true;
	}
	
	/**
	 * Callers pass the newly selected tab position. On tab 0, with the spinner laid out, the
	 * spinner opens normally. On any other tab it stops opening, and its touch listener consumes
	 * every event and switches to tab 0 on ACTION_UP, so tapping the spinner from stores or offers
	 * returns home.
	 */
	@SuppressLint("ClickableViewAccessibility") public void tabChanged(int position) {
		if(homeSpinner != null) {
			// getChildCount() is 0 before the spinner has built its row, and in that case the else
			// branch installs the redirecting listener even on tab 0.
			if (position == 0 && homeSpinner.getChildCount() > 0) {
				homeSpinner.setClickable(true);
				homeSpinner.setOnTouchListener(null);
			}
			else {
				homeSpinner.setClickable(false);
				homeSpinner.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP) {
							ActionBar bar = getSupportActionBar();
							if(bar.getSelectedTab().getPosition() != 0)
								bar.setSelectedNavigationItem(0);
						}
						return true;
					}
				});
			}
		}
	}

}
