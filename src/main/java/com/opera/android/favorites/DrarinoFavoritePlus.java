package com.opera.android.favorites;

import com.opera.android.EventDispatcher;
import com.opera.android.SpeedDialFarmPage;
import com.opera.android.custom_views.ThumbnailImageView;
import com.opera.android.speeddialfarm.SpeedDialFarmCacheEvent;
import com.opera.android.statistic.EventLogger;
import com.drarino.browser.R;

public class DrarinoFavoritePlus extends ActionFavorite {

	static class EventHandler {
		final DrarinoFavoritePlus plus;
		EventHandler(DrarinoFavoritePlus favorite) {
			plus = favorite;
		}

		/**
		 * New data shows a badge of 1 until it is loaded; other cache events are ignored.
		 */
		public void onCacheEvent(SpeedDialFarmCacheEvent event) {
			switch (event.type) {
			case NEW_DATA_DETECTED:
				plus.setUnreadCount(1);
				break;

			case NEW_DATA_LOADED:
				plus.setUnreadCount(0);
				break;
				
			default:
				break;
			}
		}
	}

	private String title;

	private int count;

	public DrarinoFavoritePlus() {
		// No Bream stream and id 0. The handler stays registered for the item's lifetime.
		super(null, 0);
		EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
	}

	@Override
	public void activate() {
		EventDispatcher.post(new FavoriteActivateOperation(this));		
		EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
				EventLogger.Name.PLUS.getValue());
	}

	public void setUnreadCount(int count) {
		// Posts only on a real change, so repeated events cause no redundant updates.
		if (this.count != count) {
			this.count = count;
			EventDispatcher.post(new NotificationUpdateEvent(getPageId()));
		}
	}

	@Override
	protected void loadThumbnail(ThumbnailImageView image) {
		image.setSize(R.drawable.favorite_plus);
	}

	@Override
	public void setVisualState(Favorite.VisualState state) {
		// Ignores REMOVED, so the plus item never looks removed.
		if (state != Favorite.VisualState.REMOVED) super.setVisualState(state);
	}
	
	public boolean isDraggable() {
		return false;
	}

	public boolean isSwipeable() {
		return false;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() { return title; }

	public int getChildCount() {
		return 0;
	}

	@Override
	public String getUrl() {
		return null;
	}

	public void onDestroy() {
	}

	public boolean isVisible() {
		return true;
	}

	@Override
	public String getPageId() {
		// This URL is the key in the plus item's notification updates.
		return SpeedDialFarmPage.getDefaultUrl();
	}

	@Override
	public int getBadgeCount() { return count; }

    @Override
    public DrarinoFavNotification.NotifyType getNotifyType() {
        return DrarinoFavNotification.NotifyType.COUNTER;
    }
}
