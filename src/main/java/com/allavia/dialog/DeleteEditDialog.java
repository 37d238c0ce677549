/*
 * Two-button frameless dialog that reports which button the user chose. Each button builds a
 * Bundle with EXTRA_OPTION set to EDIT_IMAGE or DELETE_IMAGE, passes it to the inherited listener
 * if one is set, then dismisses.
 */
package com.allavia.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.allavia.R;

/**
 * Handles a popup for user to give input
 * */

public class DeleteEditDialog extends AllaviaDialog {

    /**
     * Result key and its two values; callers read EXTRA_OPTION from the Bundle and compare it with
     * DELETE_IMAGE (1) or EDIT_IMAGE (2).
     */
    public static   String    EXTRA_OPTION           = "options";
    public static   int       DELETE_IMAGE           = 1;
    public static   int       EDIT_IMAGE             = 2;

    private static final String TAG = DeleteEditDialog.class.getName();


    /**Instantiates a new DeleteEditDialog Dialog Fragment. */
    public static DeleteEditDialog newInstance() {
        DeleteEditDialog fragment = new DeleteEditDialog();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate already retains the instance and applies this same style.
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AllaviaDialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	final View layout = inflater.inflate(R.layout.dialog_delete_edit, container, false);
    	
        final Button edit   = (Button) layout.findViewById(R.id.btn_edit);
        final Button delete = (Button) layout.findViewById(R.id.btn_delete);
        
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, the reverse of dismissAndUpdate. If the
                // listener throws, the error is only logged and dismiss is skipped, so the dialog
                // stays open.
                try {
                    Bundle b = new Bundle();
                    b.putInt(EXTRA_OPTION, EDIT_IMAGE);
                    if (mListener != null) mListener.complete(b);
                    dismiss();
                } catch(Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        
        // Same flow as edit, reporting DELETE_IMAGE; with no listener set, the click only closes
        // the dialog.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle b = new Bundle();
                    b.putInt(EXTRA_OPTION, DELETE_IMAGE);
                    if (mListener != null) mListener.complete(b);
                    dismiss();
                } catch(Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        

        return layout;
    }
   
}
