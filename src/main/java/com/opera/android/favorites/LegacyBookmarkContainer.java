/*
 * A favorite container that can't be changed by the user. Its view shows only the title, and it
 * reports the legacy bookmark folder view type. Destroying it runs the base cleanup first and then
 * tells the Bream VM that legacy bookmarks are gone.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.opera.android.bream.Bream;
import com.drarino.browser.R;

public class LegacyBookmarkContainer extends BreamFavoriteContainer {

	public LegacyBookmarkContainer(Bream stream, int id) {
		super(stream,id);
	}

	@Override
	public void bindView(Context context, View view) {
		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setText(getTitle());
	}

	/**
	 * Nothing to release here, since bindView only sets the title text.
	 */
	@Override
	public void recycleView(View view) {

	}

	@Override
	public FavoriteAdapterUI.Type getViewType()
	{
		return FavoriteAdapterUI.Type.LEGACY_BOOKMARK_FOLDER_VIEW_TYPE;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Bream.instance.vm.onLegacyBookmarksDestroyed();
	}

	@Override
	public boolean isDraggable()
	{
		return false;
	}

	@Override
	public boolean isSwipeable() {
		return false;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}
}
