/*
 * Shows an image feed in a grid, pages more images in as the user scrolls, and also fills a
 * category spinner and refreshes nearby offers. initGrid builds the image adapter over the shared
 * images list and the spinner adapter over categoriesList, and it must run before startDownload or
 * scrolling. startDownload loads the home feed while feed is 1 or no categories are known, and
 * otherwise loads one page of the current feed; onScroll asks for the pages after that. The start
 * offset, the isFetchingData flag and the current adapter are shared by these paths and changed by
 * the Volley callbacks when replies arrive. The context must be a FragmentActivity, since it is
 * cast to one to find the HomeFragment.
 */
package com.allavia.customviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.allavia.R;
import com.allavia.adapter.ImageMinAdapter;
import com.allavia.auth.AllaviaSession;
import com.allavia.fragment.HomeFragment;
import com.allavia.radar.ReceiveTransitionsIntentService;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.objects.CategoryItems;
import com.allavia.rest.objects.FeedCategory;
import com.allavia.rest.objects.ImageMin;
import com.allavia.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedGridView extends GridView implements AbsListView.OnScrollListener
{
	private Context context = null;
	private ImageMinAdapter imageAdapter = null;

	/**
	 * Id of the feed being shown; 1 selects the home feed, and the home reply replaces it with the
	 * home category's own id.
	 */
	private int feed = 1;
	/**
	 * Offset of the next page to request; it moves forward by count when a request is made and
	 * back by count when a page fails.
	 */
	private int start = 0;
	private int count = 30;
	private int gridColumns = 1;
	/**
	 * Set while a request is in flight, so onScroll does not start a second one.
	 */
	private boolean isFetchingData = false;
	
	/**
	 * Handed to each new image adapter as its item list.
	 */
	ArrayList<ImageMin> images = new ArrayList<ImageMin>();
	/**
	 * Backs the spinner adapter, so the adapter's clear and add calls fill this list;
	 * startDownload takes an empty list to mean the home feed is still needed.
	 */
	ArrayList<CategoryItems> categoriesList = new ArrayList<CategoryItems>();
	
	ArrayAdapter<CategoryItems> spinnerAdapter = null;
	
	public FeedGridView(Context c) {
		super (c);
		context = c;
	}

	public FeedGridView(Context c, AttributeSet attrs) {
		super (c, attrs);
		context = c;
	}

	public FeedGridView(Context c, AttributeSet attrs, int defStyle) {
		super (c, attrs, defStyle);
		context = c;
	}

	public ImageMinAdapter getFeedAdapter()
	{
		return imageAdapter;
	}
	
	public void setFeedAdapter(ImageMinAdapter adapter)
	{
		imageAdapter = adapter;
	}
	
	public ArrayAdapter<CategoryItems> getSpinnerAdapter()
	{
		return spinnerAdapter;
	}
	
	public void setSpinnerAdapter(ArrayAdapter<CategoryItems> adapter)
	{
		spinnerAdapter = adapter;
	}
	
	public ArrayList<CategoryItems> getSpinnerList()
	{
		return categoriesList;
	}
	
	/**
	 * Replaces the list and builds a new spinner adapter over it, so a caller still holding the
	 * adapter from getSpinnerAdapter keeps the old one.
	 */
	public void setSpinnerList(ArrayList<CategoryItems> categoriesList)
	{
		this.categoriesList = categoriesList;
		spinnerAdapter = null;
		
		spinnerAdapter = new SpinnerAdapter(context, R.layout.spinner_item, this.categoriesList);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinnerAdapter.notifyDataSetChanged();
		
	}
		
	/**
	 * Builds the adapters only when there is no image adapter, so a second call does nothing;
	 * setFeed nulls the adapter first to force a rebuild. Column count and width are read at this
	 * moment, so before layout they take the fallbacks of the compat helpers.
	 */
	@SuppressLint("NewApi")
	public void initGrid()
	{
		if (imageAdapter == null)
		{
			start = 0;

			spinnerAdapter = new SpinnerAdapter(context, R.layout.spinner_item, categoriesList);
			spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
			
			// Kept for onScroll, which pages ahead by ten rows of this many columns.
			gridColumns = getNumColumnsCompat();
			int gridColumnWidth = getColumnWidthCompat();
									
			imageAdapter = new ImageMinAdapter(context, images, gridColumnWidth);
			this.setAdapter(imageAdapter);
			this.setOnScrollListener(this);
		}
			
	}

	/**
	 * The progress bar is shown only for a first page and only when noProgress is false; every
	 * retry below calls back in with the same noProgress.
	 */
	public void startDownload(final boolean noProgress)
	{
		HomeFragment fragment = (HomeFragment)((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("HomeFragment");
		if( start == 0 && !noProgress && fragment != null )
		{
			fragment.showProgressBar();
		}
		
		// Either the home feed is selected or it has not loaded yet, so the full home reply is
		// fetched; otherwise a page of the selected feed is fetched.
		if (feed == 1 || categoriesList.size() == 0)
		{
			// A retry asks for the first page again, so the paging offset starts over.
			start = 0;
			isFetchingData = true;
			Endpoints.getHomeFeed(new Response.Listener<JSONObject>() 
			{
				@Override
				public void onResponse(JSONObject response) 
				{
			        try 
			        {
			        	if( !Rest.hasServerError(response) && response.has("categories"))
			        	{
			    			//set the values
			        		JSONArray categoriesJSON = response.getJSONArray("categories");
			        		
			        		// Clearing and adding through the adapter rewrites categoriesList,
			        		// which the adapter wraps.
			        		spinnerAdapter.clear();
			        		for( int i = 0; i < categoriesJSON.length(); i++ )
			        		{
			        			JSONObject category = (JSONObject)categoriesJSON.get(i);
								
								spinnerAdapter.add(new CategoryItems(category.getString("id"), category.getString("name")));
			        		}
							spinnerAdapter.notifyDataSetChanged();
			    
							JSONObject homeImagesJSON = response.getJSONObject("homeCat");
							// From here feed is the home category id, so a later startDownload
							// pages that category unless the id is 1.
							feed = Integer.valueOf(homeImagesJSON.getString("id"));
							
							FeedCategory homeCat = new FeedCategory(homeImagesJSON);							
							// This total is the ceiling that onScroll compares the item count
							// against before it asks for more.
							imageAdapter.setMaxCount(homeImagesJSON.getInt("count"));
							for (ImageMin tempImage : homeCat.images)
							{
								imageAdapter.addItem(tempImage);
							}
							imageAdapter.notifyDataSetChanged();
									
							HomeFragment fragment = (HomeFragment)((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("HomeFragment");
							if( fragment != null )
							{
								fragment.hideProgressBar();
								fragment.setSpinnerAdapter();
							}
							
							// While retries run, this flag stays set and onScroll does not page.
							isFetchingData = false;
			        	}
			        	else if (Rest.hasAuthError(response))
			        	{
			        		// An auth error is retried at once by calling startDownload again,
			        		// which restarts the offset and repeats the offers check.
			        		startDownload(noProgress);
			        	}
			        	else
			        	{
			        		endHomeFeed();
			        	}
			        	
			        } 
			        catch (Exception e)
			        {
						e.printStackTrace(); 
						endHomeFeed();
					}
				}
			}, new Response.ErrorListener() 
			{
				@Override
				public void onErrorResponse(VolleyError error) 
				{
		            VolleyLog.e("Error: ", error.getMessage());
		            // A lost connection waits in a dialog that can only be closed with OK, and OK
		            // retries; any other error retries on its own after one second.
		            if (error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("No Internet Connection"))
		            {
		            	new AlertDialog.Builder(context)
		            	.setTitle(R.string.dlg_connection_problem_title)
		            	.setMessage(R.string.no_internet_retry)
		            	.setCancelable(false).setNegativeButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int id) {
			                     dialog.cancel();
			                     startDownload(noProgress);
			                }
			            }).show(); 
		            	
		            }
		            else
		            {
			            // Volley delivers responses on the main thread, so this Handler and the
			            // delayed retry run there too.
			            Handler mHandler = new Handler();
			            mHandler.postDelayed(new Runnable() {
			                public void run() 
			                {
			                	startDownload(noProgress);
			                } 
			            }, 1000);
		            }
				}
			});
		}
		else
		{
			getPagingFeed();
		}
		
		// Runs on both paths before any reply arrives: after a home request start becomes count,
		// so the next page asked for begins just past the first count items.
		start += count;
		
		//check time stamp and go get current offers
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    	// Offers are skipped without Google Play services or when location alerts are off (not 0).
    	if( resultCode == ConnectionResult.SUCCESS && AllaviaSession.getOfferSettings(context) == 0 ) 
    	{
    		//retrieve the time stamp and compare to now
    		Date lastUpdateDate = AllaviaSession.getOfferUpdateDate(context);
    		Date currentDate = new Date(System.currentTimeMillis());
    		long diffInMillisec = (currentDate.getTime() - lastUpdateDate.getTime());
    		
    		// Seconds divided by 60 give whole minutes: 7 hours is 25,200,000 ms, 25,200 s and 420
    		// minutes, which passes the 360-minute test below.
    		long diffInMinutes = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec) / 60;
    		
    		//greater than 6 hours make a call
    		if( Math.round(diffInMinutes) > 360 )
    		{
    			// The offers already shown are sent with the request and are cleared only once a
    			// reply with data arrives.
    			String readOffersString = AllaviaSession.getDisplayedOffers( context );
    			Endpoints.getNearbyOffers( readOffersString, new Response.Listener<JSONObject>() {
    				@Override
    				public void onResponse(JSONObject response) 
    				{
    					try {
							if(!Rest.hasServerError(response) && response.has("data"))
							{
								AllaviaSession.clearDisplayedOffers( context );
								
		    					//set the data
								AllaviaSession.setOffersData( context, response.toString() );
		
								//build the radar intent
								Intent intent = new Intent( context, ReceiveTransitionsIntentService.class );
								// Request code 0 with FLAG_UPDATE_CURRENT gives the same
								// PendingIntent on every run, with its extras updated rather than
								// a new one made.
								PendingIntent requestIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
								
								JSONArray fences = response.getJSONArray("data");
								// An empty list only clears the fences and adds none.
								if( fences.length() > 0 )
								{
									//remove previous fences and add new ones to radar
									Util.RadarHelper.clearFencesAndAddNew( context, requestIntent, fences );
								}
								else
								{
									Util.RadarHelper.clearFences(context, requestIntent);
								}
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
    				}
    			}, new Response.ErrorListener() {
    				@Override
    				public void onErrorResponse(VolleyError error)
    				{
    		            VolleyLog.e("Error: ", error.getMessage());
    				}
    			});
    		}
    	}
	}
	
	/**
	 * A home feed reply without the feed ends the download: the progress bar goes and the flag is
	 * cleared, so the grid is not left waiting and a pull to refresh asks again.
	 */
	private void endHomeFeed()
	{
		isFetchingData = false;
		HomeFragment fragment = (HomeFragment)((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("HomeFragment");
		if( fragment != null )
		{
			fragment.hideProgressBar();
		}
	}
	
	/**
	 * Requests the page at the current start; callers move start on afterwards, since the value is
	 * passed here before it changes.
	 */
	private void getPagingFeed()
	{
		isFetchingData = true;
		
		// Only the first page clears the progress bar that startDownload showed.
		final boolean clearProgressBar = start == 0;
		// A reply for an adapter that setFeed has since replaced is dropped.
		final ImageMinAdapter pageAdapter = imageAdapter;
		
		Endpoints.getFeed(feed, start, count, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				if (pageAdapter != imageAdapter)
					return;
				try 
		        {		        	
					// Cleared before parsing, so a malformed reply still lets scrolling ask again.
					isFetchingData = false;

					if (clearProgressBar)
					{
						HomeFragment fragment = (HomeFragment)((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("HomeFragment");
						if( fragment != null )
						{
							fragment.hideProgressBar();
						}
					}
					
		    		JSONArray jsonFeed = response.getJSONArray("categories");
		    		// Only the first category of the reply holds this feed's page.
		    		JSONObject homeImagesJSON = jsonFeed.getJSONObject( 0 );
	    					
					imageAdapter.setMaxCount(homeImagesJSON.getInt("count"));
					FeedCategory homeCat = new FeedCategory(homeImagesJSON);
					
					for (ImageMin tempImage : homeCat.images)
					{
						imageAdapter.addItem(tempImage);
					}
					imageAdapter.notifyDataSetChanged();					
				} 
		        catch (JSONException e)
		        {
					e.printStackTrace();
				}
		        
			}
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
	            VolleyLog.e("Error: ", error.getMessage());
	            // The offset steps back, so the next scroll asks for the failed page again.
	            if (pageAdapter == imageAdapter)
	            {
	            	isFetchingData = false;
	            	start -= count;
	            }
			}
		});
	}
	
	public void refresh()
	{
		if (imageAdapter != null)
		{
			imageAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Needs initGrid to have run, since the adapter is cleared here. Switches the feed and
	 * rebuilds the adapters through initGrid, which resets start to 0; it does not fetch, so
	 * startDownload must follow, and with feed not 1 and categories loaded that call pages the new
	 * feed.
	 */
	public void setFeed( int feed )
	{
		this.feed = feed;
		imageAdapter.clear();
		imageAdapter = null;
		
		this.setAdapter(null);
		
		initGrid();
	}
	
	public int getFeed()
	{
		return feed;
	}
	
	/**
	 * Before Honeycomb the count is the grid width over the first child's measured width, e.g. 720
	 * / 240 = 3; with no children or a zero width it is 1.
	 */
	@SuppressLint("NewApi")
	private int getNumColumnsCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return getNumColumns();
        } else {
            int columns = 0;
            int children = getChildCount();
            if (children > 0) {
                int width = getChildAt(0).getMeasuredWidth();
                if (width > 0) {
                    columns = getWidth() / width;
                }
            }
            return columns > 0 ? columns : 1;
        }
    }	

	/**
	 * Before Jelly Bean the width is the first child's measured width, and 0 when the grid has no
	 * children yet.
	 */
	@SuppressLint("NewApi")
	private int getColumnWidthCompat() {
    	int columnWidth = 0;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		columnWidth = getColumnWidth();
    	} else {
            int children = getChildCount();
            if (children > 0) {
            	columnWidth = getChildAt(0).getMeasuredWidth();
            }
        }
        return columnWidth;
    }	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// Pages when the last visible position is within ten rows of the end, no request is
		// running and fewer items are loaded than the feed holds; e.g. with 3 columns and 60
		// items, last position 31 gives 31 + 30 = 61 > 60.
		if ((getLastVisiblePosition() + (gridColumns*10)) > totalItemCount && !isFetchingData && totalItemCount < imageAdapter.getMaxCount())
		{
			getPagingFeed();
			// Moved on only after the request has taken the old start.
			start += count;
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	}
	
	/**
	 * Shows the same fixed label in the closed spinner whatever item is selected; the drop-down
	 * rows use spinner_item through ArrayAdapter's default drop-down view.
	 */
	public class SpinnerAdapter extends ArrayAdapter<CategoryItems>{
	
	    public SpinnerAdapter(Context context, int textViewResourceId,
	        ArrayList<CategoryItems> objects) {
	        super(context, textViewResourceId, objects);
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	 
	    	// A recycled view is reused; otherwise one is inflated with the grid's context, which
	    	// must be an Activity.
	    	TextView spinnerText = (TextView) convertView;
	    	if (spinnerText == null)
	    	{
	            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	            spinnerText = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
	    	}
	    	
	        spinnerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	        spinnerText.setTypeface(null, Typeface.BOLD);
	        spinnerText.setSingleLine(true);
	        spinnerText.setGravity(Gravity.CENTER);
	        spinnerText.setText(context.getString(R.string.menu_shop).toUpperCase(Locale.getDefault()));
	        return spinnerText;
	    
	    }
	}	
}
