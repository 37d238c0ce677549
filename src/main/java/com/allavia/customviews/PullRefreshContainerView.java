/*
 * Vertical container that stacks a header above a grid and lets the user pull the grid down from
 * its top to ask for a refresh. dispatchTouchEvent takes over downward moves once the grid is at
 * its top and grows the header with the distance from the press, and the header height moves the
 * state from idle to pull to release. Lifting the finger in release starts loading, which holds
 * the header at full height and passes touches straight to the grid until completeRefresh
 * collapses it. setGrid must be called before any move events arrive.
 */
package com.allavia.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

public class PullRefreshContainerView extends LinearLayout
{
	public static final int STATE_IDLE = 0;
	public static final int STATE_PULL = 1;
	public static final int STATE_RELEASE = 2;
	public static final int STATE_LOADING = 3;
	/**
	 * Full header height: 120, scaled to pixels in init, e.g. 240 at a density of 2.
	 */
	private int REFRESH_VIEW_HEIGHT = 120;

	private LinearLayout mHeaderContainer;

	private GridView mGrid;
	private View mHeaderView;

	private int mState;

	private int mLastMotionY;

	/**
	 * Y of the previous touch event, used to measure movement between events.
	 */
	private float mInterceptY;

	/**
	 * False while the container is sizing the header, so the lift that ends the pull is kept from
	 * the grid.
	 */
	private boolean mScrollingList = true;

	/**
	 * Starts at 60, but init sets it to 1, the collapsed height.
	 */
	private int mCurRefreshViewHeight = 60;

	private OnChangeStateListener mOnChangeStateListener;

	public PullRefreshContainerView(Context context)
	{
		super(context);
		init(context);
	}

	public PullRefreshContainerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PullRefreshContainerView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		mState = STATE_IDLE;
		float densityFactor = context.getResources().getDisplayMetrics().density;
		REFRESH_VIEW_HEIGHT = (int) (REFRESH_VIEW_HEIGHT * densityFactor);
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		setOrientation(LinearLayout.VERTICAL);
		mHeaderContainer = new LinearLayout(context);
		addView(mHeaderContainer);
		setRefreshViewHeight(1);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean ret = true;
		float oldLastY = mInterceptY;
		mInterceptY = ev.getY();
		// While loading, every touch goes to the children untouched.
		if (mState == STATE_LOADING)
		{
			ret = super.dispatchTouchEvent(ev);
		} else
		{
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				mLastMotionY = (int) ev.getY();
				mScrollingList = true;
				ret = super.dispatchTouchEvent(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mState == STATE_RELEASE)
				{
					refresh();
				} else
				{
					changeState(STATE_IDLE);
				}
				if (mScrollingList)
				{
					ret = super.dispatchTouchEvent(ev);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The pull applies only when the grid shows its first item with its top flush, or
				// when the grid is empty.
				if (mGrid.getFirstVisiblePosition() == 0
						&& (mGrid.getChildCount() == 0 || mGrid.getChildAt(0)
								.getTop() == 0))
				{
					// A downward step of more than 5 pixels starts a pull; once pulling, every
					// move keeps sizing the header.
					if (mInterceptY - oldLastY > 5
							|| mState == STATE_PULL
							|| mState == STATE_RELEASE)
					{
						mScrollingList = false;
						applyHeaderHeight(ev);
					} else
					{
						mScrollingList = true;
						ret = super.dispatchTouchEvent(ev);
					}
				} else if (mScrollingList)
				{
					ret = super.dispatchTouchEvent(ev);
				} else
				{
					ret = super.dispatchTouchEvent(ev);
				}
				break;
			default:
				ret = super.dispatchTouchEvent(ev);
				break;
			}
		}
		return ret;
	}

	private void applyHeaderHeight(MotionEvent ev)
	{
		final int historySize = ev.getHistorySize();
		if (historySize > 0)
		{
			for (int h = 0; h < historySize; h++)
			{
				final int historicalY = (int) ev.getHistoricalY(h);
				// Offsets are measured from the press point, not from the previous sample, so the
				// header follows the finger's total travel.
				final int offset = historicalY - mLastMotionY;
				updateRefreshView(offset);
			}
			// The batched samples precede the event's own position, which comes last.
			updateRefreshView((int) ev.getY() - mLastMotionY);
		} else
		{
			final int currentY = (int) ev.getY();
			final int offset = currentY - mLastMotionY;
			updateRefreshView(offset);
		}
	}

	private void updateRefreshView(int offset)
	{
		// A negative offset leaves the header as it is.
		if (offset > 0)
		{
			// The state follows the height before this update, so it lags one sample; below a
			// quarter of full height the header grows with no state change.
			if (REFRESH_VIEW_HEIGHT / 4 <= mCurRefreshViewHeight
					&& mCurRefreshViewHeight < REFRESH_VIEW_HEIGHT)
			{
				setRefreshViewHeight(offset);
				changeState(STATE_PULL);
			} else if (mCurRefreshViewHeight >= REFRESH_VIEW_HEIGHT)
			{
				if (offset > REFRESH_VIEW_HEIGHT)
				{
					// Travel past full height is damped: with full 240 and offset 480, the height
					// is 240 + 240 * 240 / 480 = 360, and it always stays below twice the full
					// height.
					offset = REFRESH_VIEW_HEIGHT
							+ (int) ((offset - REFRESH_VIEW_HEIGHT)
									* REFRESH_VIEW_HEIGHT * 1.0f / offset);
				}
				setRefreshViewHeight(offset);
				changeState(STATE_RELEASE);
			} else
			{
				setRefreshViewHeight(offset);
			}
		}
	}

	private void setRefreshViewHeight(int height)
	{
		if (mCurRefreshViewHeight != height)
		{
			// A collapsed header is 1 by 1 pixel rather than zero; an unchanged height skips
			// setting new layout params.
			if (height == 1)
			{
				mHeaderContainer.setLayoutParams(new LinearLayout.LayoutParams(
						1, 1));
			} else
			{
				mHeaderContainer.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height));
			}
			mCurRefreshViewHeight = height;
		}
	}

	private void changeState(int state)
	{
		switch (state)
		{
		case STATE_IDLE:
			setRefreshViewHeight(1);
			break;
		case STATE_LOADING:
			setRefreshViewHeight(REFRESH_VIEW_HEIGHT);
			break;
		default:
			break;
		}
		// The listener is told even when the state has not changed, as happens on each move during
		// a pull.
		mState = state;
		notifyStateChanged();
	}

	public void setGrid(GridView grid)
	{
		// The previous grid is removed, and the new one is taken from any other parent, since a
		// view can have only one parent.
		if (mGrid != null)
		{
			removeView(mGrid);
		}
		
		mGrid = grid;
		
		if (mGrid.getParent() != null) {
		    ViewGroup parent = (ViewGroup) mGrid.getParent();
		    parent.removeView(mGrid);
		}
		
		mGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		addView(mGrid);
	}

	public GridView getGrid()
	{
		return mGrid;
	}

	public void setRefreshHeader(View header)
	{
		if (mHeaderView != null)
		{
			mHeaderContainer.removeView(mHeaderView);
		}
		if (header == null)
		{
			// The old header has already been removed by the time a null header throws.
			throw new RuntimeException(
					"Please supply a non-null header container.");
		}
		mHeaderContainer.addView(header, 0);
		mHeaderView = header;
	}

	public void refresh()
	{
		changeState(STATE_LOADING);
	}

	public void completeRefresh()
	{
		changeState(STATE_IDLE);
	}

	private void notifyStateChanged()
	{
		if (mOnChangeStateListener != null)
		{
			mOnChangeStateListener.onChangeState(this, mState);
		}
	}

	public void setOnChangeStateListener(OnChangeStateListener listener)
	{
		mOnChangeStateListener = listener;
	}

	public interface OnChangeStateListener
	{
		public void onChangeState(
				PullRefreshContainerView pullRefreshContainerView, int state);
	}
}
