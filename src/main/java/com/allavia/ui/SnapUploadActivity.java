package com.allavia.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bugsense.trace.BugSenseHandler;
import com.allavia.R;
import com.allavia.Allavia;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * An activity to upload a snap to the server
 */
public class SnapUploadActivity extends AllaviaSherlockFragmentActivity {

    // tag used for log / debugging
    private static final String TAG = SnapUploadActivity.class.getName();

    // image mode for pictures taken with the camera
    private static final String IMAGE_MODE_CAMERA = "camera";

    // image mode for pictures picked from the gallery
    private static final String IMAGE_MODE_GALLERY = "gallery";

    // the image size to upload
    private static final int mImageSize = 1000;

    // bitmap region cropping is used from android 2.3.3 on
    private boolean useBitmapRegion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

    // show a progress while uploading the image
    ProgressDialog mProgressDialog;

    // the image location to upload
    private Location mLocation;

    // view model
    Model mModel = new Model();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the activity's layout
        setContentView(R.layout.activity_snap_upload);

        // get the intent extras from previous activity
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // check whether this activity is for camera or gallery
        // determined with request code
        int requestCode = extras.getInt("requestCode");

        // A missing "requestCode" extra reads as 0, which takes the gallery path.
        if (requestCode == 23054) {
            try {
                // get temporary file for image capture
                File file = Util.FileHelper.getTempFile(this);

                // set the image uri
                mModel.mImageUri = Uri.fromFile(file);

                // for Android version 2.3.3 or higher
                // use bitmap region approach to crop the image
                // before uploading
                if (useBitmapRegion) {
                    // A camera capture has no gallery uri, so null is passed.
                    getImageData(IMAGE_MODE_CAMERA, null);
                }
                else {
                    // else use the basic native support to crop the image
                    // before uploading
                    handleLocalUri(mModel.mImageUri);
                }
            } catch (Exception e) {
                // swallow the exception, log and show message
                Log.e(TAG, e.toString());
                // On failure the activity stays open and shows only the toast.
                Toast.makeText(this, getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
            }

        } else {

            // primary usage of this activity is to get the uri of the image
            // from the gallery and crop it before uploading
            if (useBitmapRegion) {
                // on android 2.3.3 or higher
                // use bitmap region to crop the image
                // before uploading

                // get the image uri
                Uri selectedImage = Uri.parse(extras.getString("imageUri"));

                // create a projection for column
                String[] filePathColumn = {
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME
                };

                // query the image path and display name
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                // convert URI from com.android.gallery3d to com.google.android.gallery3d format
                if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
                    // The cursor above was already queried with the original uri. Only the prefix
                    // check below and mImageUri see the rewritten one.
                    selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                }

                if (null != cursor && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                    // images of the google gallery provider
                    // are read through their uri
                    if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
                        // Camera mode makes getImageData and startCropper work from mImageUri, so
                        // the path is cleared and the uri takes its place.
                        mModel.mPhotoPath = null;
                        mModel.mImageUri = selectedImage;
                        getImageData(IMAGE_MODE_CAMERA, null);
                    } else {
                        // file path of the selected image
                        mModel.mPhotoPath = cursor.getString(columnIndex);

                        // get image data
                        getImageData(IMAGE_MODE_GALLERY, selectedImage);
                    }
                    // The cursor is closed only after getImageData returns, by which time the
                    // cropper has already been started.
                    cursor.close();

                    // without a cursor, or with an empty one, use the uri directly
                } else if (null != selectedImage && selectedImage.toString().length() > 0) {
                    if (null != cursor)
                        cursor.close();
                    mModel.mPhotoPath = null;
                    mModel.mImageUri = selectedImage;
                    getImageData(IMAGE_MODE_CAMERA, selectedImage);
                }
            } else {

                // get the uri of the image retrieved from gallery
                Uri uri = getIntent().getData();

                // decode and upload the image
                processGalleryUri(uri);
            }
        }
    }

    /**
     * Only the cropper result (23053) is handled here; other codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // handle crop activity result here,
        // this activity takes resize request image uri and path
        if (requestCode == 23053) {

            // a return from canceled activity
            if (resultCode != RESULT_OK) {
                // A cancelled crop closes the activity without uploading.
                finish();

            } else {

                // get crop top from the data
                int cropTop = data.getIntExtra("offsetTop", 0);

                // get crop left from the data
                int cropLeft = data.getIntExtra("offsetLeft", 0);

                // get crop size from the data
                int cropSize = data.getIntExtra("cropRectSize", 0);

                // form a rect for the crop data
                Rect rect = new Rect(cropLeft, cropTop, cropLeft + cropSize, cropTop + cropSize);

                // check where the image comes from
                boolean isFromGallery = data.getBooleanExtra("isFromGallery", false);
                // The crop is always a square; offsetLeft 100, offsetTop 50 and cropRectSize 600
                // give the rect (100, 50, 700, 650). Missing extras default to 0, which gives an
                // empty rect.
                Bitmap newBitmap = null;

                ContentResolver resolver = getContentResolver();

                // images from the gallery are cropped from their path,
                // others from their uri
                if (isFromGallery) {
                    // Gallery images are cropped from mPhotoPath, others from mImageUri through
                    // the resolver, matching what startCropper passed on.
                    newBitmap = Util.ImageHelper.cropImage(mModel.mPhotoPath, rect);
                } else {

                    // crop the image
                    newBitmap = Util.ImageHelper.cropImage(mModel.mImageUri, rect, resolver);
                }


                // check that the image is not null
                if (null != newBitmap) {

                    // save the image to the media store
                    MediaStore.Images.Media.insertImage(resolver, newBitmap, "Allavia",
                            "Allavia Capture");

                    // check that the image is satisfying the maximum height and maximum width
                    if (newBitmap.getWidth() > mImageSize || newBitmap.getHeight() > mImageSize)

                        // create a scaled bitmap that fulfills the maximum constraint
                        newBitmap = Bitmap.createScaledBitmap(newBitmap, mImageSize, mImageSize, false);

                    // check for image rotation
                    if (mModel.mRotation != 0) {

                        // rotate the image based on the target rotation
                        Matrix matrix = new Matrix();
                        // Rotation runs after the downscale, so it works on at most a 1000x1000
                        // bitmap. The copy saved to the media store above keeps the full crop size
                        // and no rotation. The scale target is always 1000x1000, so for example a
                        // 1500 px square becomes 1000x1000.
                        matrix.postRotate(mModel.mRotation);
                        // For a 90 or 270 degree rotation, width and height swap.
                        newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(),
                                newBitmap.getHeight(), matrix, true);
                    }

                    // upload the image
                    uploadImage(newBitmap);

                } else {
                    // With no bitmap the activity stays open and nothing is uploaded.
                    Toast.makeText(this, getString(R.string.generic_problem), Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hide progress dialog attached to this activity
     */
    private void hideProgress() {
        // Exceptions are dropped so that a null or already gone dialog cannot break the response
        // callbacks.
        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * If the app is used in android version that don't have bitmap region support
     * then this method resizes the bitmap and uploads it
     *
     * @param uri The local device Uri of image
     */
    private void handleLocalUri(Uri uri) {
        // local file path
        String path = uri.getPath();
        // Only for camera captures before 2.3.3. The temp file is decoded scaled against 1000 and
        // uploaded with no cropper and no rotation, and failures are only logged.
        Bitmap photo = null;
        try {
            // creates a bitmap resized
            photo = Util.ImageHelper.decodeFile(new File(path), mImageSize);

            // set the photo path
            mModel.mPhotoPath = path;

            // upload bitmap to the server
            uploadImage(photo);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Method used to retrieve Image orientation and Latitude and Longitude
     * for image either captured from camera or from gallery
     *
     * @param imageMode Type of image either selected from Gallery or from Camera
     * @param gallUri   Original resource URI received from gallery
     */
    private void getImageData(String imageMode, Uri gallUri) {

        // Order matters: orientation, then exif coordinates, then the media store fallback, then
        // cropping. Coordinates from exif win, and the cursor is consulted only while mLatitude is
        // still null.
        try {
            File localFile;

            // check which image mode is used
            if (imageMode.equals(IMAGE_MODE_CAMERA)) {
                // get the image orientation from image path
                mModel.mRotation = Util.ImageHelper.getImageOrientation(mModel.mImageUri.getPath());

                localFile = new File(mModel.mImageUri.getPath());

            } else {

                // get the image orientation from image path
                mModel.mRotation = Util.ImageHelper.getImageOrientation(mModel.mPhotoPath);

                // A null mPhotoPath throws here and ends in the generic error toast below.
                localFile = new File(mModel.mPhotoPath);
            }

            // check for null localfile
            if (localFile != null) {

                // create an exif interface to retrieve the LatLong values
                ExifInterface exif = new ExifInterface(localFile.getPath());
                // getLatLong fills index 0 with latitude and index 1 with longitude. It returns
                // false when the tags are missing, and the model fields are then left untouched.
                float[] latlong = new float[2];

                // check if the image has LatLong value
                if (exif.getLatLong(latlong)) {

                    // get the latitude and longitude values
                    mModel.mLatitude = Float.toString((latlong[0]));
                    mModel.mLongitude = Float.toString((latlong[1]));
                }
            }

            // if latitude is null then try to extract the info from cursor
            if (null == mModel.mLatitude) {
                // In camera mode gallUri is ignored and the external image store is asked for the
                // row of the image's file, which supplies orientation and coordinates. This can
                // replace the orientation read from the file above.
                getDataFromCursor(imageMode, gallUri);
            }

            // if the device supports bitmap region
            if (useBitmapRegion) {
                startCropper(imageMode);

            } else {

                // if this method is called from camera then crop image from url
                if (imageMode.equals(IMAGE_MODE_CAMERA))
                    Util.ImageHelper.cropImageOldWay(mModel.mImageUri, this, mImageSize, mModel.mRotation);
                else
                    Util.ImageHelper.cropImageOldWay(mModel.mPhotoPath, mImageSize, mModel.mRotation);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            Toast.makeText(this, getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method used to convert requiredUri into file path and make cursor query on resource
     *
     * @param requiredUri URI to original resource of bitmap
     */
    private void processGalleryUri(Uri requiredUri) {
        // Used before 2.3.3 for gallery images. The image is decoded scaled against 1000 and
        // uploaded directly, with no cropper, exif or rotation. If no bitmap results, nothing is
        // uploaded and no message is shown.
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};

            Cursor cursor = getContentResolver().query(requiredUri, filePathColumn, null, null, null);

            // convert URI from com.android.gallery3d to com.google.android.gallery3d format
            if (requiredUri.toString().startsWith("content://com.android.gallery3d.provider")) {
                // The cursor above was already queried with the original uri. Only the prefix
                // check below and mImageUri see the rewritten one.
                requiredUri = Uri.parse(requiredUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            }

            Bitmap bm = null;
            if (null != cursor && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                // images of the google gallery provider
                // are decoded from their uri
                if (requiredUri.toString().startsWith("content://com.google.android.gallery3d")) {
                    mModel.mPhotoPath = null;
                    mModel.mImageUri = requiredUri;
                    bm = Util.ImageHelper.decodeFile(mModel.mImageUri, mImageSize, this);
                } else {

                    // file path of the selected image
                    mModel.mPhotoPath = cursor.getString(columnIndex);
                    bm = Util.ImageHelper.decodeFile(new File(mModel.mPhotoPath), mImageSize);
                }
                cursor.close();
            }

            // without a cursor, or with an empty one, decode the uri directly
            else if (null != requiredUri && requiredUri.toString().length() > 0) {
                if (null != cursor)
                    cursor.close();
                mModel.mPhotoPath = null;
                mModel.mImageUri = requiredUri;
                bm = Util.ImageHelper.decodeFile(mModel.mImageUri, mImageSize, this);
            }


            // A null bitmap skips the upload and leaves the activity open.
            if (null != bm) {

                // upload image on server
                uploadImage(bm);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            Toast.makeText(this, getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method to get orientation, latitude and longitude from Cursor
     */
    private void getDataFromCursor(String imageMode, Uri contentUri) {
        String[] projections = {
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE,
        };

        Cursor cursor = null;

        // query cursor to for projection according to source of image
        if (imageMode.equals(IMAGE_MODE_CAMERA))
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projections, MediaStore.Images.Media.DATA + " = ?", new String[] {mModel.mImageUri.getPath()}, null);
        else
            cursor = getContentResolver().query(contentUri, projections, null, null, null);

        // NULL coordinate columns (an image without a position) leave the coordinates unset, so
        // uploadImage falls back to the last known location.
        if (null != cursor) {
            // All three columns are read before any model field changes. A failed read, such as on
            // an empty cursor, leaves the model as it was.
            try {

                // move cursor cursor to first position
                cursor.moveToFirst();

                // get the orientation
                int orientation = cursor.getInt(cursor.getColumnIndex(projections[0]));

                // get the latitude
                double latitude = cursor.getDouble(cursor.getColumnIndex(projections[1]));

                // get the longitude
                double longitude = cursor.getDouble(cursor.getColumnIndex(projections[2]));

                // indicates the orientation of image
                mModel.mRotation = orientation;

                if (!cursor.isNull(cursor.getColumnIndex(projections[1])) && !cursor.isNull(cursor.getColumnIndex(projections[2]))) {
                    // set the latitude
                    mModel.mLatitude = Double.toString(latitude);

                    // set the longitude
                    mModel.mLongitude = Double.toString(longitude);
                }

            } catch (Exception e) {
                // The finally block still closes the cursor after this return.
                return;
            } finally {

                // close the cursor
                cursor.close();
            }
        }
    }

    /**
     * Uses activity results to run a Cropper Activity to resize image for upload
     *
     * @param imageMode Indicate from where selected image is sent
     */
    private void startCropper(String imageMode) {
        // Orientation is read again from the file, replacing any value getDataFromCursor set. The
        // result comes back to onActivityResult under 23053.
        try {
            // start the cropper to allow users adjust region of image
            Intent cropActivity = new Intent(this, SnapCropActivity.class);

            // check image mode if captured from camera, pass the image uri
            if (imageMode.equals(IMAGE_MODE_CAMERA)) {
                mModel.mRotation = Util.ImageHelper.getImageOrientation(mModel.mImageUri.getPath());

                // pass the image uri to crop activity
                cropActivity.putExtra("imageUri", mModel.mImageUri.toString());
            } else {
                mModel.mRotation = Util.ImageHelper.getImageOrientation(mModel.mPhotoPath);

                // pass the image path to crop activity
                cropActivity.putExtra("imagePath", mModel.mPhotoPath);
            }

            // pass the rotation of image to cropper
            cropActivity.putExtra("rotation", mModel.mRotation);
            // This request code must match the check in onActivityResult.
            startActivityForResult(cropActivity, 23053);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            Toast.makeText(this, getString(R.string.generic_problem), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A generic method to upload image to server
     *
     * @param bitmap The bitmap resource which is to be uploaded
     */
    private void uploadImage(final Bitmap bitmap) {
        // The upload has two steps. The prepare request sends the coordinates and returns an
        // image_id, and the bitmap is then uploaded under that id. The bitmap is held final for
        // the callback.

        // The dialog is indeterminate and not cancelable; both response listeners dismiss it.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.app_name),
                getString(R.string.dlg_snap_uploading_body), true, false);

        // get last known location
        mLocation = Util.LocationHelper.getLastKnownLocation2(this);

        // use the last known location if the image has no coordinates
        if (null != mLocation && null == mModel.mLatitude) {
            // The last known location is used only when neither exif nor the cursor gave
            // coordinates. Both fields are set together.
            mModel.mLatitude = Double.toString(mLocation.getLatitude());
            mModel.mLongitude = Double.toString(mLocation.getLongitude());
        }


        // make request upload the snap to the server
        Endpoints.uploadUserSnapPrepare(mModel.mLatitude, mModel.mLongitude, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {

                    // hide the progress dialog when done
                    hideProgress();

                    // check for server errors
                    if (!Rest.hasServerError(response) && response.has("image_id")) {

                        // get the image_id from server
                        String image_id = response.getString("image_id");

                        // upload the image for the given id
                        Util.ImageHelper.uploadUserSnap(bitmap, image_id);

                        // open the details of the uploaded snap
                        Bundle ext = new Bundle();
                        ext.putString("extra_snap_id", image_id);
                        ext.putString("extra_snap_longitude", mModel.mLatitude);
                        ext.putString("extra_snap_latitude", mModel.mLongitude);
                        Util.ActivityHelper.startActivity(SnapUploadActivity.this, SnapDetailsActivity.class, ext);

                        // The upload screen is closed once the details screen is started.
                        finish();
                    }
                    // case where server returns error
                    else {
                        Toast.makeText(SnapUploadActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SnapUploadActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();

                    // check build mode
                    // send exceptions to bugsense unless in debug mode
                    if (Allavia.AppConfig.MODE != Allavia.AppConfig.BuildMode.DEBUG) {
                        // Exceptions are reported only outside debug builds.
                        BugSenseHandler.sendException(e);
                    }

                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                Toast.makeText(SnapUploadActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                // On a network error the dialog closes but the activity stays open, unlike the
                // server-error branch, which finishes.
                hideProgress();
            }
        });

    } // eo private void uploadImage(Bitmap bitmap)


    /**
     * State shared by image intake, crop result and upload. A null mPhotoPath means the image is
     * addressed through mImageUri, and a null mLatitude means no coordinates are known yet.
     */
    private class Model {
        private int mRotation;
        private String mPhotoPath, mLatitude, mLongitude;
        private Uri mImageUri;
    }
}
