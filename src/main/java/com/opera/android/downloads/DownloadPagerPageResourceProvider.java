/*
 * Contract that each downloads pager page implements: it builds its view, reports its title and
 * counts, and receives lifecycle and visibility callbacks from the adapter.
 */
package com.opera.android.downloads;

import android.view.View;

 interface DownloadPagerPageResourceProvider {
	public View createView();
    public String getTitle();
	public void onDestroy();
	public View getHeaderView();
	public View getContentView();
	public void setVisibleToUser(boolean visibleToUser);
	public int getItemCount();
	public void onPause();
	public int getPendingCount();
	public void onResume();
}
