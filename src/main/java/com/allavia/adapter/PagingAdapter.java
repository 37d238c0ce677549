package com.allavia.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base adapter for lists that load page by page. PagingGridView and PagingListView call
 * needNewData when the user nears the end, while the adapter is not loading and holds fewer
 * items than maxCount (the server total, 0 until set).
 */
public abstract class PagingAdapter<E> extends BaseAdapter {

	public ArrayList<E> items = new ArrayList<E>();
	private boolean isLoading = false;
	private int maxCount = 0;

	public PagingAdapter() {
		
	}

	/**
	 * Requests the next page. Subclasses set the loading flag here, and the caller clears it when
	 * the page has arrived.
	 */
	public abstract void needNewData();

	public boolean getIsLoading() {
		return isLoading;
	}

	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void addItem(E item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
