/*
 * Adapter for folder preview thumbnails. Every item, whatever its view type, is inflated from one
 * layout whose root is a ThumbnailImageView and is bound only to the item's thumbnail URL, with
 * the placeholder shown when that URL is null. Because canDrag returns false, getView attaches no
 * click, long-click or touch listeners.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.custom_views.ThumbnailImageView;
import com.tencent.mtt.R;

public class FolderPreviewAdapter extends FavoritesGridAdapter {

    @Override
    protected View createView(Context context, ViewGroup parent, ViewType viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.grid_folder_preview_item, parent, false);
    }

    @Override
    protected void bindView(Context context, View view, BaseGridItem item) {
        // The cast relies on the inflated layout's root being the ThumbnailImageView itself.
        ThumbnailImageView preview = (ThumbnailImageView) view;

        final String url = item.getThumbnailUrl();
        final int placeholder = FavoriteManager.getInstance().getPlaceholderResId();
        if (url != null) {
            preview.loadImage(url, placeholder);
        } else {
            preview.setSize(placeholder);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    protected boolean canDrag() {
        return false;
    }
}
