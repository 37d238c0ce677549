package com.allavia.interfaces;

/**
 * Told by LikeOnClickListener whenever the liked state is set: on the tap, and again with the old
 * state when the call fails.
 */
public interface LikeCallBack {
	void didLikeImage();
	void didUnlikeImage();
}
