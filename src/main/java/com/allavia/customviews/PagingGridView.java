/*
 * Grid that asks its PagingAdapter for more data as the user scrolls near the end. setGridAdapter
 * attaches the adapter, clears its loading flag and records the column count; onScroll then calls
 * needNewData while the adapter is not loading and holds fewer items than its maximum. The adapter
 * owns the loading flag and the total, so it must set loading while fetching, or every scroll
 * event near the end asks again.
 */
package com.allavia.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

import com.allavia.adapter.PagingAdapter;

public class PagingGridView extends GridView implements AbsListView.OnScrollListener
{
	public interface PagingCallBack
	{
		public void needNewData();
	}
	
	/**
	 * Rows ahead of the end at which the next page is asked for; changed with setPagingOffset.
	 */
	private int pageOffset = 10;
	private PagingAdapter<?> gridAdapter = null;
	private int gridColumns = 1;
	
	public PagingGridView(Context c) 
	{
		super (c);
		initGrid();
	}

	public PagingGridView(Context c, AttributeSet attrs) 
	{
		super (c, attrs);
		initGrid();
	}

	public PagingGridView(Context c, AttributeSet attrs, int defStyle) 
	{
		super (c, attrs, defStyle);
		initGrid();
	}

	public void initGrid()
	{
		this.setOnScrollListener(this);
	}
	
	/**
	 * Detaches the adapter, after which onScroll does nothing until setGridAdapter is called
	 * again.
	 */
	public void clearGrid()
	{
		gridAdapter = null;
		this.setAdapter(null);
	}
	
	public void setPagingOffset( int pagingOffset )
	{
		pageOffset = pagingOffset;
	}
	
	public void setGridAdapter(PagingAdapter<?> adapter)
	{
		// The column count is taken once here. Before layout it is 1.
		gridColumns = getNumColumnsCompat();
		gridAdapter = adapter;
		this.setAdapter(adapter);
		gridAdapter.setIsLoading(false);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if( gridAdapter != null )
		{
			// With offset 10, 2 columns and 40 items, last position 21 gives 21 + 20 = 41 > 40, so
			// data is requested.
			if ((getLastVisiblePosition() + (pageOffset*gridColumns)) > totalItemCount && !gridAdapter.getIsLoading() && totalItemCount < gridAdapter.getMaxCount())
			{
				gridAdapter.needNewData();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	}
	
	@SuppressLint("NewApi")
	private int getNumColumnsCompat()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // AUTO_FIT (-1) until the grid is first measured.
            return Math.max(getNumColumns(), 1);
        }
        else 
        {
            // Before Honeycomb the count is the grid width over the first child's width, e.g. 720
            // / 360 = 2, and 1 with no children.
            int columns = 0;
            int children = getChildCount();
            if (children > 0) 
            {
                int width = getChildAt(0).getMeasuredWidth();
                if (width > 0) 
                {
                    columns = getWidth() / width;
                }
            }
            return columns > 0 ? columns : 1;
        }
    }	

	/**
	 * Before Jelly Bean the width is the first child's measured width, and 0 before any child
	 * exists.
	 */
	@SuppressLint("NewApi")
	public int getColumnWidthCompat()
	{
    	int columnWidth = 0;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    	{
    		columnWidth = getColumnWidth();
    	} 
    	else
    	{
            int children = getChildCount();
            if (children > 0) 
            {
            	columnWidth = getChildAt(0).getMeasuredWidth();
            }
        }
        return columnWidth;
    }		
}
