package com.allavia.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.customviews.TouchImageView;

import java.io.InputStream;

/**
 * Shows an image in a square frame and returns the crop offsets and size in source-image pixels,
 * corrected for downsampling and rotation.
 */
public class SnapCropActivity extends AllaviaSherlockFragmentActivity {
	public static final String EXTRA_IS_PROFILE_IMAGE = "isProfileImage";
	@SuppressWarnings("unused")
	private static final String TAG = SnapCropActivity.class.getName();
	
	// Member variables
	private boolean isFromGallery = false;
	private Bitmap bitmap = null;
	private int imageWidth = 0;
	private int downSampledImageWidth = 0;
	private int imageHeight = 0;
	private int imageFrameSize = 0;
	private boolean isProfileImage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snap_crop);
		Bundle extras = getIntent().getExtras();
		// Either imageUri or imagePath is required; imageUri wins when both are present.
		if (extras == null || (extras.getString("imageUri") == null && extras.getString("imagePath") == null)) {
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}
		final String uriPath = extras.getString("imageUri");
		final String picturePath = extras.getString("imagePath");
		// rotation is 0 when absent. Only 90, 180 and 270 get their offsets remapped below.
		final int pictureRotation = extras.getInt("rotation");
		if (extras.containsKey(EXTRA_IS_PROFILE_IMAGE)) {
			isProfileImage = extras.getBoolean(EXTRA_IS_PROFILE_IMAGE);
		}
		final TouchImageView imageView = (TouchImageView) findViewById(R.id.img_crop);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			// Loading waits for layout because imageFrameSize is the measured height, which is 0
			// before layout.
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	            @SuppressLint("NewApi")
	            @SuppressWarnings("deprecation")
				// We use the new method when supported
	            @Override
	            public void onGlobalLayout() {
	                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                } else {
	                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                }
	                Uri mImageUri = null;
	    			// The image is loaded once the view is measured, so the frame size is known
	    			if (uriPath != null) {
	    				//Image is given as a Uri
	    				mImageUri = Uri.parse(uriPath);
	    			}
	    			//Without a Uri the file path is used to load the image
	    			setBitmap(mImageUri, picturePath, pictureRotation);
	            }
	        });
		}
		
		Button uploadButton = (Button) findViewById(R.id.upload_button);
		if (uploadButton != null) {
			if (isProfileImage) {
				uploadButton.setText(R.string.generic_ok);
			}
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		    		// imageWidth and imageHeight are the original image size, while the displayed
		    		// bitmap is downsampled, hence the zoom is corrected by the width ratio
		    		int downScale = Math.round((float) imageWidth/downSampledImageWidth);
		    		float zoomLevel = imageView.getZoomLevel()/downScale;
		    		int topOffset = Math.abs(Math.round(imageView.getTopOffset()/zoomLevel));
		    		int leftOffset = Math.abs(Math.round(imageView.getLeftOffset()/zoomLevel));
		    		// The crop is square and never larger than the shorter source side.
		    		int cropSize = Math.min(Math.min(imageHeight, imageWidth), Math.round(imageFrameSize/zoomLevel));
		    		//The offset values must be rotated consistent with the actual image inorder to get to correct source image
		    		if (pictureRotation == 90) {
		    			topOffset = imageHeight  - cropSize - leftOffset;
		    			leftOffset = Math.abs(Math.round(imageView.getTopOffset()/zoomLevel));
		    		} else if (pictureRotation == 180) {
		    			leftOffset = imageWidth  - leftOffset - cropSize;
		    			topOffset = imageHeight  - topOffset - cropSize;
		    		} else if (pictureRotation == 270) {
		    			leftOffset = imageWidth  - topOffset - cropSize;
		    			topOffset = Math.abs(Math.round(imageView.getLeftOffset()/zoomLevel));
		    		}
		    		Intent i = new Intent();
		    		i.putExtra("offsetTop", topOffset);
		    		i.putExtra("offsetLeft", leftOffset);
		    		i.putExtra("cropRectSize", cropSize);
		    		// isFromGallery is true only when the image was loaded from a file path.
		    		i.putExtra("isFromGallery", isFromGallery);
		    		setResult(RESULT_OK, i);
		    		finish();
				}
			});
		}
	}

    private void setBitmap(Uri mImageUri, String picturePath, int pictureRotation) {
		TouchImageView imageView = (TouchImageView) findViewById(R.id.img_crop);
		// The measured height serves as both the requested width and height for downsampling.
		imageFrameSize = imageView.getMeasuredHeight();
		try {
			if (mImageUri != null) {
				ContentResolver cr = getContentResolver();
				InputStream input = cr.openInputStream(mImageUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the bounds. It consumes the stream, so the stream is
				// reopened for the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(input, null, options);
				// Got width and height of image
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
				// Setting sample size to downsample the larger images during
				// reading
				options.inSampleSize = calculateInSampleSize(options, imageFrameSize, imageFrameSize);
				input.close();

				// Now read the Input Stream from URI again to read the bitmap
				// with sample size set
				input = cr.openInputStream(mImageUri);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(input, null, options);
				input.close();
			} else {
				isFromGallery = true;

				// Do the same steps as above but use the path instead of URI
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picturePath, options);

				// Got width and height of image
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
				// Setting sample size to downsample the larger images during
				// reading
				options.inSampleSize = calculateInSampleSize(options, imageFrameSize, imageFrameSize);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(picturePath, options);
			}
			// Get the width after downsampling, before a rotation swaps it with the height
			downSampledImageWidth = bitmap.getWidth();
			// Code to handle rotation
			if (pictureRotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(pictureRotation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			
			// Set the image in image View
			imageView.setImageBitmap(bitmap);
			
		} catch (Exception e) {
			Toast.makeText(this, "Failed to start cropper", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}
		
		// Limit the maximum zoom level based on the minimum crop size for
		// profile and review images
		int imageMinSize = 1000;
		float zoomLevel;
		if (isProfileImage) {
			imageMinSize = 400;
		}
		if (imageWidth < imageHeight) {
			zoomLevel = (float) imageWidth / imageMinSize;
		} else {
			zoomLevel = (float) imageHeight / imageMinSize;
		}
		// The maximum zoom level is never below 1
		zoomLevel = Math.max(1, zoomLevel);
		imageView.setMaxZoom(zoomLevel);
	}

	/**
	 * Given an image, and the requested crop size, get the ideal downsampling
	 * size
	 * 
	 * @param options
	 *            BitmapFactory.Option type to set down sampling configuration
	 * @param reqWidth
	 *            Requested min width for the down sampled object
	 * @param reqHeight
	 *            Requested min height for the down sampled object
	 * @return the sample size to use for decoding
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Example: 3000x2000 for a 1000 frame gives ratios 3 and 2; the smaller, 2, decodes to
		// 1500x1000. BitmapFactory rounds the sample size down to a power of two.
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the pixel memory; bitmap stays null if loading never ran or failed before
		// decoding.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
