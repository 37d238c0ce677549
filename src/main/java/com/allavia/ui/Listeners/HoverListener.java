/*
 * Shows the view given to the constructor while a pointer hovers and hides it when the pointer
 * leaves. On Android 4.0 or later a finger hover shows it only after 850 ms, scheduled on a Timer
 * thread and handed to the current activity's UI thread, while other tools and older versions show
 * it at once.
 */
package com.allavia.ui.Listeners;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.allavia.Allavia;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class HoverListener implements View.OnHoverListener{

	private View sView;
	private Timer delayTimer;
	
	public HoverListener(View view){
		sView = view;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onHover(View view, MotionEvent event) {
	   
		boolean handled = true;
    
		switch (event.getAction()) {
	        case MotionEvent.ACTION_HOVER_ENTER:
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            	
	            	// Cancels a delayed show left by an earlier enter; a cancelled Timer cannot
	            	// schedule again, so a new one is made below.
	            	if(delayTimer != null)
	            		delayTimer.cancel();
	            	
	            	int toolType = event.getToolType(0);
	            	if(toolType == MotionEvent.TOOL_TYPE_FINGER){
	            		delayTimer = new Timer();
	            		delayTimer.schedule(new TimerTask(){

							@Override
							public void run() {
								// If there is no current activity when the delay ends, the view is
								// not shown.
								if((Allavia.getInstance() != null) && (Allavia.getInstance().getCurrentActivity() != null))
									Allavia.getInstance().getCurrentActivity().runOnUiThread(new Runnable(){
						            			
												@Override
												public void run() {
													sView.setVisibility(View.VISIBLE);
												}
						            		
						            });
							}
	            			
	            		}, 850);
	            	}else{
	            		sView.setVisibility(View.VISIBLE);
	            	}
	            	
	            } else {
	            	sView.setVisibility(View.VISIBLE);
	            }
	            break;
	        case MotionEvent.ACTION_HOVER_EXIT:
	        	// Cancelling first stops a pending delayed show from making the view visible after
	        	// the pointer has left.
	        	if(delayTimer != null){
	        		delayTimer.cancel();
	        	}
	        	sView.setVisibility(View.GONE);
	            break;
	        // Returning false leaves other hover actions to the view's own handling.
	        default:
	            handled = false;
	            break;
	        }
		
	    return handled;
	}

}
