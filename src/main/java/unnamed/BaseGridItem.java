/*
 * Models one entry of a favorites grid. Subclasses supply the title, URL, id, thumbnail and view
 * binding. This base class keeps the parent folder, a drag or removal state reported to one
 * StateListener, and a list of ItemObservers told about property changes. Activation goes through
 * activate(), which checks a clock shared by all items before calling onActivate(). URL and host
 * matching compare a query against getUrl() with UrlUtils, and alias and host checks apply
 * DrarinoUrlUtils.normalizeUrl to the stored URL first.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.UrlUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class BaseGridItem {

    /**
     * Change kinds passed to ItemObserver.onItemChanged. This class itself sends only
     * TITLE_CHANGED, URL_CHANGED, ICON_CHANGED and THUMBNAIL_CHANGED, through its notify helpers.
     */
    public enum ChangeType {
        FAVORITE_ADDED,
        FAVORITE_REMOVED,
        FAVORITE_MOVED,
        TITLE_CHANGED,
        URL_CHANGED,
        ICON_CHANGED,
        THUMBNAIL_CHANGED,
    }

    public interface ItemObserver {

        /**
         * Call on observers when state changes
         * in some of our important properties
         * like title/thumbnail.
         */
        void onItemChanged(BaseGridItem which, ChangeType changeType);
    }

    public interface StateListener {
        void onStateChanged(BaseGridItem item, ItemState state);
    }

    /**
     * Values stored by setState; FavoritesGridAdapter.setItemState writes them from the view side.
     */
    public enum ItemState {
        DEFAULT,
        DRAGGED,
        FOLDER_TRANSFORM,
        REMOVED,
    }

    private FavoriteFolder parentNode;

    /**
     * Observers are kept in registration order and duplicates are kept, so an observer added twice
     * is called twice and removeObserver drops only one copy. Observers must not add or remove
     * observers from inside onItemChanged, because notifyObservers iterates this list directly.
     */
    private final List<ItemObserver> observers = new LinkedList<>();

    private ItemState state = ItemState.DEFAULT;

    /**
     * Holds a single listener: a later setStateListener replaces the earlier one, and null turns
     * state notification off.
     */
    private StateListener stateListener;

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Notifies only on a real transition, so setting DRAGGED twice in a row reports once.
     */
    public void setState(ItemState state) {
        if (this.state != state) {
            this.state = state;
            notifyStateChanged();
        }
    }

    public ItemState getState() {
        return this.state;
    }

    public abstract String getTitle();

    public abstract void setTitle(String title);

    /**
     * Return URL associated with this item.
     */
    public abstract String getUrl();

    public boolean isFolder() {
        return false;
    }

    public abstract int getChildCount();

    public abstract int getId();

    /**
     * @return URL or path for thumbnail
     */
    public abstract String getThumbnailUrl();

    public abstract FavoritesGridAdapter.ViewType getViewType();

    public void addObserver(ItemObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ItemObserver observer) {
        observers.remove(observer);
    }

    /**
     * Static, so the 600 ms window is shared by every item: a tap on one tile also blocks
     * activation of any other tile within that window.
     */
    private static long lastClickTime;

    // Ignores activations that follow the previous one within 600 ms.
    private boolean isRecentlyClicked() {
        // Only accepted activations move lastClickTime forward, so rejected taps do not extend the
        // window. Taps at 0, 500 and 700 ms give accept, reject, accept, since 700 - 0 exceeds
        // 600.
        final long now = SystemClock.uptimeMillis();
        if (now - lastClickTime <= 600) return true;
        lastClickTime = now;
        return false;
    }

    /**
     * Declared final, so subclasses cannot skip the time check; they put their behaviour in
     * onActivate instead.
     */
    public final void activate() {
        if (!this.isRecentlyClicked())
            onActivate();
    }

    public abstract void onActivate();

    /**
     * Bind item's data to the view
     */
    public abstract void bindView(Context context, View view);

    /**
     * Called when the view is unbound from this item.
     */
    public abstract void onViewRecycled(View view);

    /**
     * FavoritesGridAdapter shows the delete button only when this returns true and edit mode is
     * on.
     */
    boolean isVisible() {
        return true;
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isPinned() {
        return false;
    }

    void notifyTitleChanged() {
        notifyObservers(this, ChangeType.TITLE_CHANGED);
    }

    void notifyUrlChanged() {
        notifyObservers(this, ChangeType.URL_CHANGED);
    }

    void notifyIconChanged() {
        notifyObservers(this, ChangeType.ICON_CHANGED);
    }

    void notifyThumbnailChanged() {
        notifyObservers(this, ChangeType.THUMBNAIL_CHANGED);
    }

    public void setParentNode(FavoriteFolder parentNode) {
        this.parentNode = parentNode;
    }

    public FavoriteFolder getParentNode() {
        return parentNode;
    }

    /**
     * True only when a parent is set and its id equals the id of FavoriteManager's root folder; an
     * item with no parent gives false.
     */
    public boolean isCurrentFolder() {
        FavoriteFolder parent = parentNode;
        return (parent != null && parent.getId() == FavoriteManager.getInstance().getRootFolder().getId());
    }

    public boolean isCurrent() {
        return this.isCurrentFolder();
    }

    public void navigateTo() {
        FavoriteManager.getInstance().deleteFavorite(this);
    }

    public boolean matchesUrl(String url) {
        return matchesUrlOrAlias(url, false);
    }

    /**
     * Returns false when either the query or the stored URL is null or empty. Otherwise a direct
     * UrlUtils.isSameUrl match wins. Only when checkAlias is true is the query also compared with
     * DrarinoUrlUtils.normalizeUrl of the stored URL.
     */
    public boolean matchesUrlOrAlias(String url, boolean checkAlias) {
        String thisUrl = getUrl();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(thisUrl)) return false;

        if (UrlUtils.isSameUrl(url, thisUrl)) return true;
        return checkAlias && UrlUtils.isSameUrl(url, DrarinoUrlUtils.normalizeUrl(thisUrl));
    }

    public boolean matchesHost(String host) {
        String thisUrl = getUrl();
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(thisUrl)) return false;

        final String thisHostName = UrlUtils.getHost(DrarinoUrlUtils.normalizeUrl(thisUrl));
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character.
        final boolean containsSubdomain = (host.split("\\.").length > 2);
        return containsSubdomain ?
                thisHostName.toLowerCase(Locale.getDefault()).endsWith(host.toLowerCase(Locale.getDefault())) :
                thisHostName.equalsIgnoreCase(host);
    }

    private void notifyStateChanged() {
        if (stateListener != null)
            stateListener.onStateChanged(this, this.state);
    }

    /**
     * Passes which through unchanged, so observers receive whatever item the caller names, not
     * necessarily this one.
     */
    protected void notifyObservers(BaseGridItem which, ChangeType changeType) {
        for (ItemObserver observer : observers) {
            observer.onItemChanged(which, changeType);
        }
    }

    /**
     * Calls getBadges() on every check, so the cost of a subclass building badges on demand is
     * paid each time; the default empty set gives false.
     */
    public boolean hasBadges() {
        return (getBadges().size() > 0);
    }

    public Set<FavoriteEntryTracker.AddMode> getBadges() {
        return Collections.emptySet();
    }

}
