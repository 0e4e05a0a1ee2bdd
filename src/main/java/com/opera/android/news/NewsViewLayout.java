/*
 * Frame layout serving as a start-page view for the news feed. After inflation it builds a
 * NewsView from its refresh progress, error text and fast scroll button children. Pull offsets,
 * the listener and the header height are forwarded to that NewsView. Becoming active asks the
 * ViewManager to show the discover view.
 */
package com.opera.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.android.browser.FastScrollButton;
import com.opera.android.ViewManager;
import com.opera.android.ViewType;
import com.opera.android.startpage.StartPageListener;
import com.opera.android.startpage.StartPageView;
import com.drarino.browser.R;

public class NewsViewLayout extends FrameLayout implements StartPageView {
	private NewsView newsView;
	
	public NewsViewLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		// Every forwarding method below dereferences newsView, so none of them may be called
		// before inflation finishes.
		newsView = new NewsView(
				getContext(),
				findViewById(R.id.discover_refresh_progress),
				findViewById(R.id.discover_error_text),
				(FastScrollButton) findViewById(R.id.discover_fast_scroll_button));
	}

	@Override
	public void setPullOffsetRaw(final int offset) {
		// The raw and plain pull offset setters both go to the same handler on NewsView, differing
		// only in which of its methods they call.
		newsView.getPullOffsetHandler().setPullOffsetRaw(offset);
	}

	@Override
	public void setActive(final boolean active) {
		// Deactivation is ignored here; only activation triggers a view change.
		if (active) {
			ViewManager.getInstance().showView(ViewType.DISCOVER_VIEW);
		}
	}
	
	@Override
	public void setListener(final StartPageListener listener) {
		newsView.setListener(listener);
	}
	
	@Override
	public View getView() {
		return this;
	}

	@Override
	public int getHeaderHeight() {
		return newsView.getHeaderHeight();
	}

	@Override
	public void setPullOffset(final int offset) {
		newsView.getPullOffsetHandler().setPullOffset(offset);
	}

	public NewsView getNewsView() {
		return newsView;
	}
}
