/*
 * Volley NetworkImageView that loads its image from a URL and is measured like SquareImageView.
 * After the normal measure pass, a sizing mode from the SquareNetworkImageView styled attributes
 * replaces the size with a square or with a ratio-derived width and height.
 */
package com.allavia.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.allavia.R;

public class SquareNetworkImageView extends NetworkImageView {

	/**
	 * Styleable indices 1 and 2, with the mode at index 0; a ratio of 0 counts as unset.
	 */
	private float heightRatio;
	private float widthRatio;
	private int sizingMode = 0;

	public SquareNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {			
			TypedArray a=getContext().obtainStyledAttributes(attrs,R.styleable.SquareNetworkImageView, 0, 0);
			heightRatio = a.getFloat(1, 0.0f);
			widthRatio = a.getFloat(2, 0.0f);
			sizingMode = a.getInt(0, 0);
			a.recycle();
		}
	}

	public SquareNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Modes 0 and 1 square on the measured width or height. Modes 2 and 3 decide which
		// measured side to use by comparing the spec sizes, mode 2 taking the side whose spec is
		// smaller.
		switch(sizingMode) {
		case 0: // square from measured width
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
			break;
		case 1: // square from measured height
			setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
			break;
		case 2:
			if(widthSize < heightSize) {
				setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
			}else {
				setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
			}
			break;
		case 3:
			if(widthSize < heightSize) {
				setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());	
			}else {
				setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
			}
			break;
		case 4: // custom aspect ratio
			// Only one ratio is applied, heightRatio first; for example, a spec height of 400 with
			// widthRatio 2 and no heightRatio gives a width of 200. The result comes from the spec
			// sizes, not from super's measurement.
			if(heightRatio > 0.0f) {
				heightSize = (int) ((float)widthSize / heightRatio);
			}else if(widthRatio > 0.0f) {
				widthSize = (int) ((float)heightSize / widthRatio);
			}
			setMeasuredDimension(widthSize, heightSize);	
			break;
		// Unknown modes fall back to a square on the measured width.
		default:
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
			break;
		}	
	}
}
