/*
 * Shows one offer passed as a Parcelable extra: its image, title, store, distance, expiry and
 * details. Views are collected in a ViewHolder that onDestroy clears and nulls, which is why the
 * asynchronous image callback checks it before use. The store line, the store-profile link and the
 * buy button are each hidden when their data is empty. The profile link opens StoreDetailActivity
 * and the buy button opens BrowserActivity.
 */
package com.allavia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.customviews.SquareImageView;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.Offer;
import com.allavia.util.Util;

public class OfferDetailActivity extends AllaviaSherlockFragmentActivity {

    public static final String EXTRA_OFFER_DATA = "offer_data";

    private Offer              offerData;
    ViewHolder                 mViewHolder      = new ViewHolder();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_offer_detail);

        Intent i = getIntent();

        // An intent without extras cannot describe an offer, so the screen shows a generic error
        // and closes before touching any view.
        if (i != null && i.getExtras() != null) {
            offerData = i.getExtras().getParcelable(EXTRA_OFFER_DATA);
        } else {
            Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mViewHolder.mImage = (SquareImageView) findViewById(R.id.img_offer);
        mViewHolder.mProgress = (ProgressBar) findViewById(R.id.loading);

        mViewHolder.mTitle = (TextView) findViewById(R.id.txt_title);
        mViewHolder.mStoreLine = (LinearLayout) findViewById(R.id.store_line);
        mViewHolder.mStore = (TextView) findViewById(R.id.txt_store_name);
        mViewHolder.mDistance = (TextView) findViewById(R.id.txt_distance);
        mViewHolder.mNearby = (TextView) findViewById(R.id.nearby_available);
        mViewHolder.mBuy = (Button) findViewById(R.id.btn_buy_now);
        mViewHolder.mExpiration = (TextView) findViewById(R.id.txt_expires);
        mViewHolder.mDetails = (TextView) findViewById(R.id.txt_details);

        ImageLoader mImageLoader = VolleySingleton.getInstance(this).getImageLoader();

        String imageUrl = offerData.getUrl();
        // The image loader may call onResponse first with no bitmap and later with the loaded one;
        // a null bitmap shows the progress bar and a real bitmap fills the image and hides it.
        mImageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    // These null checks matter because the response can arrive after onDestroy has
                    // nulled mViewHolder.
                    if (mViewHolder != null && mViewHolder.mImage != null)
                        mViewHolder.mImage.setImageBitmap(response.getBitmap());

                    if (mViewHolder != null && mViewHolder.mProgress != null)
                        mViewHolder.mProgress.setVisibility(View.GONE);
                } else if (mViewHolder != null && mViewHolder.mProgress != null)
                    mViewHolder.mProgress.setVisibility(View.VISIBLE);
            }
        });

        Util.TextViewHelper.setTextOrHide(mViewHolder.mTitle, offerData.getOffer_title());
        
        //if there's no Store Info
        if (offerData.getOffer_store().isEmpty()){
        	mViewHolder.mStoreLine.setVisibility(View.GONE);
        }
        
        Util.TextViewHelper.setTextIfnotNull(mViewHolder.mStore, offerData.getOffer_store());
        Util.TextViewHelper.setTextIfnotNull(mViewHolder.mDistance, offerData.getDistance());
        Util.TextViewHelper.setTextIfnotNull(mViewHolder.mExpiration, offerData.getExpires());
        Util.TextViewHelper.setTextIfnotNull(mViewHolder.mDetails, offerData.getOffer_subtitle());
        // The "nearby" link is hidden when the offer has no store profile id; when shown it opens
        // that store's profile.
        if(offerData.getStoreProfileId().isEmpty())
        	mViewHolder.mNearby.setVisibility(View.GONE);

        mViewHolder.mNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStoreProfile();
            }
        });
        
        //just load deals that have an address
        if (offerData.getStore_address() != null && !offerData.getStore_address().isEmpty()){
	        mViewHolder.mBuy.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Bundle b = new Bundle();
	                b.putString("url", offerData.getStore_address());
	                Util.ActivityHelper.startActivityOrBringToFront(OfferDetailActivity.this, BrowserActivity.class, b);
	            }
	        });
        }else{
        	mViewHolder.mBuy.setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Holds the screen's views so they can be released in onDestroy, and so a late image callback
     * can see that they are gone.
     */
    private class ViewHolder {
        private SquareImageView mImage;
        private ProgressBar     mProgress;
        private TextView        mTitle;
        private LinearLayout    mStoreLine;
        private TextView        mStore;
        private TextView        mDistance;
        private TextView        mNearby;
        private Button          mBuy;
        private TextView        mExpiration;
        private TextView        mDetails;

        public void clear() {
            mImage = null;
            mTitle = null;
            mStoreLine = null;
            mStore = null;
            mDistance = null;
            mNearby = null;
            mBuy = null;
            mExpiration = null;
            mDetails = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing and then nulling the holder lets the image callback's null checks skip the work
        // once the screen is destroyed.
        mViewHolder.clear();
        mViewHolder = null;
    }

    private void showStoreProfile() {
        Bundle b = new Bundle();
        b.putString("store_id", offerData.getStoreProfileId());
        // store_info is sent as true together with the store id for the store detail screen.
        b.putBoolean("store_info", true);
        Util.ActivityHelper.startActivityOrBringToFront(OfferDetailActivity.this, StoreDetailActivity.class, b);
    }
}
