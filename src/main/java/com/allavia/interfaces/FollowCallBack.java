package com.allavia.interfaces;

import android.widget.ToggleButton;

/**
 * Told by FollowOnClickListener whenever its button's follow state is set: on the tap, and again
 * with the old state when the call fails.
 */
public interface FollowCallBack {
	void didFollow(ToggleButton button);
	void didUnFollow(ToggleButton button);
}
