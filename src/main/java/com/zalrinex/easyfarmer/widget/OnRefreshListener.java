package com.zalrinex.easyfarmer.widget;

/**
 * Callbacks for a pull-to-refresh list: one for refresh, one for loading more at the bottom.
 */
public interface OnRefreshListener {

	/**
	 * onRefresh Refresh method invoked on RefreshList
	 */
	public void onRefresh();

	/**
	 * onLoadMoring Method will be called when ListView scroll to the bottom
	 * using to loading more data
	 */
	public void onLoadMoring();
}
