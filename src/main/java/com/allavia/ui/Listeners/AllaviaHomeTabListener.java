package com.allavia.ui.Listeners;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.ui.HomeActivity;

/**
 * Each tab owns one fragment, found by tag. It is created on the first selection and removed when
 * the tab is unselected.
 */
public class AllaviaHomeTabListener<T extends SherlockFragment> implements ActionBar.TabListener {
    private SherlockFragment mFragment;
    private final AllaviaSherlockFragmentActivity mActivity;
    private final String mTag;
    private final Class<T> mClass;

    /** Constructor.
      * @param activity  The host Activity, used to instantiate the fragment
      * @param tag  The identifier tag for the fragment
      * @param clz  The fragment's Class, used to instantiate the fragment
      */
    public AllaviaHomeTabListener(Activity activity, String tag, Class<T> clz) {
        // The activity must be a AllaviaSherlockFragmentActivity, and a HomeActivity for
        // onTabSelected, or the cast throws.
        mActivity = (AllaviaSherlockFragmentActivity)activity;
        mTag = tag;
        mClass = clz;
    }

    /* The following are each of the ActionBar.TabListener callbacks */

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    	
    	if(mActivity != null)
    		mActivity.isSearchVisible();
    	
        // Check if the fragment is already initialized
        SherlockFragment preInitializedFragment = (SherlockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
        // Looking up by tag first reuses a fragment the manager already holds instead of adding a
        // duplicate.
        if (preInitializedFragment == null) {
            // If not, instantiate and add it to the activity
            mFragment = (SherlockFragment)SherlockFragment.instantiate(mActivity, mClass.getName());
            ft.add(R.id.content_frame, mFragment, mTag);
        } else {
            // If it exists, simply attach it in order to show it
            ft.attach(preInitializedFragment);
        }
        
        ((HomeActivity)mActivity).tabChanged(tab.getPosition());
        
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    	// Check if the fragment is already initialized
    	SherlockFragment preInitializedFragment = (SherlockFragment)mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
        // Removing rather than detaching destroys the fragment, so the next selection builds a
        // fresh one.
        if (preInitializedFragment != null) {
            // pre-initialized, simply remove it.
            ft.remove(preInitializedFragment);
        } else if (mFragment != null) {
            ft.remove(mFragment);
        }
    }

    /**
     * Reselecting the current tab does nothing.
     */
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
