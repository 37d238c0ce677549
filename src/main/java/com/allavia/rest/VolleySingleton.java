/*
 * Creates one RequestQueue on the application context on first use, plus one ImageLoader whose
 * memory cache is an LruCache sized in kilobytes; later calls return the same instance. Screens
 * add requests through it, optionally tagged, and cancel them by tag. removeImageFromCache reaches
 * into both the memory cache and the disk cache, so a changed image is fetched again.
 */
package com.allavia.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

/**
 * The app's one request queue, and an image loader with a memory cache over it. Requests may carry
 * a tag (a class name) so a screen can cancel its own requests when it stops.
 */
public class VolleySingleton {

	/**
	 * ImageLoader keys its memory cache as "#W<maxWidth>#H<maxHeight>#S<scaleType>" followed by the
	 * url; this matches that prefix.
	 */
	private static final Pattern IMAGE_KEY_PREFIX = Pattern.compile("#W-?\\d+#H-?\\d+#S\\d+");

	private static VolleySingleton mInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	private LruCache<String, Bitmap> mImageCache;

	private VolleySingleton(Context context) {
		// The application context lives as long as the process, so the queue does not keep the
		// first caller's activity alive.
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());

		// An eighth of the heap, counted in kilobytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		// With a 64 MB heap, maxMemory is 67108864 bytes, which gives 65536 KB and a capacity of
		// 8192 KB.
		mImageCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The size is in kilobytes to match the capacity: a 300 by 300 ARGB_8888 bitmap
				// has 1200 row bytes, and 1200 * 300 / 1024 counts as 351. Integer division makes
				// a bitmap under 1 KB count as 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String key) {
				return mImageCache.get(key);
			}

			@Override
			public void putBitmap(String key, Bitmap bitmap) {
				mImageCache.put(key, bitmap);
			}
		});
	}

	/**
	 * Synchronized, so two threads calling first at once build only one instance; the context is
	 * used only by that first call.
	 */
	public static synchronized VolleySingleton getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new VolleySingleton(context);
		}
		return mInstance;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		mRequestQueue.add(req);
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		mRequestQueue.add(req);
	}

	/**
	 * Cancels the queued and running requests whose tag equals the given one. Tags are compared
	 * with equals: the tags Rest builds are new strings, and RequestQueue.cancelAll(Object) would
	 * compare them by reference.
	 */
	public void cancelPendingRequests(final String tag) {
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return tag.equals(request.getTag());
			}
		});
	}

	/**
	 * Drops an image from the memory cache, at every size it was loaded in, and from the disk
	 * cache, so that the next load of the url asks the server again.
	 */
	public static void removeImageFromCache(String url) {
		if (mInstance == null)
			return;
		for (String key : mInstance.mImageCache.snapshot().keySet()) {
			if (key.endsWith(url)
					&& IMAGE_KEY_PREFIX.matcher(key.substring(0, key.length() - url.length())).matches()) {
				mInstance.mImageCache.remove(key);
			}
		}
		// Image requests are GETs, and Volley keys its disk cache by method and url.
		mInstance.mRequestQueue.getCache().remove(Request.Method.GET + ":" + url);
	}

	/**
	 * One pair for each value, all under the same name.
	 */
	public static Collection<BasicNameValuePair> addArrayParams(String name, ArrayList<String> values) {
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		// ("id", ["4", "9"]) gives the pairs id=4 and id=9; an empty list gives an empty
		// collection.
		for (String value : values) {
			pairs.add(new BasicNameValuePair(name, value));
		}
		return pairs;
	}
}
