package com.opera.android.favorites;

import org.json.JSONObject;

/**
 * Posted when a favorite is removed: data holds its url, or for a folder the urls of all leaves
 * beneath it.
 */
public class FavoriteUrlRemovedEvent {
    public final JSONObject data;

    public FavoriteUrlRemovedEvent(JSONObject data) {
        this.data = data;
    }
}
