package com.allavia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.allavia.R;
import com.allavia.util.Util;

/**
 * Lets the user take a photo with the camera or pick one from the gallery. The request is started
 * from the activity, so the result reaches the activity with the plain request code: with the
 * "forUpload" argument 23054 (camera) or 23055 (gallery), which AllaviaSherlockFragmentActivity
 * turns into a snap upload; without it 23051 or 23052, which the host activity passes to
 * ProfileFragment. The camera writes to Util.FileHelper.getTempFile, the gallery returns a Uri.
 */
public class SelectPhotoDialog extends DialogFragment {

	private static final String TAG = SelectPhotoDialog.class.getName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] options = { getString(R.string.select_photo_camera), getString(R.string.select_photo_gallery) };

		return new AlertDialog.Builder(getActivity())
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							takePhoto();
						} else {
							pickPhoto();
						}
					}
				})
				.create();
	}

	private boolean isForUpload() {
		Bundle args = getArguments();
		return args != null && args.getBoolean("forUpload", false);
	}

	private void takePhoto() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Util.FileHelper.getTempFile(getActivity())));
			getActivity().startActivityForResult(intent, isForUpload() ? 23054 : 23051);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
		}
	}

	private void pickPhoto() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			getActivity().startActivityForResult(intent, isForUpload() ? 23055 : 23052);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT).show();
		}
	}
}
