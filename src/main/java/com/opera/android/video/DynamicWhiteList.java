/*
 * Keeps the remembered video items in memory and saves them to a private file. Items are looked up
 * by a page-url prefix on the same host. Adding a new item schedules a save 5 seconds later, and a
 * burst of additions merges into one save. The save runs on an AsyncTask over a copy of the list
 * and writes a versioned binary file through a temporary file and a rename. Loading replaces the
 * whole list, and every loaded item comes back marked started.
 */
package com.opera.android.video;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Persistent database of videos that have been seen.

class DynamicWhiteList {

    static class Item {
        public Item(String pageUrl, String videoType, String videoUrl, String player, boolean reported) {
            this.pageUrl = pageUrl;
            this.videoUrl = videoUrl;
            this.player = player;
            this.type = videoType;
            this.reported = reported;
        }

        /**
         * Fields are written in the fixed order pageUrl, type, player, reported, videoUrl, and
         * readFrom must read them in the same order. Null or empty strings are written as "".
         */
        void writeTo(DataOutputStream out) throws IOException {
            out.writeUTF(TextUtils.isEmpty(pageUrl) ? "" : pageUrl);
            out.writeUTF(TextUtils.isEmpty(type) ? "" : type);
            out.writeUTF(TextUtils.isEmpty(player) ? "" : player);
            out.writeBoolean(reported);
            out.writeUTF(TextUtils.isEmpty(videoUrl) ? "" : videoUrl);
        }

        void readFrom(DataInputStream in) throws IOException {
            pageUrl = in.readUTF();
            type = in.readUTF();
            player = in.readUTF();
            reported = in.readBoolean();
            videoUrl = in.readUTF();
            // Loaded items count as already started, so a remembered qvod video does not play by
            // itself after a load. Strings saved as "" come back as "", not null.
            started = true;
        }

        Item() {}

        String pageUrl;
        String videoUrl;
        String player;
        String type;
        boolean reported;

        // Set when the video is started and not
        // needed to be started again
        boolean started = false;

        // Set when the video was dismissed for this url
        boolean dismissed = false;
    }

    private List<Item> items = new ArrayList<Item>();

    /**
     * Returns the first match in insertion order. Only the prefix is compared, so a stored page
     * ending in /show/1 also matches /show/1?t=5 and /show/10 on the same host.
     */
    Item findItem(String videoPageUrl) {
        if (videoPageUrl == null) {
            return null;
        }

        // A page is taken as the playback page of a remembered video
        // when its url starts with the page url the video was
        // remembered with and both are on the same host.

        String videoPageHost = hostOf(videoPageUrl);
        // A url with no parsable host never matches.
        if (TextUtils.isEmpty(videoPageHost)) {
            return null;
        }

        for (Item item : items) {
            if (TextUtils.isEmpty(item.pageUrl)) {
                continue;
            }
            if (videoPageUrl.startsWith(item.pageUrl)
                    && videoPageHost.equalsIgnoreCase(hostOf(item.pageUrl))) {
                return item;
            }
        }
        return null;
    }

    private static String hostOf(String url) {
        try {
            // Any exception while parsing gives null, which callers treat as no host.
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    void addOrUpdate(Item item) {
        for (Item existingItem : items) {
            // For an existing page, only the started and dismissed flags are copied, and no save
            // is scheduled, because the saved fields do not change.
            if (UrlUtils.isSameUrl(existingItem.pageUrl, item.pageUrl)) {
                existingItem.started = item.started;
                existingItem.dismissed = item.dismissed;
                return;
            }
        }
        items.add(item);

        scheduleSave();
    }

    /**
     * Writes a copy of the items off the main thread. onPostExecute clears saveTask on the main
     * thread, which lets the next save begin.
     */
    static class AsyncSaveTask extends AsyncTask<Item, Void, Void> {
        final DynamicWhiteList whiteList;

        AsyncSaveTask(DynamicWhiteList whiteList) {
            this.whiteList = whiteList;
        }

        @Override
        protected Void doInBackground(Item... items) {
            whiteList.saveItems(items);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            whiteList.saveTask = null;
        }
    }
    /**
     * Non-null while a save is in flight; it is read and written only on the main thread.
     */
    AsyncSaveTask saveTask = null;
    final Handler handler = new Handler(Looper.getMainLooper());

    final Runnable saveRunnable = new Runnable() {
        @Override
        public void run() {
            if (saveTask != null) {
                // A save is still running, check again later
                handler.postDelayed(saveRunnable, 5000);
                return;
            }
            startAsyncSave();
        }
    };

    final void startAsyncSave() {
        saveTask = new AsyncSaveTask(this);
        // The array is a new copy of the list, so items added afterwards wait for the next save,
        // though the Item objects are shared.
        saveTask.execute(items.toArray(new Item[items.size()]));
    }

    private void scheduleSave() {
        // Removing the pending run first makes each addition push the save back, so it runs 5
        // seconds after the last addition.
        handler.removeCallbacks(saveRunnable);
        handler.postDelayed(saveRunnable, 5000);
    }

    void resetItem(String pageUrl) {
        Item item = findItem(pageUrl);
        if (item != null) {
            // Start new playback sequence, reset the flags
            item.started = false;
            item.dismissed = false;
        }
    }

    private static final String DATABASE_NAME = "videolist";
    /**
     * Written first; loadItems ignores a file with any other version.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * File layout: int version, int item count, then each item as written by writeTo. It is
     * written to a .tmp file first and then renamed over the real one.
     */
    private void saveItems(Item[] itemsToSave) {
        DataOutputStream out = null;
        FileOutputStream fos;
        Context context = SystemUtil.getApplicationContext();
        try {
            fos = context.openFileOutput(DATABASE_NAME + ".tmp", android.content.Context.MODE_PRIVATE);
            out = new DataOutputStream(new BufferedOutputStream(fos));
            out.writeInt(DATABASE_VERSION);
            out.writeInt(itemsToSave.length);
            for (Item item : itemsToSave) {
                item.writeTo(out);
            }
            out.flush();

            // Forces the bytes to disk before the rename, so the real file is not replaced by a
            // partly written one.
            fos.getFD().sync();

            // Replace the old file with the temporary file.
            if (!context.getFileStreamPath(DATABASE_NAME + ".tmp").renameTo(
                    context.getFileStreamPath(DATABASE_NAME))) {
                // If the rename fails, the previous file stays as it was and the .tmp file is left
                // behind.
                OpLog.error("DynamicWhiteList", "Couldn't rename " + DATABASE_NAME + ".tmp to " + DATABASE_NAME);
            }
        } catch (Exception e) {
            OpLog.error("DynamicWhiteList", "Failed to save state: " + e.getMessage());

            // If save failed, dont keep temporary state file
            File file = context.getFileStreamPath(DATABASE_NAME + ".tmp");
            if (file.exists()) {
                if (!file.delete()) {
                    OpLog.error("DynamicWhiteList", "Failed to delete temporary state file " + DATABASE_NAME + ".tmp");
                }
            }

        } finally {
            // out is null if opening failed; closing it also closes the file stream under it.
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * The list is replaced only after every item has been read, so a wrong version, a missing file
     * or a read error leaves the current items untouched.
     */
    private void loadItems() {
        DataInputStream in = null;
        FileInputStream fis;
        Context context = SystemUtil.getApplicationContext();
        try {
            fis = context.openFileInput(DATABASE_NAME);
            in = new DataInputStream(new BufferedInputStream(fis));
            if (in.readInt() != DATABASE_VERSION) {
                return;
            }
            ArrayList<Item> newItems = new ArrayList<Item>();
            int itemCount = in.readInt();
            for (int i = 0; i < itemCount; ++ i) {
                Item item = new Item();
                item.readFrom(in);
                newItems.add(item);
            }
            // Items added in memory before the load are dropped.
            items = newItems;
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            OpLog.error("DynamicWhiteList", "load failed: " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    void loadOrDelete(boolean load) {
        if (load) {
            loadItems();
        } else {
            // Later additions schedule a save that writes the file again.
            SystemUtil.getApplicationContext().deleteFile(DATABASE_NAME);
        }
    }
}
