/*
 * Contract for the component that owns the browser's tabs. It creates, opens, selects, hides,
 * closes and lists them, and it captures or restores all of them as a State that writes and reads
 * itself through data streams.
 */
package com.opera.android.browser;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public interface TabManager {
	public interface State {
		public void writeTo(DataOutputStream out) throws IOException;

		public void readFrom(DataInputStream in) throws IOException;
	}

	Activity getActivity();

	void registerPageFactory(String name, OperaPageFactory factory);

	/**
	 * SessionRestore passes false here when capturing the state it saves to disk.
	 */
	State captureState(boolean preview);

	void restoreState(State state);

	void onLowMemory();

	String resolveUrl(String url);

	int getTabCount();

	void clearTabs();

	/**
	 * Returns a raw List; callers cast its elements to Tab.
	 */
	List getTabs();

	void closeTab(Tab tab);

	void closeTabAt(int position);

	void discardTab(Tab tab);

	void removeTabAt(int position);

	Tab createTab(boolean userInitiated, String url, Browser.UrlOrigin origin);

	Tab openTab(Tab parent, boolean userInitiated, String url,
			Browser.UrlOrigin origin);

	Tab getActiveTab();

	void scrollTo(float x, float y);

	void selectTab(Tab tab);

	void selectTabAt(int position);

	void hideTab(Tab tab);
}
