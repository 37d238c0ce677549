/*
 * Shows the dialog_cvv_popup layout as a frameless, retained dialog whose only wired action closes
 * it; no result reaches the inherited listener.
 */
package com.allavia.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.allavia.R;

public class CvvPopupDialog extends AllaviaDialog {

	public static final String EXTRA_DATA = "data";
	private static final String TAG = CvvPopupDialog.class.getName();

	/**
	 * No arguments Bundle is set, and none is read later.
	 */
	public static CvvPopupDialog newInstance() {
		CvvPopupDialog fragment = new CvvPopupDialog();
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Repeats the retain and style settings that AllaviaDialog.onCreate already applies.
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AllaviaDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.dialog_cvv_popup, container, false);

		Button buttonClose = (Button)layout.findViewById(R.id.btn_cancel);
		// The null check lets a layout without btn_cancel still show; such a dialog then has no
		// close button of its own.
		if (buttonClose != null) {
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();					
				}
			});
		}

		return layout;
	}


}
