package com.allavia.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Square ImageView whose bitmap can be zoomed by pinching and moved by dragging. At zoom 1 the
 * bitmap just covers the square, and it is never moved so far that the square shows an edge.
 * The zoom level and offsets are read in screen pixels, which the cropper turns into a crop rect.
 */
public class TouchImageView extends ImageView {

	private Matrix matrix = new Matrix();
	private float[] values = new float[9];
	private ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;
	private int activePointers = 0;
	/** Scale at which the bitmap covers the square. */
	private float minScale = 1f;
	/** Multiplier over minScale. */
	private float maxZoom = 3f;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getZoomLevel();
				float target = Math.max(minScale, Math.min(minScale * maxZoom, scale * detector.getScaleFactor()));
				float factor = target / scale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view takes the largest square that fits, whatever the bitmap's size.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	/** Sets the largest zoom, as a multiple of the zoom at which the bitmap covers the square. */
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	/** Screen pixels per bitmap pixel. */
	public float getZoomLevel() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Vertical position of the bitmap's top edge in the view, 0 or less. */
	public float getTopOffset() {
		matrix.getValues(values);
		return values[Matrix.MTRANS_Y];
	}

	/** Horizontal position of the bitmap's left edge in the view, 0 or less. */
	public float getLeftOffset() {
		matrix.getValues(values);
		return values[Matrix.MTRANS_X];
	}

	// Scales the bitmap to cover the square and centres it
	private void fitImage() {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int bitmapWidth = getDrawable().getIntrinsicWidth();
		int bitmapHeight = getDrawable().getIntrinsicHeight();
		if (bitmapWidth <= 0 || bitmapHeight <= 0) {
			return;
		}
		minScale = Math.max((float) getWidth() / bitmapWidth, (float) getHeight() / bitmapHeight);
		matrix.reset();
		matrix.postScale(minScale, minScale);
		matrix.postTranslate((getWidth() - bitmapWidth * minScale) / 2, (getHeight() - bitmapHeight * minScale) / 2);
		setImageMatrix(matrix);
	}

	// Moves the bitmap back so that it covers the whole view
	private void keepInside() {
		if (getDrawable() == null) {
			return;
		}
		float scale = getZoomLevel();
		float width = getDrawable().getIntrinsicWidth() * scale;
		float height = getDrawable().getIntrinsicHeight() * scale;
		float x = Math.max(getWidth() - width, Math.min(0, getLeftOffset()));
		float y = Math.max(getHeight() - height, Math.min(0, getTopOffset()));
		matrix.postTranslate(x - getLeftOffset(), y - getTopOffset());
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			activePointers = event.getPointerCount();
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on from a finger that stays down, which becomes index 0 next.
			activePointers = event.getPointerCount() - 1;
			int index = (event.getActionIndex() == 0) ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (activePointers == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				keepInside();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		return true;
	}
}
