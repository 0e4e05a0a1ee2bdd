/*
 * UI-scope ping with a one-day period whose payload carries the accumulated records plus a
 * snapshot of current settings and favorites. buildPayload first lets the base class serialize the
 * records and enter pending mode, then parses that array back. It appends a second object with the
 * user id, a format version, font sizes, navigation bar position, favorite counts and the ids of
 * pushed favorites still present, and serializes the two-element array.
 */
package com.opera.android.statistic;

import android.content.Context;

import com.opera.android.bream.Bream;
import com.opera.android.favorites.Favorite;
import com.opera.android.favorites.FavoriteContainer;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.favorites.DrarinoFavoritePlus;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NativeBackendUIPing extends NativeBackendPing {

    public NativeBackendUIPing() {
        super(1000 * 60 * 60 * 24); // 1 day
    }

    @Override
    protected String getPingName() {
        return "ui";
    }

    /**
     * Maps a favorite id to Bream's id through its bridge.
     */
    private int convertBreamId(int id) {
        return Bream.instance.bridge.getBreamId(id);
    }

    private void putFavoriteCounts(JSONObject object) throws JSONException {
        FavoriteContainer root = FavoriteManager.getInstance()
                .getRoot();
        int countChild = 0;
        int countTotal = 0;
        // The entry count comes from notifyVisualStateChanged; DrarinoFavoritePlus entries are
        // skipped below.
        int count = root.notifyVisualStateChanged();
        for (int i = 0; i < count; ++i) {
            Favorite fav = root.getFavorite(i);
            // Entries of type DrarinoFavoritePlus are not counted.
            if (fav instanceof DrarinoFavoritePlus) {
                // do nothing
            } else {
                // Entries whose isPinned() is true are cast to FavoriteContainer: each adds one to
                // countTotal and its own entry count to countChild, while other entries add one to
                // countChild. Two plain entries and one pinned entry holding three give 5 items
                // and 1 container.
                if (fav.isPinned()) {
                    FavoriteContainer container = (FavoriteContainer) fav;
                    countChild += container.notifyVisualStateChanged();
                    ++countTotal;
                } else {
                    ++countChild;
                }
            }
        }
        object.put(EventLogger.Name.FAV_ITEM_COUNT.getValue(), countChild);
        object.put(EventLogger.Name.FAV_CONTAINER_COUNT.getValue(), countTotal);
    }

    private void putRemainPushedFavorites(JSONObject object)
            throws JSONException {
        JSONArray childArray = new JSONArray();
        JSONArray subArray = new JSONArray();
        FavoriteContainer root = FavoriteManager.getInstance()
                .getRoot();
        int count = root.notifyVisualStateChanged();
        for (int i = 0; i < count; ++i) {
            Favorite fav = root.getFavorite(i);
            if (fav instanceof DrarinoFavoritePlus) {
                // do nothing
            } else {
                // Unpinned root entries and children of pinned entries go into childArray when
                // pushed; pinned entries that are pushed themselves go into subArray.
                if (!fav.isPinned()) {
                    if (Bream.instance.bridge.isPushedFavorite(fav.getId())) {
                        childArray.put(convertBreamId(fav.getId()));
                    }
                } else {
                    FavoriteContainer container = (FavoriteContainer) fav;
                    if (Bream.instance.bridge.isPushedFavorite(container.getId())) {
                        subArray.put(convertBreamId(container.getId()));
                    }
                    int countSub = container.notifyVisualStateChanged();
                    for (int j = 0; j < countSub; ++j) {
                        Favorite subFav = container.getFavorite(j);
                        if (Bream.instance.bridge.isPushedFavorite(subFav.getId())) {
                            childArray.put(convertBreamId(subFav.getId()));
                        }
                    }
                }
            }
        }
        object.put(EventLogger.Name.REMAIN_PUSHED_FAV.getValue(), childArray);
        object.put(EventLogger.Name.REMAIN_PUSHED_FAV_CONTAINER.getValue(),
                subArray);
    }

    @Override
    public synchronized void buildPayload() throws JSONException {
        // Sets sending and makes the payload a one-element array of the records; it must run first
        // so the snapshot is appended after them.
        super.buildPayload();

        JSONArray array = new JSONArray(payload);
        JSONObject object = new JSONObject();

        Context activity = SystemUtil.getContext();
        object.put(EventLogger.Name.UID.getValue(),
                DeviceInfoUtils.getUid(activity));
        // Fixed payload format version 1.
        object.put(EventLogger.Name.VERSION.getValue(), 1);
        object.put(EventLogger.Name.FONT_SIZE_VALUE.getValue(),
                Bream.instance.getFontSizeValue(
                        SettingsManager.getInstance().getFontSize()));
        object.put(EventLogger.Name.WEBVIEW_FONT_SIZE_VALUE.getValue(),
                SettingsManager.getInstance().getFontSizePercent());
        object.put(EventLogger.Name.NAVI_BAR_POSITON.getValue(),
                SettingsManager.getInstance().isNaviBarAtBottom() ? "bottom" : "top");
        putFavoriteCounts(object);
        putRemainPushedFavorites(object);
        array.put(object);
        // Final payload is the two-element array [records, snapshot].
        payload = array.toString();
    }
}
