package com.allavia.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with one header above the cells. The header takes the first row: it sits in the first
 * cell but is measured to the grid's full width, and the other cells of that row are empty views
 * of the header's height. addHeaderView must be called before setAdapter.
 */
public class HeaderGridView extends GridView {

	private FullWidthFrame mHeaderFrame = null;
	/** Empty cells that complete the header row, reused by their position. */
	private ArrayList<EmptyCell> mEmptyCells = new ArrayList<EmptyCell>();

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		mHeaderFrame = new FullWidthFrame(getContext());
		mHeaderFrame.addView(v, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mHeaderFrame != null && adapter != null) {
			super.setAdapter(new HeaderAdapter(adapter));
		} else {
			super.setAdapter(adapter);
		}
	}

	/** Cells in the header row: the header itself plus the empty cells. */
	@SuppressLint("NewApi")
	private int getHeaderCellCount() {
		// Before the first measure the column count is not resolved yet.
		return Math.max(1, getNumColumns());
	}

	private class FullWidthFrame extends FrameLayout {

		public FullWidthFrame(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		/**
		 * GridView selects position 0, the header, whatever isEnabled says; outside touch mode it
		 * would mark every view of the header selected, and buttons that show their own state
		 * by setSelected (the like buttons) would read as set.
		 */
		@Override
		public void dispatchSetSelected(boolean selected) {
		}
	}

	/**
	 * Header row views have the header-or-footer view type, so the grid never recycles them and
	 * measures them on every layout, the header first; an empty cell then takes its height.
	 */
	private class EmptyCell extends View {

		public EmptyCell(Context context) {
			super(context);
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderFrame.getMeasuredHeight());
		}
	}

	/**
	 * Puts the header row before the wrapped adapter's items, which move by one row.
	 */
	private class HeaderAdapter extends BaseAdapter {

		private ListAdapter mAdapter;

		public HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			return getHeaderCellCount() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			int cells = getHeaderCellCount();
			return position < cells ? null : mAdapter.getItem(position - cells);
		}

		@Override
		public long getItemId(int position) {
			int cells = getHeaderCellCount();
			return position < cells ? -1 : mAdapter.getItemId(position - cells);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int cells = getHeaderCellCount();
			return position >= cells && mAdapter.isEnabled(position - cells);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			int cells = getHeaderCellCount();
			// Header row views are never recycled into item rows.
			return position < cells ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
					: mAdapter.getItemViewType(position - cells);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cells = getHeaderCellCount();
			if (position == 0) {
				return mHeaderFrame;
			}
			if (position < cells) {
				while (mEmptyCells.size() < position) {
					mEmptyCells.add(new EmptyCell(getContext()));
				}
				return mEmptyCells.get(position - 1);
			}
			return mAdapter.getView(position - cells, convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
