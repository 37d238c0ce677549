/*
 * Feed adapter for ImageMin items that binds row_new_image_feed cells like the grid adapter, also
 * fills a hover area, and warms Volley's image cache ahead of scrolling. Each getView records the
 * bound URL in cachedImages and calls prefetchImages. That method requests the next URLs through
 * the same ImageLoader with a listener that ignores the results, so later binds find the images
 * cached. Prefetch depth is fixed when the adapter is built. updateImage lets a like made
 * elsewhere update the matching item and redraw.
 */
package com.allavia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.allavia.R;
import com.allavia.customviews.SquareNetworkImageView;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.ImageMin;
import com.allavia.ui.Listeners.HoverListener;
import com.allavia.ui.Listeners.ImageOnClickListener;
import com.allavia.ui.Listeners.LikeOnClickListener;
import com.allavia.util.Util;

import java.util.ArrayList;

public class ImageMinAdapter extends BaseAdapter {

	private ArrayList<ImageMin> images = new ArrayList<ImageMin>();
	/**
	 * Every image URL requested so far, each once. Its size is used as the index of the next image
	 * to prefetch.
	 */
	private ArrayList<String> cachedImages = new ArrayList<String>();
	private Context c;
	private ImageLoader mImageLoader;
	private int cellWidth;
	private int preCacheImageCount;
	private int maxCount = 0;
	
 
	/**
	 * The list passed in is kept and not copied, so the caller and adapter share it.
	 */
	public ImageMinAdapter(Context c, ArrayList<ImageMin> images,int gridColumnWidth) {
		this.images = images;
		this.c = c;
		this.cellWidth=gridColumnWidth;
		// The views and the prefetch both use this loader, so prefetched bitmaps go into the cache
		// that setImageUrl reads.
		mImageLoader = VolleySingleton.getInstance(c).getImageLoader();
		// Prefetch depth is read once: 10 images ahead on Wi-Fi and 3 otherwise, and it does not
		// change if the connection does later.
		preCacheImageCount = (Util.ConnectivityHelper.isConnectedToWifi(c))?10:3;
	}

	@Override
	public int getCount() {
		return images.size();
	}
	
	public ImageMin getImage(int position) {
		return images.get(position);
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the item; getImage returns the ImageMin.
		return position;
	}
	public int getMaxCount() {
		return maxCount;
	}

	/**
	 * Only stored here for callers; nothing in this class reads it.
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void addItem(ImageMin item) {
		// Neither addItem nor clear calls notifyDataSetChanged, so the caller must call it after
		// changing the list.
		images.add(item);
	}
	
	public void clear() {
		images.clear();
	}
	
	/**
	 * Updates only the first image with a matching id, and redraws even when no id matched.
	 */
	public void updateImage(String imageId, boolean curUserLiked){
		for(ImageMin imgData : images){
			if(imgData.getImage_id().equals(imageId)){
				imgData.set_user_liked(curUserLiked);
				break;
			}
		}

		notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View v = convertView;

		holder  = new ViewHolder();
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_new_image_feed, null);

			holder.mImageView = (SquareNetworkImageView) v
					.findViewById(R.id.img_category);
			holder.mBrandName = (TextView) v.findViewById(R.id.txt_brand_name);
			holder.mStoreName = (TextView) v.findViewById(R.id.txt_store_name);
			holder.mStoreAddress = (TextView) v.findViewById(R.id.txt_store_address);
			holder.mAt = (TextView) v.findViewById(R.id.txt_at);
			holder.mPriceField = (TextView) v
					.findViewById(R.id.txt_product_price);
			holder.mBuyIndicator = (TextView) v
					.findViewById(R.id.buy_indicator);
			holder.mLikeButton = (Button) v.findViewById(R.id.btn_love);
			holder.mHoverBrand = (TextView) v.findViewById(R.id.hover_brand);
			holder.mHoverDescription = (TextView) v.findViewById(R.id.hover_description);
			holder.mHoverArea = (LinearLayout) v.findViewById(R.id.hover_rect);
			v.setTag(holder);
			
		} else {

			holder = (ViewHolder) v.getTag();
		}
		
		ImageMin curImage = images.get(position);

		
		// setOnHoverListener needs API 14, so older devices get no hover area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			HoverListener spenListener = new HoverListener(holder.mHoverArea);
			v.setOnHoverListener(spenListener);
		}
		
	

		String imageURL = getImageURL(curImage);
       
        holder.mImageView.setImageUrl(imageURL, mImageLoader);
        // The bound URL is recorded before prefetching so the prefetch window starts after it.
        if (!cachedImages.contains(imageURL))
        	cachedImages.add(imageURL);
        prefetchImages(position);
        
        String storeName = curImage.getStore_name();
        Util.TextViewHelper.showHideTextView(holder.mAt, storeName);
        Util.TextViewHelper.setTextIfnotNull(holder.mStoreName, storeName);
        Util.TextViewHelper.setTextIfnotNull(holder.mBrandName, curImage.getBrand_name());
        Util.TextViewHelper.setTextIfnotNull(holder.mHoverBrand, curImage.getBrand_name());
        Util.TextViewHelper.setTextIfnotNull(holder.mHoverDescription, curImage.getDescription());
       
       
        String priceValue = curImage.getPrice(); 
        Util.TextViewHelper.setPriceIfnotNull(holder.mPriceField, priceValue, null);
        
		int visibility = (curImage.get_has_ecommerce())?View.VISIBLE:View.GONE;
		holder.mBuyIndicator.setVisibility(visibility);
		
		holder.mLikeButton.setSelected(curImage.get_user_liked());
        holder.mLikeButton.setOnClickListener(new LikeOnClickListener(curImage.getImage_id(),holder.mLikeButton,null,c,curImage,null));
        
        v.setOnClickListener(new ImageOnClickListener(curImage.getImage_id(),(Activity)c));

		return v;
	}

	// Warms the image cache for the rows that follow the given position
	private synchronized void prefetchImages(int position) {
		// The loop starts at the number of URLs seen so far, taken as the index of the next image
		// not yet requested, and ends at position+1+depth or the list end. With depth 10, binding
		// row 0 records one URL and fetches rows 1 to 10; binding row 1 then finds 11 URLs and
		// fetches only row 11.
		String imageURL;
		int imgCount = cachedImages.size();
		for(int i=imgCount;i<(Math.min(images.size(), position+1+preCacheImageCount));i++){
			imageURL = getImageURL(images.get(i));
			if(!cachedImages.contains(imageURL)){
				cachedImages.add(imageURL);
				// The listener is empty because the request is made only to fill the loader's
				// cache.
				mImageLoader.get(imageURL, new ImageLoader.ImageListener(){

					@Override
					public void onErrorResponse(VolleyError error) {}

					@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate) {}
					
				});
			}
		}
	}
	
    /**
     * Uses the same width thresholds as the grid adapter: over 600 gives the full-size URL, over
     * 400 the 600 variant, and otherwise the 400 variant.
     */
    private String getImageURL(ImageMin curImage){
    	String imageURL;
    	if(cellWidth>600)
    		imageURL = curImage.getUrl_full();
    	else if(cellWidth>400)
    		imageURL = curImage.getUrl_600();
    	else
    		imageURL = curImage.getUrl_400();
    	
    	return imageURL;
    }
	
    /**
     * Same fields as the grid holder, plus the hover brand, description and area.
     */
    public class ViewHolder {

		SquareNetworkImageView mImageView;
		TextView mBuyIndicator;
		TextView mAt;
		TextView mStoreName;
		TextView mBrandName;
		TextView mPriceField;
		TextView mStoreAddress;
		Button mLikeButton;
		TextView mHoverBrand;
		TextView mHoverDescription;
		LinearLayout mHoverArea;
	}
}
