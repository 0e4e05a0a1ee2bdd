/*
 * Contract for a start page view: creating and refreshing or resetting it, reporting its title,
 * content height and visibility, exposing a fullscreen view, and taking header, footer, edit mode,
 * fullscreen mode, padding and offsets.
 */
package com.opera.android.startpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface StartPageViewProvider {

	View createView(LayoutInflater inflater, ViewGroup parent);

	void refresh();

	void reset();

	String getTitle(Context context);

	int getContentHeight();

	boolean isShowing();
	
	FullscreenStartPageView getFullscreenView();

	void setHeaderView(View view);

	void setFooterView(View view);

	void setEditable(boolean editable);

	void setFullscreen(boolean fullscreen);

	void setPadding(int side, int top);

	void setScrollOffset(int offset);

	void setBottomOffset(int offset);

}
