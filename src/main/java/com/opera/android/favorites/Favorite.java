/*
 * Abstract base for favorite grid entries: subclasses supply id, title, URL, order and thumbnail,
 * while the base keeps the parent container, a visual state with one change listener, and a list
 * of update listeners. The onXxxChanged hooks fan a reason out to those listeners, and save
 * notifies the FavoriteManager's listeners instead. Capability flags default to selectable,
 * draggable, swipeable and editable, and not pinned, fixed, container or action. URL matching and
 * root-folder checks are built on getUrl and the container reference.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.UrlUtils;
import com.drarino.browser.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Favorite {
    /**
     * Raw list of FavoriteListener objects; addListener and removeListener assert against
     * duplicates and unknown listeners, but with assertions off a duplicate is added and notified
     * twice.
     */
    private final List listeners = new LinkedList();
    /**
     * Only one visual-state listener is kept; setting another replaces it, and null removes it.
     */
    private VisualStateChangeListener visualStateListener;
    private VisualState visualState = VisualState.DEFAULT;
    /**
     * Set by setContainer and null until then, which makes isInRootFolder false.
     */
    private FavoriteContainer container;

    public abstract int getId();

    public abstract void activate();

    public abstract void bindView(Context context, View view);

    public abstract void recycleView(View view);

    public abstract String getTitle();

    public abstract void setTitle(String title);

    public abstract String getThumbnailUrl();

    public abstract FavoriteAdapterUI.Type getViewType();

    public abstract String getUrl();

    public abstract int getOrder();

    public int getBadgeCount() {
        return 0;
    }

    public DrarinoFavNotification.NotifyType getNotifyType() {
        return DrarinoFavNotification.NotifyType.UNKNOWN;
    }

    public boolean isAction() {
        return false;
    }

    /**
     * The key under which this favorite's notifications are kept.
     */
    public String getPageId() {
        return getUrl();
    }

    public boolean isContainer() {
        return false;
    }

    /**
     * The id the pushed source gave this favorite, or 0 for one the user added.
     */
    public int getPushId() {
        return 0;
    }

    public static enum VisualState {
        DEFAULT,
        DRAGGED,
        FOLDER_TRANSFORM,
        REMOVED;
    }

    public void setVisualState(VisualState visualState) {
        // Repeating the current state returns early, so the listener hears only real transitions.
        if (this.visualState == visualState)
            return;
        this.visualState = visualState;
        notifyVisualStateChanged();
    }

    public VisualState getVisualState() {
        return visualState;
    }

    public boolean isPinned() {
        return false;
    }

    public boolean isFixed() {
        return false;
    }

    public boolean isInRootFolder() {
        // Compares ids with the manager's root rather than references; a favorite with no
        // container is never in the root folder.
        return container != null && container.getId() == FavoriteManager.getInstance().getRoot().getId();
    }

    public static enum UpdateReason {
        FAVORITE_ADDED, FAVORITE_REMOVED, FAVORITE_MOVED, TITLE_CHANGED, URL_CHANGED, ICON_CHANGED, THUMBNAIL_CHANGED
    }

    public static interface FavoriteListener {

        void onFavoriteUpdated(Favorite favorite, UpdateReason reason);
    }

    public static interface VisualStateChangeListener {

        void onVisualStateChanged(Favorite favorite, VisualState visualState);
    }

    void bindStatOverlay(View view) {
        FavoriteStatView overlay = (FavoriteStatView) view.findViewById(R.id.grid_item_overlay);
        if (overlay != null)
            overlay.setFavorite(this);
    }

    public void save() {
        // Notifies the manager-level listeners, separately from the per-favorite listeners reached
        // by notifyListeners.
        for (Iterator iterator = FavoriteManager.getInstance().listeners.iterator(); iterator.hasNext();)
            ((FavoriteManager$Listener) iterator.next()).onFavoriteUpdated(this);
    }

    public void addListener(FavoriteListener listener) {
        assert !listeners.contains(listener);
        listeners.add(listener);
    }

    public void removeListener(FavoriteListener listener) {
        assert listeners.contains(listener);
        listeners.remove(listener);
    }

    public void setVisualStateChangeListener(VisualStateChangeListener listener) {
        this.visualStateListener = listener;
    }

    /**
     * Passes the given favorite, not necessarily this one, to each registered listener in
     * insertion order.
     */
    protected void notifyListeners(Favorite favorite, UpdateReason reason) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            FavoriteListener listener = (FavoriteListener) iterator.next();
            listener.onFavoriteUpdated(favorite, reason);
        }
    }

    public void setContainer(FavoriteContainer container) {
        this.container = container;
    }

    public boolean matches(String url, boolean matchWww) {
        // An empty or null url never matches; otherwise it matches the stored URL directly, or,
        // when matchWww is true, the stored URL after DrarinoUrlUtils.normalizeUrl.
        return !TextUtils.isEmpty(url)
                && (UrlUtils.isSameUrl(url, getUrl()) || (matchWww && UrlUtils.isSameUrl(url,
                        DrarinoUrlUtils.normalizeUrl(getUrl()))));
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean isSwipeable() {
        return true;
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * Called when the favorite is torn down.
     */
    public void onDestroy() {
    }

    /**
     * Same as isInRootFolder unless a subclass overrides it.
     */
    public boolean isRootLevel() {
        return isInRootFolder();
    }

    public boolean matchesUrl(String url) {
        return matches(url, false);
    }

    private void notifyVisualStateChanged() {
        if (visualStateListener != null)
            visualStateListener.onVisualStateChanged(this, visualState);
    }

    void onTitleChanged() {
        notifyListeners(this, UpdateReason.TITLE_CHANGED);
    }

    void onUrlChanged() {
        notifyListeners(this, UpdateReason.URL_CHANGED);
    }

    void onIconChanged() {
        notifyListeners(this, UpdateReason.ICON_CHANGED);
    }

    void onThumbnailChanged() {
        notifyListeners(this, UpdateReason.THUMBNAIL_CHANGED);
    }

    public FavoriteContainer getContainer() {
        return container;
    }
}
