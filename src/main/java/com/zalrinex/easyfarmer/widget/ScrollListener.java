package com.zalrinex.easyfarmer.widget;

/**
 * Callback of RefreshListView when the user moves the list content upward.
 */
public interface ScrollListener {

	/**
	 * Called once for each move event in which the finger went up, including during a refresh.
	 */
	public void scrollUp();
}
