/*
 * Grid tile that opens the add-favorite page instead of navigating, drawn with a plus thumbnail.
 * It carries an ADD_FAV_NEW badge whenever AddFavAdapter has a notify icon. An inner listener on
 * the main event group posts a MessageEvent for this tile's URL when favorites change or the
 * add_fav_notify_enabled setting changes, so the badge can be redrawn. Activating the tile first
 * clears a pending badge, then posts the page-replacing action and logs the tap. The tile refuses
 * the REMOVED state, cannot be dragged and reports id 0.
 */
package unnamed;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.ThumbnailImageView;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.tencent.mtt.R;

import java.util.HashSet;
import java.util.Set;

public class FavoriteAddItem extends SingleFavoriteItem {
	private String title;

	public FavoriteAddItem() {
            super(0);
		EventDispatcher.register(new EventListener(), EventDispatcher.Group.Main);
	}

	class EventListener {
		private EventListener() {
		}

		@Subscribe
		public void onNumberChanged(AddFavAdapter.FavoritesChangedEvent event) {
			EventDispatcher.post(new MessageEvent(getUrl()));
		}

		@Subscribe
		public void onSettingChanged(SettingChangedEvent event) {
			// Other setting keys are ignored, so only this toggle triggers a redraw.
			if ("add_fav_notify_enabled".equals(event.key))
				EventDispatcher.post(new MessageEvent(getUrl()));
		}
	}

	@Override
	public Set<FavoriteEntryTracker.AddMode> getBadges() {
		Set<FavoriteEntryTracker.AddMode> badges = new HashSet<>();
		if (AddFavAdapter.getNotifyIcon() != null) {
			badges.add(FavoriteEntryTracker.AddMode.ADD_FAV_NEW);
		}
		return badges;
	}

	@Override
	protected void updateThumbnail(ThumbnailImageView thumbnail) {
		// The plus drawable follows the night-mode setting each time the thumbnail is updated.
		thumbnail.setSize(SettingsManager.getInstance().isNightMode() ?
		R.drawable.favorite_plus_night_mode : R.drawable.favorite_plus
		);
	}

	@Override
	public String getUrl() {
		return SpeedDialFarmController.getAddItemUrl();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean isDraggable() {
		return false;
	}

	@Override
	public void setState(BaseGridItem.ItemState value) {
		if (value == BaseGridItem.ItemState.REMOVED) // the add item cannot be removed
			return;

		super.setState(value);
	}

	@Override
	public boolean isCurrentFolder() {
		return false;
	}

	// Opens the add favorite page.
	@Override
	public void onActivate() {
		// Clears the new-badge before the page is posted.
		isRecentlyClicked();

		ActionEvent fragment = new AddFavPage(new AddFavFragment(),
			ActionEvent.EventType.ReplaceTopContainer);
		fragment.setTag("add_fav_fragment");
		EventDispatcher.post(fragment);

		EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.PLUS.getString());
	}

	/**
	 * Acts only when getBadges reports ADD_FAV_NEW: it clears the adapter's notify icon and posts
	 * a MessageEvent for this tile's URL.
	 */
	private void isRecentlyClicked() {
		if (getBadges().contains(FavoriteEntryTracker.AddMode.ADD_FAV_NEW)) {
			AddFavAdapter.clearNotifyIcon();
			EventDispatcher.post(new MessageEvent(getUrl()));
		}
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getThumbnailUrl() {
		return null;
	}

	@Override
	public void navigateTo() {
		// Do nothing.
	}

	@Override
	public boolean isEditable() {
		return true;
	}
}
