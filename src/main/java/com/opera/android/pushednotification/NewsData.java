package com.opera.android.pushednotification;

import android.graphics.Bitmap;

import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.HttpHandlerHelper$BitmapResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cached data for news
 */
public class NewsData {

    /**
     * hours between each notification
     */
    private final double intervalHours;

    /**
     * total notification number
     */
    private final int repeatCount;

    /**
     * list of items included in the data
     */
    private final List items;

    /**
     * @param jsonData json data string including all data for news.
     * @throws JSONException
     * @throws IllegalArgumentException if invalid jsonData
     */
    public NewsData(String jsonData) throws JSONException {
        // Items keep insertion order, image entries first and content entries after. NewsLayout
        // reads index 0 as the header, so with no images the first content entry becomes the
        // header.
        items = new ArrayList();
        JSONObject data = new JSONObject(jsonData);
        JSONObject msg = data.getJSONObject("msg");
        // Only template 1 is understood. Any other value throws IllegalArgumentException.
        int tpl = msg.getInt("tpl");
        switch (tpl) {
            case 1:
                // Defaults are 1 hour and 10 repeats when a key is absent or not numeric.
                intervalHours = msg.optDouble("ckinterval", 1);
                repeatCount = msg.optInt("cknums", 10);

                //images
                if (!msg.isNull("img")) {
                    JSONArray imgList = msg.getJSONArray("img");
                    for (int i = 0; i < imgList.length(); i++) {
                        JSONObject image = imgList.getJSONObject(i);
                        String imgUrl = image.getString("src");
                        String title = image.getString("title");
                        String url = image.getString("url");
                        // Downloads on the calling thread and blocks it, so construct this off the
                        // UI thread, as NewsView$1 does. A failed download aborts the whole
                        // construction.
                        Bitmap bitmap = downloadBitmap(imgUrl);
                        if (bitmap == null) {
                            throw new IllegalArgumentException("illegal tpl: " + tpl);
                        }
                        addItem(title, url, null, bitmap);
                    }
                }

                //content
                if (!msg.isNull("content")) {
                    JSONArray contentList = msg.getJSONArray("content");
                    for (int i = 0; i < contentList.length(); i++) {
                        JSONObject content = contentList.getJSONObject(i);
                        String title = content.getString("title");
                        String brief = content.getString("brief");
                        String url = content.getString("url");
                        addItem(title, url, brief, null);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("illegal tpl: " + tpl);
        }
    }

    private Bitmap downloadBitmap(String url) {
        HttpHandler helper = new HttpHandler(url);
        return (Bitmap) helper.execute(new HttpHandlerHelper$BitmapResponseHandler());
    }

    /**
     * add an item containing a title, url, brief description, and a bitmap
     */
    private void addItem(String title, String url, String brief, Bitmap bitmap) {
        HashMap item = new HashMap();
        item.put("title", title);
        item.put("url", url);
        if (brief != null) {
            item.put("brief", brief);
        }
        if (bitmap != null) {
            item.put("bitmap", bitmap);
        }
        items.add(item);
    }

    /**
     * See params of constructor
     *
     * @return notification interval in milliseconds
     */
    public long getIntervalMillis() {
        // Example: 1.5 hours gives 5,400,000 ms and 0.25 gives 900,000. The cast drops fractions
        // of a millisecond.
        return (long) (intervalHours * 3600 * 1000);
    }

    /**
     * @param index position of the item in data list. 0 is the header, the following ones are items
     * @param key   possible keys: title, url, brief, bitmap.
     *              title for both header title and item titles,
     *              brief for item descriptions,
     *              bitmap for header image
     * @return the value, or null if there is no item at that position
     */
    public Object getItemValue(int index, String key) {
        // An index past the end or a key not stored gives null. A negative index is not guarded
        // and makes the list throw.
        return index >= items.size() ? null : ((HashMap) items.get(index)).get(key);
    }

    /**
     * See params of constructor
     *
     * @return the repeat count
     */
    public int getRepeatCount() {
        return repeatCount;
    }
}
