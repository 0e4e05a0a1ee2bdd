/*
 * Grid tile for one favorite stored in RecordFacade under favoriteId. Each getter queries the
 * facade when called, bindView fills the tile's image and title, and getBadges asks
 * NotificationManager2 which badges apply to this URL and id. Its view type is always
 * SINGLE_FAVORITE_VIEW_TYPE, so FavoritesGridAdapter opens the title editor for it in edit mode
 * and deletes it without confirmation.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.ThumbnailImageView;
import com.tencent.mtt.R;

import java.util.HashSet;
import java.util.Set;

public class SingleFavoriteItem extends BaseGridItem {

	protected final int favoriteId;
	
	protected SingleFavoriteItem(final int id) {
		favoriteId = id;
	}
	
	@Override
	public String getTitle() {
		return RecordFacade.getInstance().getHost(favoriteId);
	}
	
	@Override
	public void setTitle(String title) {
		RecordFacade.getInstance().setPair(favoriteId, title, null);
	}
	
	@Override
	public int getId() {
		return favoriteId;
	}
	
	@Override
	public int getChildCount() {
		return RecordFacade.getInstance().getTypeCode(favoriteId);
	}
	
	@Override
	public String getThumbnailUrl() {
		String url = RecordFacade.getInstance().getUrl(favoriteId);
		// Falls back to the record's label when it has no URL, so null means both lookups gave
		// null.
		return (url == null ? RecordFacade.getInstance().getLabel(favoriteId) : url);
	}
	
	@Override
	public FavoritesGridAdapter.ViewType getViewType() {
		return FavoritesGridAdapter.ViewType.SINGLE_FAVORITE_VIEW_TYPE;
	}
	
	@Override
	public void onViewRecycled(View view) {
	}
	
	@Override
	public void bindView(Context context, View view) {
		ThumbnailImageView thumbnail = (ThumbnailImageView) view.findViewById(R.id.grid_image);
		updateThumbnail(thumbnail);
		TextView title = (TextView) view.findViewById(com.pw.R.id.title);
		title.setText(getTitle());
	}
	
	/**
	 * A null URL shows the placeholder resource directly; otherwise the placeholder is passed to
	 * loadImage together with the URL.
	 */
	protected void updateThumbnail(ThumbnailImageView thumbnail) {
		String uri = getThumbnailUrl();
		int placeholder = FavoriteManager.getInstance().getPlaceholderResId();
		if (uri != null)
			thumbnail.loadImage(uri, placeholder);
		else
			thumbnail.setSize(placeholder);
	}
	
	@Override
	public void onActivate() {
		RecordFacade.getInstance().deleteRecord(favoriteId);
		if(!isFolder()){
			EventDispatcher.post(new ItemRemovedEvent(this));
		}
	}
	
	@Override
	public String getUrl() {
		return getUrlById(favoriteId);
	}
	
	private static String getUrlById(int id) {
		return RecordFacade.getInstance().getPath(id);
	}

    /**
     * Builds a new set on each call. The two checks are independent, so the result can hold
     * COUNTER, NEW, both or neither, and any non-empty result makes hasBadges true.
     */
    @Override
    public Set<FavoriteEntryTracker.AddMode> getBadges() {
        Set<FavoriteEntryTracker.AddMode> set = new HashSet<>();
        if (NotificationManager2.getInstance().hasNotification(getUrl())) {
            set.add(FavoriteEntryTracker.AddMode.COUNTER);
        }
        if (NotificationManager2.getInstance().hasNotificationId(getId(), getUrl())) {
            set.add(FavoriteEntryTracker.AddMode.NEW);
        }
        return set;
    }
}
