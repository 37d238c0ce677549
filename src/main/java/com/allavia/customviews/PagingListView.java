/*
 * List that asks its PagingAdapter for more data as the user scrolls within ten rows of the end.
 * The adapter owns the loading flag and the item total that gate each request, and setListAdapter
 * clears that flag so a fresh adapter can load at once.
 */
package com.allavia.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.allavia.adapter.PagingAdapter;

public class PagingListView extends ListView implements AbsListView.OnScrollListener
{
	/**
	 * Fixed at 10 rows, with no setter.
	 */
	private int pageOffset = 10;
	private PagingAdapter<?> listAdapter = null;

	public PagingListView(Context c) 
	{
		super (c);
		initList();
	}

	public PagingListView(Context c, AttributeSet attrs) 
	{
		super (c, attrs);
		initList();
	}

	public PagingListView(Context c, AttributeSet attrs, int defStyle) 
	{
		super (c, attrs, defStyle);
		initList();
	}

	public void initList()
	{
		this.setOnScrollListener(this);
	}
	
	public void setListAdapter(PagingAdapter<?> adapter)
	{
		listAdapter = adapter;
		this.setAdapter(adapter);
		listAdapter.setIsLoading(false);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		if( listAdapter != null )
		{
			// With 50 items, last position 41 gives 51 > 50, so needNewData runs unless a load is
			// under way or all items are loaded.
			if ((getLastVisiblePosition() + pageOffset) > totalItemCount && !listAdapter.getIsLoading() && totalItemCount < listAdapter.getMaxCount())
			{
				listAdapter.needNewData();
			}
		}
		
	}

}
