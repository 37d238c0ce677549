/*
 * Grid adapter that binds ImageMin items from the inherited items list into row_new_image_feed
 * cells. Each cell shows the picture at a size chosen from the column width, store and brand text,
 * the price, a buy indicator when the image has e-commerce, and a like button. Cells are reused
 * through a ViewHolder kept in the view's tag, and each bind attaches fresh listeners for liking
 * and for opening the image. The Context must be an Activity because it is cast for the open
 * listener.
 */
package com.allavia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.allavia.R;
import com.allavia.customviews.SquareNetworkImageView;
import com.allavia.rest.objects.ImageMin;
import com.allavia.ui.Listeners.ImageOnClickListener;
import com.allavia.ui.Listeners.LikeOnClickListener;
import com.allavia.util.Util;

import java.util.ArrayList;

public class GridImagesAdapter extends PagingAdapter<ImageMin> {

	/**
	 * Caches the child views so findViewById runs only when a cell is first inflated.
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
		
	}

	private Context c;
	private ImageLoader mImageLoader;
	private int cellWidth;
 
	/**
	 * Keeps the given list itself rather than a copy, so outside changes to it show up after the
	 * next notify.
	 */
	public GridImagesAdapter(Context c, ArrayList<ImageMin> items, ImageLoader mImageLoader,int gridColumnWidth) {
		this.items = items;
		this.c = c;
		this.cellWidth=gridColumnWidth;
		this.mImageLoader = mImageLoader;
	}


	@Override
	public void needNewData() {
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		View v = convertView;

		// A null convertView means a new cell must be inflated and its holder built; otherwise the
		// holder stored in the tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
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

			v.setTag(holder);
			
		} else {

			holder = (ViewHolder) v.getTag();
		}
		
		ImageMin curImage = items.get(position);
		String imageURL = getImageURL(curImage);
        holder.mImageView.setImageUrl(imageURL, mImageLoader);
        
        String storeName = curImage.getStore_name();
        // The "at" label is shown or hidden together with the store name.
        Util.TextViewHelper.showHideTextView(holder.mAt, storeName);
        Util.TextViewHelper.setTextIfnotNull(holder.mStoreName, storeName);
        Util.TextViewHelper.setTextIfnotNull(holder.mBrandName, curImage.getBrand_name());

        String priceValue = curImage.getPrice(); 
        Util.TextViewHelper.setPriceIfnotNull(holder.mPriceField, priceValue, null);
        
		int visibility = (curImage.get_has_ecommerce())?View.VISIBLE:View.GONE;
		holder.mBuyIndicator.setVisibility(visibility);
		
		holder.mLikeButton.setSelected(curImage.get_user_liked());
        // New listeners are bound on every call because a recycled cell may now show a different
        // image and its listeners must point to it.
        holder.mLikeButton.setOnClickListener(new LikeOnClickListener(curImage.getImage_id(),holder.mLikeButton,null,c,curImage,null));
        
        v.setOnClickListener(new ImageOnClickListener(curImage.getImage_id(),(Activity)c));

		return v;
	}

    /**
     * Picks the URL by column width: 700 gives the full-size URL, 500 the 600 variant, and 400 or
     * less the 400 variant, since 400 is not greater than 400.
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
	
}
