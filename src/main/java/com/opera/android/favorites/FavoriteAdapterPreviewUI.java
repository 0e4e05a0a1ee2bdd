/*
 * Adapter UI for folder previews: a single view type whose inflated layout root is itself the
 * thumbnail image view, filled with the favorite's thumbnail URL or placeholder; dragging is
 * disabled.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.custom_views.ThumbnailImageView;
import com.drarino.browser.R;

public class FavoriteAdapterPreviewUI extends FavoriteAdapterUI {

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	protected View createView(Context context, ViewGroup parent, Type type) {
		assert type == Type.SINGLE_FAVORITE_VIEW_TYPE;
		
		return LayoutInflater.from(context).inflate(R.layout.grid_folder_preview_item, parent, false);
	}

	@Override
	protected void bindFavorite(Context context, View view, Favorite favorite) {
		// The cast relies on grid_folder_preview_item having a ThumbnailImageView as its root,
		// since createView returns the inflated root.
		ThumbnailImageView image = (ThumbnailImageView) view;
		String thumbnailUrl = favorite.getThumbnailUrl();
		int thumbnailResource = FavoriteManager.getInstance().getPlaceholderResId();
		
		if (thumbnailUrl != null) {
			image.loadImage(thumbnailUrl, thumbnailResource);
		} else {
			image.setSize(thumbnailResource);
		}
	}

	@Override
	protected boolean isDraggable() {
		return false;
	}
}
