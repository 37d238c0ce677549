/*
 * Subclasses share the mListener field, which setListener fills and dismissAndUpdate or their own
 * click handlers call with a result Bundle.
 */
package com.allavia.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.allavia.R;

/**
 * Base dialog: retained, frameless, AllaviaDialog style, holding one completion listener.
 */
public class AllaviaDialog extends DialogFragment {
    protected AllaviaDialog.AllaviaDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mListener across activity recreation.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AllaviaDialog);
    }


    /**
     * setListener must have run first, because mListener is used here without a null check.
     */
    public void dismissAndUpdate(Bundle b) {
        dismiss();
        mListener.complete(b);
    }

    public void setListener(AllaviaDialogListener listener) {
        mListener = listener;
    }


    public interface AllaviaDialogListener {
        public void complete(Bundle b);
    }
}
