/*
 * Hosts an InviteEmailSMS fragment that gets the launching intent's extras as its arguments, and
 * forwards every activity result to that fragment, found by its "InviteEmailSMS" tag.
 */
package com.allavia.ui;

import android.content.Intent;
import android.os.Bundle;

import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.fragment.InviteEmailSMS;

public class InviteEmailSMSActivity extends AllaviaSherlockFragmentActivity {
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
       
        Intent i = getIntent();
        Bundle b = i.getExtras();
        
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
        	
        	InviteEmailSMS fragment = new InviteEmailSMS();
        	fragment.setArguments(b);
        	getSupportFragmentManager()
        		.beginTransaction()
        		.add(R.id.fragmentFrame, fragment, "InviteEmailSMS")
        		.commit();
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// This tag must match the one used in the add transaction in onCreate.
		InviteEmailSMS frag = (InviteEmailSMS) getSupportFragmentManager().findFragmentByTag("InviteEmailSMS");
				
		if(frag != null) {
			frag.onActivityResult(requestCode, resultCode, data);
		}

	}
}
