package com.allavia.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.allavia.rest.VolleySingleton;

import java.util.ArrayList;

/**
 * Pager adapter with one page per image URL. Each page is a NetworkImageView that fills the
 * pager.
 */
public class MultiImagesAdapter extends PagerAdapter {

	private ArrayList<String> imageURLs;
	private Activity activity;
	private ImageLoader mImageLoader;

	public MultiImagesAdapter(ArrayList<String> imageURLs, Activity activity) {
		this.imageURLs = imageURLs;
		this.activity = activity;
		mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();
	}

	@Override
	public int getCount() {
		return imageURLs.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		NetworkImageView imageView = new NetworkImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageUrl(imageURLs.get(position), mImageLoader);
		container.addView(imageView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
