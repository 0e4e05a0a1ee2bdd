/*
 * History row for one visited page: it adds the URL fetched by id at construction and a favicon,
 * looked up by that URL and scaled to the requested size.
 */
package com.opera.android.history;

import android.graphics.Bitmap;

import com.opera.android.bream.Bream;
import com.opera.android.browser.WebPageFaviconManager;

class DrarinoHistoryItem extends DrarinoHistoryEntry {
    final String url;
    DrarinoHistoryItem(int entryId) {
        super(entryId, EntryType.ITEM);
        url = Bream.instance.api.getHistoryUrl(entryId);
    }

    public Bitmap getFavicon(int w, int h) {
        return WebPageFaviconManager.getInstance()
                .getScaledFavicon(url, w, h);
    }
}
