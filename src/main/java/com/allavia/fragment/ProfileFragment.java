/*
 * Shows a profile form that both finishes a sign-up (email, Google or Facebook) and edits an
 * existing profile. The integer mode in the fragment arguments decides which fields are prefilled,
 * which server call submit makes, and where the screen goes afterwards. Submitting copies the form
 * into a ProfileInfo model through uiToModel and sends it with createAccount or editAccount. The
 * returned values are then stored in AllaviaSession, and checkProfileImage decides whether to
 * upload the photo before finishScreen. Picked or captured photos return through onActivityResult,
 * pass through SnapCropActivity, and end up in the image view, whose drawable is the bitmap later
 * uploaded; the model, the mode and profileImageModified are shared by all these steps.
 */
package com.allavia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.AppEventsLogger;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.dialog.SelectPhotoDialog;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.rest.VolleySingleton;
import com.allavia.rest.objects.ProfileInfo;
import com.allavia.ui.SnapCropActivity;
import com.allavia.ui.SuggestedStoresActivity;
import com.allavia.util.Util;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by an AllaviaSherlockFragmentActivity: onCreateView and enableProgress cast
 * getActivity() to it to reach the action bar and the progress indicator.
 */
public class ProfileFragment extends AllaviaSherlockFragment {

	private static final String TAG = ProfileFragment.class.getName();
	
	/**
	 * Source selectors for getImageData and startCropper: "camera" reads the picture through
	 * mModel.mImageUri, while "gallery" reads it from the file path in mModel.mPhotoPath.
	 */
	public final static String IMAGE_MODE_CAMERA = "camera";
	public final static String IMAGE_MODE_GALLERY = "gallery";

	/**
	 * Values of the "mode" argument. Submit calls createAccount only for EXTRA_MODE_CREATE_EMAIL;
	 * the Google, Facebook and edit modes all submit through editAccount.
	 */
	public static final int EXTRA_MODE_CREATE_EMAIL = 0;
	public static final int EXTRA_MODE_CREATE_GOOGLE = 1;
	public static final int EXTRA_MODE_EDIT = 2;
	public static final int EXTRA_MODE_CREATE_FB = 3;

	/**
	 * Keys read from getArguments() in onCreateView; which ones are used depends on the mode.
	 */
	public static final String ACTIVITY_EXTRA_MODE = "mode";
	public static final String ACTIVITY_EXTRA_EMAIL = "email";
	public static final String ACTIVITY_EXTRA_PASSWORD = "password";
	public static final String ACTIVITY_EXTRA_GOOGLEUSERNAME = "googleUsername";
	public static final String ACTIVITY_EXTRA_USERNAME = "username";
	public static final String ACTIVITY_EXTRA_CITY = "city";
	public static final String ACTIVITY_EXTRA_TAGLINE = "bio";
	public static final String ACTIVITY_EXTRA_PROFILEPIC = "pic";

	// Selfies and profile images can use BitmapRegion decoding, but only if
	// we are running on Gingerbread or beyond
	private boolean useBitmapRegion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

	/*
	 * Activity view holder class/object
	 */
	ViewHolder mViewHolder = new ViewHolder();

	/**
	 * Holds the views found once in onCreateView; every field is null until then, so no method
	 * touching them may run before the view exists.
	 */
	private class ViewHolder {
		private EditText mUsername;
		private TextView mUsernameLabel;
		private EditText mCity;
		private EditText mAboutMe;
		private Button mEditPhoto;
		private Button mDeletePhoto;
		private ImageView mPhoto;
		private Button mSubmit;
		private EditText mMyWebsite;
	}

	/*
	 * Memberset
	 */
	private ProfileInfo mModel;
	/**
	 * Read once from the arguments and never changed; most branches below, from submit routing to
	 * finishScreen, switch on it.
	 */
	private int mMode;
	/**
	 * Only set in the Google and Facebook modes, where it seeds both the real name and the
	 * username field.
	 */
	private String originalUserName;
	/**
	 * Set to true by every setBitmap call, including a delete, and reset to false after a server
	 * picture loads. Only edit mode reads it, to decide whether checkProfileImage uploads.
	 */
	private boolean profileImageModified = false;
	private ImageLoader mImageLoader;

	/*
	 * Misc
	 */
	ProgressDialog mProgressDialog;
	DialogFragment mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_profile, container,
				container == null);

		Bundle b = getArguments();
		// A missing mode falls back to 0, which is EXTRA_MODE_CREATE_EMAIL. The arguments bundle
		// itself must be set, since it is used without a null check.
		mMode = b.getInt(ACTIVITY_EXTRA_MODE, 0);

		mImageLoader = VolleySingleton.getInstance(getActivity())
				.getImageLoader();

		/*
		 * Set views
		 */
		mViewHolder.mUsername = (EditText) layout
				.findViewById(R.id.edt_username);
		mViewHolder.mUsernameLabel = (TextView) layout
				.findViewById(R.id.txt_username);
		mViewHolder.mCity = (EditText) layout.findViewById(R.id.edt_city);
		mViewHolder.mAboutMe = (EditText) layout.findViewById(R.id.edt_about_me);
		mViewHolder.mMyWebsite = (EditText) layout.findViewById(R.id.edt_my_website);		
		mViewHolder.mEditPhoto = (Button) layout.findViewById(R.id.btn_edit_photo);
		mViewHolder.mDeletePhoto = (Button) layout.findViewById(R.id.btn_delete_photo);		
		mViewHolder.mSubmit = (Button) layout.findViewById(R.id.btn_submit);
		mViewHolder.mPhoto = (ImageView) layout.findViewById(R.id.img_user);

		// Routes the email sign-up to createAccount and every other mode to editAccount; the
		// keyboard action below uses the same routing.
		mViewHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMode == EXTRA_MODE_CREATE_EMAIL) {
					createAccount();
				} else {
					editAccount();
				}
			}
		});

		mViewHolder.mEditPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProfilePhotoDialog();
			}
		});
		
		// Clearing both photo sources makes checkProfileImage skip the upload in the create modes.
		// setBitmap(null) shows the default avatar but also marks the image as modified.
		mViewHolder.mDeletePhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mModel.mPhotoPath = null;
				mModel.mImageUri = null;
				setBitmap(null);
				AllaviaSession.clearCurUserImageUrl(getActivity());
			}
		});				

		// Submit the form with the keyboard's done or enter action
		mViewHolder.mMyWebsite
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// Submits on the IME done action or on a hardware Enter key-down; the key-up
					// is ignored so one press submits once. It returns true only when it
					// submitted, leaving other keys to the default handling.
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if ((actionId == EditorInfo.IME_ACTION_DONE)
								|| ((event != null)
										&& (event.getAction() == KeyEvent.ACTION_DOWN) && (event
										.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
							if (mMode == EXTRA_MODE_CREATE_EMAIL) {
								createAccount();
							} else {
								editAccount();
							}

							handled = true;
						}
						return handled;
					}
				});

		boolean mIsEnableUp = false;

		/*
		 * Load data into form
		 */
		if (mMode == EXTRA_MODE_CREATE_EMAIL) {
			// Logs a completed-registration app event tagged with the email method.
			AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
			Bundle parameters = new Bundle();
			parameters.putString("fb_registration_method", "Email");
			logger.logEvent("fb_mobile_complete_registration", parameters);

			// The form's first field is relabelled as an optional real name, so uiToModel later
			// stores it in mRealname rather than mUsername.
			mModel = new ProfileInfo();
			mModel.mEmail = b.getString(ACTIVITY_EXTRA_EMAIL);
			mModel.mPassword = b.getString(ACTIVITY_EXTRA_PASSWORD);
			mModel.mUsername = b.getString(ACTIVITY_EXTRA_USERNAME);

			mViewHolder.mUsernameLabel.setText(R.string.email_signup_realname);
			mViewHolder.mUsername.setHint(R.string.profile_hint_optional);
		} else if (mMode == EXTRA_MODE_CREATE_FB || mMode == EXTRA_MODE_CREATE_GOOGLE) {
			AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
			Bundle parameters = new Bundle();
			if (mMode == EXTRA_MODE_CREATE_FB) {
				parameters.putString("fb_registration_method", "Facebook");				
			} else {
				parameters.putString("fb_registration_method", "Google");
			}
			logger.logEvent("fb_mobile_complete_registration", parameters);
			mModel = new ProfileInfo();
			mModel.mEmail = b.getString(ACTIVITY_EXTRA_EMAIL);
			// The username extra also serves as the real name when no Google name extra was
			// passed.
			originalUserName = b.getString(ACTIVITY_EXTRA_USERNAME);

			// This is not a username. This is the user's real name
			if (b.containsKey(ACTIVITY_EXTRA_GOOGLEUSERNAME)) {
				mModel.mRealname = b
						.getString(ACTIVITY_EXTRA_GOOGLEUSERNAME);
			} else {
				mModel.mRealname = originalUserName;
			}
					
			// For example, an empty username with a Google name of "Ann" prefills the field with
			// "Ann"; otherwise the username wins.
			if (TextUtils.isEmpty(originalUserName)) {
				mViewHolder.mUsername.setText(b.getString(ACTIVITY_EXTRA_GOOGLEUSERNAME));
			} else {
				mViewHolder.mUsername.setText(originalUserName);
			}

			// The web load resets profileImageModified, but checkProfileImage in the create modes
			// uploads whenever mPhotoPath is set, so this URL still leads to an upload.
			mModel.mPhotoPath = b.getString(ACTIVITY_EXTRA_PROFILEPIC);
			loadImageFromWeb(mModel.mPhotoPath);

			mViewHolder.mCity.setText(b.getString(ACTIVITY_EXTRA_CITY));
			mViewHolder.mAboutMe.setText(b.getString(ACTIVITY_EXTRA_TAGLINE));
		} else if (mMode == EXTRA_MODE_EDIT) {
			// Edit mode clears the hints because the fields will be filled with the loaded values.
			mIsEnableUp = true;
			mViewHolder.mSubmit.setText(R.string.generic_update);
			mViewHolder.mUsername.setHint("");
			mViewHolder.mCity.setHint("");
			mViewHolder.mAboutMe.setHint("");
			mViewHolder.mMyWebsite.setHint("");

			// Replaced by the loaded profile; the form still has a model if loading fails.
			mModel = new ProfileInfo();
			loadProfile();
		}

		// Only show the up icon when editing an existing profile.
		((AllaviaSherlockFragmentActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(mIsEnableUp);

		return layout;
	}

	@Override
	public void onDestroy() {
		// Dismisses any dialog still held so it does not outlive the fragment; a failure to
		// dismiss is only logged.
		super.onDestroy();
		
		if (mDialog != null) {
			try {
				mDialog.dismiss();
				mDialog = null;
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// The captured picture is read from the file returned by Util.FileHelper.getTempFile,
			// not from the result intent, and its URI becomes the model's image source.
			case 23051: // camera
				if (resultCode == Activity.RESULT_OK) {
					try {
						File capturedFile = Util.FileHelper.getTempFile(getActivity());
						Uri capturedUri = Uri.fromFile(capturedFile);
						mModel.mImageUri = capturedUri;
						// With region decoding the picture goes through rotation detection and the
						// cropper; otherwise the file is decoded straight into the view with no
						// crop.
						if (useBitmapRegion) {
							getImageData(IMAGE_MODE_CAMERA, null);
						} else {
							handleLocalUri(capturedUri);
						}

					} catch (Exception ex) {
						Log.e(TAG, ex.toString());
						Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 23052: // gallery
				if (resultCode == Activity.RESULT_OK) {
					if (useBitmapRegion) {
						// The path and display name columns are queried with the URI as delivered,
						// before any authority rewrite below.
						Uri selectedImage = data.getData();
						String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
						ContentResolver cr = getActivity().getContentResolver();
						Cursor cursor = cr.query(selectedImage, filePathColumn, null, null, null);						
						
						if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
						    // use the com.google provider, not the com.android provider.
						    selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d")); 
						}						
						
						if (cursor != null) {
							// A rewritten gallery3d URI has no usable local path, so it is handled
							// in camera mode, which reads mImageUri. Other providers that return a
							// DATA column are handled in gallery mode with that path. If neither
							// applies, nothing is loaded.
							cursor.moveToFirst();
							int pathColumnIndex = cursor.getColumnIndex(filePathColumn[0]);
							if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
								mModel.mPhotoPath = null;
								mModel.mImageUri = selectedImage;						
								getImageData(IMAGE_MODE_CAMERA, null);
							} else if (pathColumnIndex >= 0) {
								mModel.mPhotoPath = cursor.getString(pathColumnIndex);
								getImageData(IMAGE_MODE_GALLERY, selectedImage);
							}
							cursor.close();
						} else if (selectedImage != null && selectedImage.toString().length() > 0) {
							mModel.mPhotoPath = null;
							mModel.mImageUri = selectedImage;
							getImageData(IMAGE_MODE_CAMERA, selectedImage);
						}
					} else {
						// Without region decoding the gallery pick is decoded directly with no
						// cropping step.
						Uri selectedImage = data.getData();
						processGalleryUri(selectedImage);
					}
				}
				break;
			case 23053: // crop
				// Get the cropped image and load it into the profile image view
				if (resultCode == Activity.RESULT_OK) {
					// The cropper returns a square: for example offsetTop 10, offsetLeft 20 and
					// cropRectSize 300 give Rect(20, 10, 320, 310). Missing extras give an empty
					// rect at 0,0.
					int top = data.getIntExtra("offsetTop", 0);
					int left = data.getIntExtra("offsetLeft", 0);
					int size = data.getIntExtra("cropRectSize", 0);
					Rect cropRect = new Rect(left, top, left + size, top + size);			
					// This picks the source that getImageData stored: the file path in gallery
					// mode, or the URI through the content resolver in camera mode.
					boolean isFromGallery = data.getBooleanExtra("isFromGallery", false);
					ContentResolver cr = getActivity().getContentResolver();

					Bitmap croppedImage;
					if (isFromGallery) {
						croppedImage = Util.ImageHelper.cropImage(mModel.mPhotoPath, cropRect);
					} else {
						croppedImage = Util.ImageHelper.cropImage(mModel.mImageUri, cropRect, cr);
					}

					if (croppedImage != null) {
						// The copy saved to the media store is taken before scaling and rotation,
						// so it keeps the full crop size and the unrotated orientation.
						MediaStore.Images.Media.insertImage(cr, croppedImage, "Allavia", "Allavia Capture");
						// Both sides must exceed 400 pixels: a 600 by 600 crop becomes 400 by 400,
						// while anything with a side of 400 or less keeps its size.
						if (croppedImage.getWidth() > 400 && croppedImage.getHeight() > 400) {
							croppedImage = Bitmap.createScaledBitmap(croppedImage, 400, 400, false);
						}

						// Rotate the output bitmap if needed
						if (mModel.mRotation != 0) {
							// Rotating after the scale means the rotated copy is at most 400 by
							// 400. The angle is the one startCropper stored in mModel.mRotation.
							Matrix matrix = new Matrix();
							matrix.postRotate(mModel.mRotation);
							croppedImage = Bitmap.createBitmap(croppedImage, 0, 0, croppedImage.getWidth(), croppedImage.getHeight(), matrix, true);
						}

						// setBitmap marks the photo as changed, so the edit form uploads it.
						setBitmap(croppedImage);
					} else {
						Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_LONG).show();
					}
				}
				break;						
		}
	}

	/*
	 * Local private methods
	 */
	private void enableProgress(boolean enable) {
		// Disables the photo and submit buttons while a request runs, so repeated taps cannot send
		// a second request, and toggles the host's indeterminate progress indicator.
		mViewHolder.mEditPhoto.setEnabled(!enable);
		mViewHolder.mEditPhoto.setFocusable(!enable);
		mViewHolder.mSubmit.setEnabled(!enable);
		mViewHolder.mSubmit.setFocusable(!enable);

		((AllaviaSherlockFragmentActivity) getActivity())
				.setSupportProgressBarIndeterminateVisibility(enable);
	}

	/**
	 * Any failure to dismiss the dialog, such as a null dialog or a detached window, is swallowed,
	 * so the buttons are always re-enabled.
	 */
	private void hideProgress() {
		try {
			mProgressDialog.dismiss();
		} catch (Exception ex) {
		}

		enableProgress(false);
	}

	private void loadImageFromWeb(String url) {
		// Clear out the existing cached image before we try and load it.
		// There are cases where we call this method multiple times with the
		// exact same URL. Each time a user selects the pic again from the
		// gallery, they
		// are creating a new image. Volley needs to delete the cache and reload
		// it.
		VolleySingleton.removeImageFromCache(url);
		// Errors are ignored, so a failed load leaves whatever image the view already shows.
		mImageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Do nothing.
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// ImageLoader may call back first with a null bitmap while the request is in
				// flight; only a real bitmap replaces the view.
				if (response.getBitmap() != null) {
					setBitmap(response.getBitmap());
					// The photo already on the server is no change to upload again.
					profileImageModified = false;
				}
			}
		});
	}

	/**
	 * Decodes the local file scaled to the image view's current height. The model fields change
	 * only after decoding succeeds, so a failure keeps the previous photo and is only logged.
	 */
	private void handleLocalUri(Uri imageUri) {
		String imagePath = imageUri.getPath();
		try {
			Bitmap bitmap = Util.ImageHelper.decodeFile(new File(imagePath),
					mViewHolder.mPhoto.getHeight());
			mModel.mPhotoPath = imagePath;
			mModel.mImageUri = imageUri;
			setBitmap(bitmap);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Performs the same source selection as the gallery branch of onActivityResult, but decodes
	 * straight into the view instead of cropping. Any failure shows the generic problem toast.
	 */
	private void processGalleryUri(Uri selectedImageUri) {
		try {
			String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
			ContentResolver cr = getActivity().getContentResolver();
			Cursor cursor = cr.query(selectedImageUri, filePathColumn, null, null, null);

			if (selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider")) {
			    // use the com.google provider, not the com.android provider.
				selectedImageUri = Uri.parse(selectedImageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d")); 
			}
			
			if (cursor != null) {
				cursor.moveToFirst();
				int pathColumnIndex = cursor.getColumnIndex(filePathColumn[0]);

				if (selectedImageUri.toString().startsWith("content://com.google.android.gallery3d")) {
					mModel.mPhotoPath = null;
					mModel.mImageUri = selectedImageUri;
					Bitmap bitmap = Util.ImageHelper.decodeFile(mModel.mImageUri, mViewHolder.mPhoto.getHeight(), getActivity());
					setBitmap(bitmap);
				} else {
					mModel.mPhotoPath = cursor.getString(pathColumnIndex);
					Bitmap bitmap = Util.ImageHelper.decodeFile(new File(mModel.mPhotoPath), mViewHolder.mPhoto.getHeight());
					setBitmap(bitmap);
				}

				cursor.close();
			} else if (selectedImageUri != null && selectedImageUri.toString().length() > 0) {
				mModel.mPhotoPath = null;
				mModel.mImageUri = selectedImageUri;
				Bitmap bitmap = Util.ImageHelper.decodeFile(mModel.mImageUri, mViewHolder.mPhoto.getHeight(), getActivity());
				setBitmap(bitmap);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the orientation from the picture's file path and falls back to the media store's
	 * ORIENTATION column when that gives 0. It then starts the cropper or crops in place to 400
	 * pixels with that rotation.
	 */
	private void getImageData(String mode, Uri galleryUri) {
		try {

			if (mode.equals(IMAGE_MODE_CAMERA)) {
				mModel.mRotation = Util.ImageHelper.getImageOrientation(mModel.mImageUri.getPath());
			} else {
				mModel.mRotation = Util.ImageHelper.getImageOrientation(mModel.mPhotoPath);
			}

			if (mModel.mRotation == 0) {
				mModel.mRotation = getRotationFromCursor(mode, galleryUri);
			}

			if (useBitmapRegion) {
				startCropper(mode);
			} else {
				if (mode.equals(IMAGE_MODE_CAMERA)) {
					Util.ImageHelper.cropImageOldWay(mModel.mImageUri, getActivity(), 400, mModel.mRotation);
				} else {
					Util.ImageHelper.cropImageOldWay(mModel.mPhotoPath, 400, mModel.mRotation);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns 0 when the query gives no cursor, no row or no orientation column; the exception
	 * from a missing row or column is caught below.
	 */
	private int getRotationFromCursor(String mode, Uri galleryUri) {
		Cursor cursor = null;
		int rotation = 0;

		String[] columns = { MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE };

		if (mode.equals(IMAGE_MODE_CAMERA)) {
			// The picture's own row; a camera file has none, and no cursor comes back.
			cursor = getActivity().getContentResolver().query(
					mModel.mImageUri, columns,
					null, null, null);
		} else {
			cursor = getActivity().getContentResolver().query(galleryUri,
					columns, null, null, null);
		}

		if (cursor != null) {
			try {
				cursor.moveToFirst();
				rotation = cursor.getInt(cursor.getColumnIndex(columns[0]));
			} catch (Exception ex) {
				// Keep the rotation found so far
			} finally {
				cursor.close();
			}
		}

		return rotation;
	}

	/**
	 * Marks the photo as changed even for a null bitmap; a null first clears the view and then
	 * shows the default avatar resource.
	 */
	private void setBitmap(Bitmap bmp) {
		profileImageModified = true;
		mViewHolder.mPhoto.setImageBitmap(bmp);
		if (bmp == null) {
			mViewHolder.mPhoto.setImageResource(R.drawable.avatar_female);
		}
	}

	/*
	 * REST calls to load profile data
	 */
	private void loadProfile() {
		// Shows a non-cancelable wait dialog and disables the buttons until one of the two
		// callbacks calls hideProgress.
		enableProgress(true);
		mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.generic_wait), getString(R.string.dlg_edit_profile_load), true, false);
		
		Endpoints.getUserProfile(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					hideProgress();

					if (Rest.hasServerError(response)) {
						Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
						return;
					} else if (response.has("data")) {
						JSONObject data = response.getJSONObject("data");
						// Replaces the placeholder model. Each getString throws JSONException for
						// a missing key, which skips filling the form and shows the generic
						// problem alert instead.
						mModel = new ProfileInfo();
						mModel.mUsername = data.getString("user_name");
						mModel.mCity = data.getString("city");
						mModel.mAboutMe = data.getString("description");
						mModel.mRealname = data.getString("real_name");
						mModel.mPhotoPath = data.getString("user_image_url");
						mModel.mMyWebsite = data.getString("url");

						// In edit mode the first field shows the real name, matching uiToModel,
						// which copies it back into mRealname.
						mViewHolder.mUsernameLabel.setText(R.string.email_signup_realname);
						mViewHolder.mAboutMe.setText(mModel.mAboutMe);
						mViewHolder.mUsername.setText(mModel.mRealname);
						mViewHolder.mCity.setText(mModel.mCity);
						mViewHolder.mMyWebsite.setText(mModel.mMyWebsite);

						// A URL of length 0 or 1 skips the web load and leaves the default image.
						if (mModel.mPhotoPath.length() > 1) {
							loadImageFromWeb(mModel.mPhotoPath);
						}

					} else {
						Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
					}
				} catch (JSONException ex) {
					Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), getString(R.string.generic_problem));

					ex.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();

				hideProgress();
			}
		});
	}

	/**
	 * Runs only if the form validates. The value from Util.EncryptionHelper.sha1Hash is sent in
	 * place of the password and later stored as the session secret.
	 */
	private void createAccount() {
		if (uiToModel()) {
			try {
				Util.KeyboardHelper.hideKeyboard(getActivity());
				enableProgress(true);
				mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.dlg_signing_up_title), getString(R.string.dlg_signing_up_body), true,
						false);

				mModel.mCurUserSecret = Util.EncryptionHelper.sha1Hash(mModel.mPassword);
				Endpoints.signUpWithEmail(mModel.mEmail, mModel.mCurUserSecret, mModel.mUsername, mModel.mRealname, mModel.mAboutMe, mModel.mMyWebsite, mModel.mCity, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						try {
							hideProgress();

							if (Rest.hasServerError(response)) {
								Util.ActivityHelper.showAlert(getActivity(),
										getString(R.string.generic_error),
										Rest.getErrorMessageOrDefault(response));
								return;
							} else if (response.has("status")) {
								if (response.getString("status")
										.equalsIgnoreCase("Signup successful")) {
									mModel.mCurUserId = response
											.getString("user_id");

									if (localyticsSession != null) {
										localyticsSession.tagEvent("v2_Signup_Email");
										localyticsSession.tagEvent("v2_USER_SIGNED_UP");
									}

									// The session is filled first, so it already holds the new
									// user before the image step can leave the screen.
									storeProfileData();
									checkProfileImage();
								} else {
									Util.ActivityHelper
											.showAlert(
													getActivity(),
													getString(R.string.generic_error),
													Rest.getErrorMessageOrDefault(response));
								}
							} else {
								Util.ActivityHelper.showAlert(getActivity(),
										getString(R.string.generic_error),
										Rest.getErrorMessageOrDefault(response));
							}
						} catch (JSONException ex) {
							Util.ActivityHelper
									.showAlert(
											getActivity(),
											getString(R.string.generic_error),
											getString(R.string.generic_problem));

							ex.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();

						hideProgress();
					}
				});
			} catch (Exception ee) {
				// Catches failures while building or sending the request, such as hashing or
				// showing the dialog, and shows the generic unknown-problem alert.
				Util.ActivityHelper.showAlert(getActivity(), getString(R.string.dlg_unknown_title), getString(R.string.dlg_unknown_problem_body));
			}
		}
	}

	/**
	 * Serves both profile edits and the completion of Google or Facebook sign-ups. It sends the
	 * model's email, username, real name, about text, website and city, and treats a
	 * case-insensitive "success" status as done.
	 */
	private void editAccount() {
		if (uiToModel()) {
			try {
				Util.KeyboardHelper.hideKeyboard(getActivity());
				enableProgress(true);
				mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.generic_wait), getString(R.string.dlg_edit_profile_body), true,
						false);

				Endpoints.updateUserProfile(mModel.mEmail, mModel.mUsername, mModel.mRealname, mModel.mAboutMe, mModel.mMyWebsite, mModel.mCity, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						try {
							hideProgress();

							if (Rest.hasServerError(response)) {
								Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response) );
								return;
							} else if (response.has("status")) {
								if (response.getString("status").equalsIgnoreCase("success")) {
									storeProfileData();
									checkProfileImage();
								} else {
									Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
								}
							} else {
								Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response) );
							}
						} catch (JSONException ex) {
							Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), getString(R.string.generic_problem));

							ex.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();

						hideProgress();
					}
				});

			} catch (Exception ee) {
				Util.ActivityHelper.showAlert(getActivity(), getString(R.string.dlg_unknown_title), getString(R.string.dlg_unknown_problem_body));
			}
		}
	}

	/**
	 * Edit mode uploads only a changed photo. The create modes upload whenever a path or URI is
	 * set, including a social picture URL passed in the arguments.
	 */
	private void checkProfileImage() {
		if (mMode == EXTRA_MODE_EDIT) {
			if (profileImageModified) {
				uploadProfileImage();
			} else {
				finishScreen();
			}
		} else {
			if (mModel.mPhotoPath == null && mModel.mImageUri == null) {				
				finishScreen();				
			} else {
				uploadProfileImage();
			}
		}
	}

	private void uploadProfileImage() {
		// The upload sends exactly what the view shows; the cast requires the view's drawable to
		// be a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) mViewHolder.mPhoto.getDrawable()).getBitmap();
		enableProgress(true);
		mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.generic_wait), getString(R.string.uploading_profile_image_body), true, false);

		Endpoints.uploadUserProfileImage(bitmap, "my_pic.jpg", new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							hideProgress();

							if (Rest.hasServerError(response)) {
								userImageUploadFailed();
								return;
							} else if (response.has("status")) {
								// Only this exact status, ignoring case, counts as success; the
								// returned profile_url becomes the session's image URL before the
								// screen closes.
								if (response.getString("status").equalsIgnoreCase("Picture uploaded successfully.")) {
									// Store new profile image url;
									String profileUrl = response.getString("profile_url");
									AllaviaSession.setCurUserImageUrl(getActivity().getApplicationContext(), profileUrl);
									finishScreen();
								} else {
									userImageUploadFailed();
								}
							} else {
								userImageUploadFailed();
							}
						} catch (JSONException ex) {
							Util.ActivityHelper.showAlert(getActivity(), getString(R.string.generic_error), getString(R.string.generic_problem));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();

						hideProgress();
					}
				});
	}

	/**
	 * Shown after the profile data is already saved. Yes retries the upload, which can bring this
	 * dialog back, and No finishes the host with RESULT_OK without a picture.
	 */
	private void userImageUploadFailed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.uploading_profile_image_error_body)
				.setTitle(R.string.uploading_profile_image_error_title)
				.setCancelable(false)
				.setPositiveButton(R.string.generic_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								uploadProfileImage();
							}
						})
				.setNegativeButton(
						Util.TextHelper.capitalizeString(getString(R.string.generic_no)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								getActivity().setResult(Activity.RESULT_OK);
								getActivity().finish();
							}
						});
		builder.show();
	}

	/**
	 * Email sign-up stores the id, secret, email and username; Google and Facebook store only the
	 * username; every mode, edit included, stores city, description and website.
	 */
	private void storeProfileData() {
		if (mMode == EXTRA_MODE_CREATE_EMAIL) {
			AllaviaSession.setCurUserId(getActivity().getApplicationContext(), mModel.mCurUserId);
			AllaviaSession.setCurUserSecret(getActivity().getApplicationContext(), mModel.mCurUserSecret);
			AllaviaSession.setCurUserEmail(getActivity().getApplicationContext(), mModel.mEmail);
			AllaviaSession.setCurUserName(getActivity().getApplicationContext(), mModel.mUsername);
		} else if (mMode == EXTRA_MODE_CREATE_GOOGLE || mMode == EXTRA_MODE_CREATE_FB) {
			AllaviaSession.setCurUserName(getActivity().getApplicationContext(), mModel.mUsername);
		}

		AllaviaSession.setCurUserCity(getActivity().getApplicationContext(), mModel.mCity);
		AllaviaSession.setCurUserDescription(getActivity().getApplicationContext(), mModel.mAboutMe);
		AllaviaSession.setCurUserWebsite(getActivity().getApplicationContext(), mModel.mMyWebsite);
	}

	/*
	 * UI Utility methods
	 */

	private void finishScreen() {
		// Send back to previous fragment
		if (mMode != EXTRA_MODE_EDIT) {
			// Sets RESULT_OK before finishing so the caller sees success, then opens
			// SuggestedStoresActivity with the back stack cleared.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();

			Util.ActivityHelper.startActivityAndClearStack(getActivity(), SuggestedStoresActivity.class, null);

		} else {
			// A tablet shows the right pane; a phone has none
			View rightPaneDetail = getActivity().findViewById(R.id.frameRight);

			if (rightPaneDetail == null) {
				// Phone, simply return to the previous fragment.
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				// On a tablet the form stays in place and only a confirmation alert is shown.
				Util.ActivityHelper.showAlert(getActivity(), getString(R.string.app_name), getString(R.string.profile_updated));
			}
		}
	}

	/**
	 * Returns false and shows an error on the field when validation fails, and the callers then
	 * send nothing. Google and Facebook names need at least 3 characters: "Al" is rejected, "Ann"
	 * is accepted. The old error is cleared first so a stale message does not remain.
	 */
	private boolean uiToModel() {
		if (mMode == EXTRA_MODE_CREATE_GOOGLE || mMode == EXTRA_MODE_CREATE_FB) {
			String name = mViewHolder.mUsername.getText().toString();
			Util.KeyboardHelper.clearEditTextError(mViewHolder.mUsername);

			if (TextUtils.isEmpty(name)) {
				Util.KeyboardHelper.setEditTextError(getActivity(), mViewHolder.mUsername, getString(R.string.dlg_username_required_body));
				return false;
			} else if (name.length() < 3) {
				Util.KeyboardHelper.setEditTextError(getActivity(), mViewHolder.mUsername, getString(R.string.dlg_username_short_body));
				return false;
			} else {
				mModel.mUsername = name;
			}
		} else if (mMode == EXTRA_MODE_CREATE_EMAIL || mMode == EXTRA_MODE_EDIT) {
			// Both forms label this field as the real name.
			mModel.mRealname = mViewHolder.mUsername.getText().toString();
		}

		// A missing view stores an empty string rather than null, so the request always carries
		// the field.
		if (mViewHolder.mAboutMe != null) {
			mModel.mAboutMe = mViewHolder.mAboutMe.getText().toString();
		} else {
			mModel.mAboutMe = "";
		}

		if (mViewHolder.mCity != null) {
			mModel.mCity = mViewHolder.mCity.getText().toString();
		} else {
			mModel.mCity = "";
		}		
		
		if (mViewHolder.mMyWebsite != null) {
			mModel.mMyWebsite = mViewHolder.mMyWebsite.getText().toString();
		} else {
			mModel.mMyWebsite = "";
		}

		return true;
	}

	private void showProfilePhotoDialog() {
		// The dialog is shown on the activity's fragment manager under the tag
		// "dialogSelectPhoto".
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		new SelectPhotoDialog().show(ft, "dialogSelectPhoto");
	}

	/**
	 * Sends either the URI string or the file path, the orientation read again from that source
	 * and the profile flag. 23053 is the request code that onActivityResult handles as the crop
	 * result.
	 */
	private void startCropper(String mode) {

		try {
			Intent intent = new Intent(getActivity(), SnapCropActivity.class);
			if (mode.equals(IMAGE_MODE_CAMERA)) {
				mModel.mRotation = Util.ImageHelper.getImageOrientation(mModel.mImageUri.getPath());
				intent.putExtra("imageUri", mModel.mImageUri.toString());
			} else {
				mModel.mRotation = Util.ImageHelper.getImageOrientation(mModel.mPhotoPath);
				intent.putExtra("imagePath", mModel.mPhotoPath);
			}

			intent.putExtra("rotation", mModel.mRotation);
			intent.putExtra("isProfileImage", true);
			startActivityForResult(intent, 23053);
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
			Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_LONG).show();
		}
	}

}
