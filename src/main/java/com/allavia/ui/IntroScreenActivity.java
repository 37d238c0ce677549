/*
 * Shows a four-page image carousel with a caption per page; on the last page, sign-in buttons
 * replace the caption. The pager, its circle indicator and initTextAtPosition work together: each
 * page change rewrites the caption from the string resource for that index, and swaps caption and
 * buttons when the last page is reached or left. Every button starts HomeActivity and finishes
 * this screen; the Facebook, Google and email buttons also put a login screen on top of it.
 */
package com.allavia.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;

public class IntroScreenActivity extends AllaviaSherlockFragmentActivity {
	
	/**
	 * Holds view references looked up once in onCreate and used later by the listeners and
	 * initTextAtPosition.
	 */
	ViewHolder mViewHolder = new ViewHolder();
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro_screens);
		
		mViewHolder.mText = (TextView) findViewById(R.id.txt_intro);
		mViewHolder.mPager = (ViewPager) findViewById(R.id.pager);
		mViewHolder.mIndicator = (CirclePageIndicator) findViewById(R.id.indicator); 
		mViewHolder.mFBButton = (Button) findViewById(R.id.btn_facebook);
		mViewHolder.mGoogleButton = (Button) findViewById(R.id.btn_googleplus);
		mViewHolder.mLaterButton = (Button) findViewById(R.id.btn_later);
		mViewHolder.mEmailButton = (Button) findViewById(R.id.btn_email_sgn);
		mViewHolder.mButtonLayout = (LinearLayout) findViewById(R.id.layout_buttons);
		mViewHolder.mViewLayout = (LinearLayout) findViewById(R.id.lyt_main); 
		
		//set up click listeners
		mViewHolder.mFBButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoginScreen("FB");		
			}
		});
		
		mViewHolder.mGoogleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoginScreen("Google");
			}
		});
		
		mViewHolder.mEmailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoginScreen("Email");			
			}
		});

		mViewHolder.mLaterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.ActivityHelper.startActivity(IntroScreenActivity.this, HomeActivity.class);
				finish();
			}
		});
		//detect the layout change and set the bottom linear layout accordingly
		ViewTreeObserver vto = mViewHolder.mViewLayout.getViewTreeObserver();
		// Runs after the first layout pass, when measured heights are known, and unregisters
		// itself so the resize happens only once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @SuppressWarnings("deprecation")
			@Override
		    public void onGlobalLayout() {
		        // Ensure you call it only once :
		        mViewHolder.mViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        		        
		        LinearLayout mBottomLayout = (LinearLayout) findViewById(R.id.lyt_bottom);
		        int buttonsViewHeight = mBottomLayout.getMeasuredHeight();
		        // A bottom area shorter than 240dp is forced to 240dp, and the pager gets zero
		        // height with weight 1 so that it fills only the space left above.
		        if(buttonsViewHeight < Util.ScreenHelper.convertDpToPixels(240)) {
		        	mBottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.ScreenHelper.convertDpToPixels(240)));
		        	mViewHolder.mPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		        } 	
		    }
		});
	    
	    // Each name must match a drawable resource, which the adapter resolves at runtime with
	    // getIdentifier.
	    ViewPagerAdapter mAdapter= new ViewPagerAdapter(new ArrayList<String>(Arrays.asList(new String[] {"androidintro1", "androidintro2", "androidintro3", "androidintro4"})));
		mViewHolder.mPager.setAdapter(mAdapter);
		mViewHolder.mIndicator.setViewPager(mViewHolder.mPager);
		
		float density = getResources().getDisplayMetrics().density;
		// The radius is scaled to pixels by screen density, for example 14px at density 2.0.
		mViewHolder.mIndicator.setRadius(7 * density);
		mViewHolder.mIndicator.setPageColor(getResources().getColor(R.color.allavia_pager_background));
		mViewHolder.mIndicator.setFillColor(getResources().getColor(R.color.allavia_pink));
		mViewHolder.mIndicator.setStrokeWidth(0);
		
		// Called after setAdapter because it reads the adapter's count; it sets the caption for
		// the first page, which no page-change event reports.
		initTextAtPosition(0);
		// The listener is set on the indicator, which receives the pager's page events once bound
		// with setViewPager and passes them on.
		mViewHolder.mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				//change description text
				initTextAtPosition(position);	
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}
	
	/**
	 * HomeActivity is started first so that it sits beneath the login screen and shows when that
	 * screen closes. "Email" opens email login; "FB" asks LoginActivity for Facebook, and any
	 * other type asks for Google, through the extra_button_action extra.
	 */
	private void showLoginScreen(String type) {	
		Util.ActivityHelper.startActivity(IntroScreenActivity.this, HomeActivity.class);
		if(type.equals("Email")) {
			Util.ActivityHelper.startActivity(IntroScreenActivity.this, EmailLoginActivity.class);
		}
		else {
			Bundle b = new Bundle();
			String action = type.equals("FB") ? "extra_login_fb" : "extra_login_google";
			b.putString("extra_button_action", action);
			Util.ActivityHelper.startActivity(IntroScreenActivity.this, LoginActivity.class, b);
		}
		finish();
	}
	
	/**
	 * Pages are keyed by their own view, so isViewFromObject compares the page object with the
	 * view directly.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		
		ArrayList<String> mImagesArray;
		
		public ViewPagerAdapter(ArrayList<String> images) {
			mImagesArray = images;
		}
		
		@Override
		public int getCount() {
			return mImagesArray.size();	
		}
	
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
		    ((ViewPager) collection).removeView((View) view);
		}

		@Override
	    public Object instantiateItem(View collection, int position) {
	        View view = null;
	        // A position outside the list yields null and adds nothing to the pager.
	        if(position < mImagesArray.size()) {
		        view = ((LayoutInflater) collection.getContext()
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	                    .inflate(R.layout.row_image, null);
		        
		        ImageView img = (ImageView) view.findViewById(R.id.img);
		        Resources res = getResources();
		        // The name is looked up among this package's drawables.
		        int resID = res.getIdentifier(mImagesArray.get(position) , "drawable", getPackageName());
				Drawable drawable = res.getDrawable(resID);
				img.setImageDrawable(drawable );
				
				((ViewPager) collection).addView(view, 0);
			}
	        
	        return view;
	    }
	}
	
	/**
	 * Captions come from string resources named intro_text_0, intro_text_1 and so on, and an index
	 * with no such resource keeps the current caption text. With four pages, position 3 hides the
	 * caption and shows the buttons; moving back to 2 reverses that, and other moves leave
	 * visibility unchanged.
	 */
	private void initTextAtPosition(int position) {
		Resources res = getResources();
		int txtResID = res.getIdentifier("intro_text_" + position , "string", getPackageName());
		if(txtResID != 0)
			mViewHolder.mText.setText(txtResID);
		//show buttons on last screen
		if(position == mViewHolder.mPager.getAdapter().getCount() - 1) {
			mViewHolder.mText.setVisibility(View.GONE);
			mViewHolder.mButtonLayout.setVisibility(View.VISIBLE);
			
		} else if(mViewHolder.mButtonLayout.getVisibility() == View.VISIBLE) {
			// Reached only when leaving the last page, since the buttons are already hidden on
			// every other move.
			mViewHolder.mText.setVisibility(View.VISIBLE);
			mViewHolder.mButtonLayout.setVisibility(View.GONE);
		}
	}
	
	private class ViewHolder {
		private TextView mText;
		private ViewPager mPager;
		private CirclePageIndicator mIndicator;
		private Button mFBButton;
		private Button mGoogleButton;
		private Button mLaterButton;
		private Button mEmailButton;
		private LinearLayout mButtonLayout;
		private LinearLayout mViewLayout;
	}
}
