package com.allavia.interfaces;

/**
 * Receives the button pressed in an alert shown by Util.ActivityHelper.showAlert.
 */
public interface AlertCallBack {
	void didPressPositiveButton();
	void didPressNegativeButton();
}
