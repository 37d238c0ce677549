/*
 * Frameless info dialog that reads a title and body from its arguments under PARAM_TITLE and
 * PARAM_BODY. An OK button calls an optional InfoDialogCallback and then closes the dialog.
 */
package com.allavia.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.allavia.R;

/**
 * Not a AllaviaDialog. It has its own no-argument callback and is not retained.
 */
public class InfoDialog extends SherlockDialogFragment {

	private static final String TAG = InfoDialog.class.getName();

	public static final String PARAM_TITLE = "param_title";
	public static final String PARAM_BODY  = "param_body";

	public interface InfoDialogCallback {
		public void complete();
	}

	/**
	 * Set only by newInstance(cb) and not stored in the arguments, so an instance the system
	 * re-creates after recreation has no callback.
	 */
	InfoDialogCallback mListener;

	/**Instantiates a new InfoDialog Dialog Fragment. */
	public static InfoDialog newInstance() {
		InfoDialog fragment = new InfoDialog();
		return fragment;
	}

	/**Instantiates a new InfoDialog Dialog Fragment. */
	public static InfoDialog newInstance(InfoDialogCallback cb) {
		InfoDialog fragment = new InfoDialog();
		fragment.mListener = cb;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AllaviaDialog);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.dialog_info, container, false);

		// Neither factory sets arguments, so callers must call setArguments before showing, or
		// getArguments returns null here.
		Bundle args = getArguments();
		String titleStr = args.getString(PARAM_TITLE);
		String msgStr = args.getString(PARAM_BODY);
		TextView title = (TextView) layout.findViewById(R.id.txt_title);
		// A missing or empty title falls back to generic_information. A missing or empty body
		// leaves txt_msg with whatever text the layout defines.
		if (!TextUtils.isEmpty(titleStr)) {
			title.setText(titleStr);
		}
		else {
			title.setText(R.string.generic_information);
		}

		if (!TextUtils.isEmpty(msgStr)) {
			TextView msg = (TextView) layout.findViewById(R.id.txt_msg);
			msg.setText(msgStr);
		}

		Button button = (Button) layout.findViewById(R.id.btn_okay);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the callback throws, the exception is logged and dismiss is skipped.
				try {
					if (mListener != null) mListener.complete();
					dismiss();
				}
				catch(Exception e) {
					Log.e(TAG, e.toString());
				}
			}
		});

		return layout;
	}

}
