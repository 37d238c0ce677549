/*
 * ImageView that lets the normal measure pass run and then replaces the measured size according to
 * a sizing mode read from the SquareImageView styled attributes. The modes give a square from the
 * measured width or height, a square picked by comparing the incoming spec sizes, or a size
 * derived from a ratio.
 */
package com.allavia.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.allavia.R;

/**
 * Square ImageView
 */
public class SquareImageView extends ImageView {
	
	/**
	 * Read from styleable indices 1 and 2, with the mode at index 0; both ratios default to 0,
	 * which leaves mode 4 using the raw spec sizes.
	 */
	private float heightRatio;
	private float widthRatio;
	private int sizingMode = 0;

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {			
			TypedArray a=getContext().obtainStyledAttributes(attrs,R.styleable.SquareImageView, 0, 0);
			heightRatio = a.getFloat(1, 0.0f);
			widthRatio = a.getFloat(2, 0.0f);
			sizingMode = a.getInt(0, 0);
			a.recycle();
		}
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Modes 2 and 3 compare spec sizes, not measured ones. Mode 2 squares on the measured side
		// whose spec is smaller, and mode 3 squares on the other side.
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
			// heightRatio takes priority over widthRatio; for example, a spec width of 300 with
			// heightRatio 1.5 gives a height of 200. This mode uses the spec sizes directly and
			// ignores super's measurement.
			if(heightRatio > 0.0f) {
				heightSize = (int) ((float)widthSize / heightRatio);
			}else if(widthRatio > 0.0f) {
				widthSize = (int) ((float)heightSize / widthRatio);
			}
			setMeasuredDimension(widthSize, heightSize);	
			
			break;
		// Any unknown mode value falls back to the mode 0 square.
		default:
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
			break;
		}	
	}
}
