/*
 * Turns an incoming link or push notification into a screen to open, then finishes itself. It
 * first reads a Google+ deep link id split on "/"; without one it reads the intent's data URI
 * (host and "objid" parameter) or, when there is none, the "objType" and "objId" extras. A null
 * type opens HomeActivity, and anything else goes to Util.ActivityHelper.parseDeepLinking.
 */
package com.allavia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.plus.PlusShare;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.util.Util;

public class NotificationReceiverActivity extends AllaviaSherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String objType = null;
        String objId = "";
        String deepLinkId = PlusShare.getDeepLinkId(getIntent());
        if (deepLinkId != null) {
            String[] deepLinkIdArray = deepLinkId.split("/");
            // Only ids with at least two segments set the type and id, so "a/b" gives type "a" and
            // id "b", while a single segment leaves objType null and leads to the home screen.
            if (deepLinkIdArray.length > 1) {
                objType = deepLinkIdArray[0];
                objId = deepLinkIdArray[1];
            }
        } else {
            // App is probably being run from a GCM notification or a Deep
            // Link
            Intent i = getIntent();
            // this only works for push plus deep link
            try {
                Uri data = i.getData();
                if (data == null) {
                    // gcm push
                    objType = i.getStringExtra("objType");
                    objId = i.getStringExtra("objId");
                } else {
                    // plus deep link
                    objType = data.getHost();
                    objId = data.getQueryParameter("objid");
                }
            } catch (NullPointerException e) {
                // do nothing
            }

        }

        if (objType == null)
            Util.ActivityHelper.startActivity(this, HomeActivity.class);
        else
            Util.ActivityHelper.parseDeepLinking(this, objType, objId);

        // The activity always finishes after handing off, so it never stays in the back stack.
        finish();
    }
}
