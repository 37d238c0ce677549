package com.allavia.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose height equals its width.
 */
public class SquareViewPager extends ViewPager {

	public SquareViewPager(Context context) {
		super(context);
	}

	public SquareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec serves for both sides, so the pages are measured square too.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
