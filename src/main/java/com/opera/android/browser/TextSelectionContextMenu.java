/*
 * Context menu for selected text with Copy and Search items. The generic createPopupMenu casts its
 * info to TextSelectionContextMenuInfo, rebuilds the items, and then lets the base class build the
 * popup.
 */
package com.opera.android.browser;

import android.view.View;

import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.WrappingPopupMenu;
import com.drarino.browser.R;

public class TextSelectionContextMenu extends ContextMenu
{
	public TextSelectionContextMenu(Listener listener)
	{
		super(listener);
	}

	protected void addItems(TextSelectionContextMenuInfo info)
	{
		// Clearing first keeps repeated popups from piling up duplicate items.
		clearItems();
		addItem(R.string.ctx_menu_copy, Action.COPY);
		addItem(R.string.ctx_menu_search, Action.SEARCH);
	}

	@Override
	public WrappingPopupMenu createPopupMenu(OperaMainActivity activity, View view, ContextMenuInfo info)
	{
		return createPopupMenu(activity, view, (TextSelectionContextMenuInfo) info);
	}

	public WrappingPopupMenu createPopupMenu(OperaMainActivity activity, View view, TextSelectionContextMenuInfo info)
	{
		addItems(info);
		return super.createPopupMenu(activity, view, info);
	}
}
