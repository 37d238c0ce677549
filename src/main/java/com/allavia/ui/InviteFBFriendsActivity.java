/*
 * Hosts a FacebookFriends fragment built from the launching intent's extras, and passes Facebook
 * login results on to the active Facebook session.
 */
package com.allavia.ui;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.fragment.FacebookFriends;

public class InviteFBFriendsActivity extends AllaviaSherlockFragmentActivity {
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
       
        Intent i = getIntent();
        Bundle b = i.getExtras();
        
        // Skipped on recreation, when the fragment manager restores the existing fragment rather
        // than needing a new one.
        if (savedInstanceState == null) {
        	
        	FacebookFriends fragment = new FacebookFriends();
        	fragment.setArguments(b);
        	getSupportFragmentManager()
        		.beginTransaction()
        		.add(R.id.fragmentFrame, fragment, "FacebookFriends")
        		.commit();
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 
		 // Facebook login request code
		 if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			 // Only results carrying the Facebook SDK's authorize request code reach the active
			 // session; results with other request codes are left to the superclass call above.
			 Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		 }
	}
}
