package com.opera.android.favorites;

import com.opera.android.EventDispatcher;
import com.opera.android.bream.Bream;
import com.opera.android.bream.VMInvokes;
import com.opera.android.browser.TabNavigatedEvent;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import unnamed.BrowserController;
import unnamed.Tab;
import unnamed.TabManager;

public class DrarinoFavNotification implements FavoriteManager$Listener {

    public enum NotifyType {
        UNKNOWN, COUNTER, NEW,
    }

	/**
	 * Created eagerly, and the constructor registers with FavoriteManager, so that manager must be
	 * usable when this class loads.
	 */
	private static final DrarinoFavNotification instance = new DrarinoFavNotification();

	/**
	 * Maps a tab to the favorite it was opened from while that favorite had a notification. Weak
	 * keys let closed tabs drop out without unbinding.
	 */
	private final WeakHashMap<Tab, Favorite> tabFavorites = new WeakHashMap<Tab, Favorite>();
	private TabManager tabManager;

	private DrarinoFavNotification() {
		FavoriteManager.getInstance().addListener(this);
	}

	public static DrarinoFavNotification getInstance() {
		return instance;
	}

	@Override
	public void onFavoriteAdded(Favorite fav) {
		// Ignore
	}

	@Override
	public void onFavoriteUpdated(Favorite fav) {
		// Ignore
	}

	@Override
	public void onFavoriteRemoved(Favorite fav) {
		// Forget tabs bound to the removed favorite
		Iterator<Map.Entry<Tab, Favorite>> iter = tabFavorites.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Tab, Favorite> entry = iter.next();
			// Matches by id rather than identity, so another instance of the same favorite still
			// counts.
			if (fav.getId() == entry.getValue().getId()) iter.remove();
		}
	}

	/**
	 * No-op for an unbound tab; otherwise the notification is cleared once, then the tab is
	 * forgotten.
	 */
	private void unbindTab(Tab tab) {
		Favorite fav = tabFavorites.get(tab);
		if (fav != null) {
			assert hasNotification(fav);
			tabFavorites.remove(tab);
			clearFavorite(fav);
		}
	}

	private void postNotificationUpdate(String favUrl) {
		EventDispatcher.post(new NotificationUpdateEvent(favUrl));
	}

	static class EventHandler {
		final DrarinoFavNotification notification;
		EventHandler(DrarinoFavNotification notification) {
			this.notification = notification;
		}

		public void onTabNavigated(TabNavigatedEvent event) {
			Tab tab = event.tab;
			// Only tabs opened from a favorite can be bound.
			if (tab.getLinkType() == BrowserController.OpenSource.Favorite) notification.unbindTab(tab);
		}

		public void onFavoriteAction(FavoriteActionEvent event) {
			Favorite fav = event.favorite;
			if (hasNotification(fav)) notification.clearFavorite(fav);
		}

		public void onFavoriteActivate(FavoriteActivateOperation event) {
			notification.rememberFavorite(event.favorite);
		}
	}

	/**
	 * Access notification type of favorite.
	 * @param fav Favorite which notification type to query.
	 * @return corresponding notification type.
	 */
	static NotifyType getNotifyType(Favorite fav) {
		return fav.getNotifyType();
	}

	/**
	 * Check if there is a notification associated with favorite.
	 * @param fav Favorite which notification to query.
	 * @return true, if favorite has something to notify, false otherwise.
	 */
	static boolean hasNotification(Favorite fav) {
        // The plus item keeps its badge locally; every other favorite asks the VM.
        if (fav instanceof DrarinoFavoritePlus) {
            return fav.getBadgeCount() > 0;
        }

		return Bream.instance.vm.hasFavNotification(fav.getId(), fav.getPageId());
	}

    /**
     * Count notifications of favorite and its children.
     * @param fav favorite which notification to query.
     * @return notification count(<b>0</b>, if there is no notification).
     */
	static int countNotifications(Favorite fav) {
		int count = 0;
		if (fav.isPinned()) {
			FavoriteContainer children = (FavoriteContainer)fav;
			// The cast assumes every pinned favorite is a FavoriteContainer; the sum recurses
			// through nested containers.
			for (int i = 0, size = children.notifyVisualStateChanged(); i < size; i++) {
				count += countNotifications(children.getFavorite(i));
			}
		} else {
			count = fav.getBadgeCount();
		}

		return count;
	}

    /**
     * Remove any notifications associated with favorite and update its visuals.
     * @param fav Target to clear all notifications.
     */
	final void clearFavorite(Favorite fav) {
		Bream.instance.vm.clearFavNotification(fav.getId(), fav.getPageId());
		postNotificationUpdate(fav.getPageId());
	}

    /**
     * Remember favorite for the active tab, if it has a notification.
     * @param fav Favorite to remember.
     */
	final void rememberFavorite(Favorite fav) {
		// tabManager is set only by attach, so calling this before attach throws
		// NullPointerException.
		Tab tab = tabManager.getCurrentTab();
		if (hasNotification(fav)) tabFavorites.put(tab, fav);
	}

	/**
	 * Call once; every call registers another handler and replaces the VM listener.
	 */
	public void attach(TabManager manager) {
		Bream.instance.vm.setFavNotificationListener(new NotificationListener(this));
		EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
		tabManager = manager;
	}

	static class NotificationListener extends VMInvokes.FavNotificationListener {
		final DrarinoFavNotification notification;
		NotificationListener(DrarinoFavNotification notification) {
			this.notification = notification;
		}

		@Override
		public void onNotificationChanged(String favUrl) {
			notification.postNotificationUpdate(favUrl);
		}
	}
}
