package com.opera.android.bream;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bream VM, the app's native scripting engine, which is not rebuilt: no engine
 * library is in this build, so there is no VMEntry (vmEntry stays null) and nothing runs scripts.
 * What the Java side asks of the engine is kept here, in memory: the speed dial favorites tree, the
 * search history, the request ids of the VM's HTTP calls, the font sizes and the listeners. The
 * engine's browsing history, pushed notifications and gift pings have no source without the
 * engine, so they answer empty. The callers name the engine's one call surface by several fields
 * (api, bridge, vm, vmInvokes, invokes, speedDialApi, engine); all of them are the same object.
 */
public class Bream {

    public static final Bream instance = new Bream();

    /** Level that the font size setting starts at; each level is 10% away from it. */
    static final int DEFAULT_FONT_SIZE_LEVEL = 4;
    /** Text size of the default level, in dp. */
    static final float DEFAULT_FONT_SIZE_DP = 16f;

    /** The native VM; none in this build. */
    public final VMEntry vmEntry = null;

    public final Api api = new Api();
    public final Api bridge = api;
    public final Api vm = api;
    public final Api vmInvokes = api;
    public final Api invokes = api;
    public final Api speedDialApi = api;
    public final Api engine = api;

    private final SparseIntArray requests = new SparseIntArray();
    private int lastRequestId;

    Bream() {
    }

    /** The stand-in holds its state from the start. */
    public static boolean isReady() {
        return instance != null;
    }

    /**
     * Registers an HTTP request of the VM and returns the Java id for it, never 0 (0 marks a
     * finished request in BreamHttpHandler).
     */
    public synchronized int registerRequest(int vmRequestId) {
        int id = ++lastRequestId;
        requests.put(id, vmRequestId);
        return id;
    }

    /** The VM's id of a registered request, or -1 once it is released. */
    public synchronized int getVmRequestId(int requestId) {
        return requests.get(requestId, -1);
    }

    public synchronized void releaseRequest(int requestId) {
        requests.delete(requestId);
    }

    /** Pixel size of the page text at a font size level. */
    public float getFontPixelSize(int level) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return DEFAULT_FONT_SIZE_DP * density * (1f + (level - DEFAULT_FONT_SIZE_LEVEL) * 0.1f);
    }

    /** The font size of a level in percent of the default one, as the setting shows it. */
    public int getFontSizeValue(int level) {
        return (level - DEFAULT_FONT_SIZE_LEVEL) * 10 + 100;
    }

    /** Thumbnail URLs are kept absolute, so they resolve to themselves. */
    public String resolveUrl(String url) {
        return url;
    }

    /** One favorite or folder of the tree. */
    static final class Node {
        final int id;
        final boolean folder;
        final int pushId;
        Node parent;
        final List<Node> children = new ArrayList<Node>();
        String title;
        String url;
        String extra;
        byte[] thumbData;

        Node(int id, boolean folder, int pushId, String title, String url) {
            this.id = id;
            this.folder = folder;
            this.pushId = pushId;
            this.title = title;
            this.url = url;
        }
    }

    /** The engine's calls, as its callers make them. */
    public static final class Api {
        /** Id of the top level, which holds the favorites and folders. */
        public static final int ROOT_ID = -1;
        /** Position that places an item after the last one. */
        public static final int END = -1;

        private final Node root = new Node(ROOT_ID, true, 0, "", null);
        private final SparseArray<Node> nodes = new SparseArray<Node>();
        private int lastId;
        private final List<String> searchHistory = new ArrayList<String>();
        private final List<VMInvokes.HistoryListener> historyListeners =
                new ArrayList<VMInvokes.HistoryListener>();
        private VMInvokes.SearchHistoryListener searchHistoryListener;
        private VMInvokes.FavoriteSourceListener favoriteListener;
        private VMInvokes.FavNotificationListener notificationListener;
        private VMInvokes.MarketingClient marketingClient;
        private String legacyBookmarksFolderName;
        private String savedPagesFolderName;
        private int faviconSize;
        private int thumbnailSize;
        private int screenWidth;
        private byte[] keyMaterial;

        Api() {
            nodes.put(ROOT_ID, root);
        }

        // Favorites tree. A position is the id of the item to insert before, or END.

        private Node node(int id) {
            return nodes.get(id);
        }

        private Node container(int id) {
            Node n = node(id);
            return n != null && n.folder ? n : root;
        }

        private static int idOf(Node n) {
            return n != null ? n.id : -1;
        }

        private void insert(Node n, Node parent, int position) {
            Node before = node(position);
            int index = before != null && before.parent == parent
                    ? parent.children.indexOf(before) : parent.children.size();
            parent.children.add(index, n);
            n.parent = parent;
        }

        private int create(int parentId, int position, boolean folder, int pushId, String title,
                String url) {
            Node n = new Node(++lastId, folder, pushId, title, url);
            nodes.put(n.id, n);
            insert(n, container(parentId), position);
            return n.id;
        }

        public synchronized int createFavorite(int parentId, int position, String title, String url) {
            return create(parentId, position, false, 0, title, url);
        }

        /** A folder at the top level, before the given position. */
        public synchronized int createFolder(int position, String title) {
            return create(ROOT_ID, position, true, 0, title, null);
        }

        public synchronized int createPushedFavorite(int parentId, int position, int pushId,
                String title, String url, String extra, byte[] thumbData) {
            int id = create(parentId, position, false, pushId, title, url);
            node(id).extra = extra;
            node(id).thumbData = thumbData;
            return id;
        }

        public synchronized int createPushedFolder(int position, int pushId, String title) {
            return create(ROOT_ID, position, true, pushId, title, null);
        }

        public synchronized void updateFavorite(int id, String title, String extra, byte[] thumbData) {
            Node n = node(id);
            if (n != null) {
                n.title = title;
                n.extra = extra;
                n.thumbData = thumbData;
            }
        }

        /** Moves an item into a folder (ROOT_ID for the top level) before the given position. */
        public synchronized void moveFavorite(int id, int parentId, int position) {
            Node n = node(id);
            Node parent = container(parentId);
            if (n == null || n == root || n == parent || (position == id && n.parent == parent)) {
                return;
            }
            n.parent.children.remove(n);
            insert(n, parent, position);
        }

        /** Deletes an item, a folder with all that it holds. */
        public synchronized void delete(int id) {
            Node n = node(id);
            if (n == null || n == root) {
                return;
            }
            n.parent.children.remove(n);
            forget(n);
        }

        private void forget(Node n) {
            nodes.remove(n.id);
            for (Node child : n.children) {
                forget(child);
            }
        }

        /** Deletes every favorite and folder. */
        public synchronized void clear() {
            for (Node child : new ArrayList<Node>(root.children)) {
                delete(child.id);
            }
        }

        public synchronized int getFirstChild(int id) {
            Node n = node(id);
            return n != null && !n.children.isEmpty() ? n.children.get(0).id : -1;
        }

        public synchronized int getLastChild(int id) {
            Node n = node(id);
            return n != null && !n.children.isEmpty() ? n.children.get(n.children.size() - 1).id : -1;
        }

        public synchronized int getNextSibling(int id) {
            Node n = node(id);
            if (n == null || n.parent == null) {
                return -1;
            }
            int index = n.parent.children.indexOf(n) + 1;
            return index < n.parent.children.size() ? idOf(n.parent.children.get(index)) : -1;
        }

        public int getEndPosition(int containerId) {
            return END;
        }

        /** No special folder (legacy bookmarks, saved pages) exists without the engine's data. */
        public int getSpecialFolderType(int id) {
            return -1;
        }

        public int getLegacyBookmarksFolderId() {
            return 0;
        }

        public int getSavedPagesFolderId() {
            return 0;
        }

        public synchronized String getUrl(int id) {
            Node n = node(id);
            return n != null ? n.url : null;
        }

        public synchronized String getTitle(int id) {
            Node n = node(id);
            return n != null ? n.title : null;
        }

        public String getFavoriteUrl(int id) {
            return getUrl(id);
        }

        public String getFavoriteTitle(int id) {
            return getTitle(id);
        }

        public synchronized void setFavoriteTitle(int id, String title, String extra) {
            Node n = node(id);
            if (n != null) {
                n.title = title;
            }
        }

        /** Index of the item among its folder's items, or -1. */
        public synchronized int getFavoriteOrder(int id) {
            Node n = node(id);
            return n != null && n.parent != null ? n.parent.children.indexOf(n) : -1;
        }

        /** Thumbnails come as data, not as URLs, so there is no thumbnail URL. */
        public String getFavoriteThumbnail(int id) {
            return null;
        }

        public String getFavoriteDefaultThumbnail(int id) {
            return null;
        }

        public synchronized boolean isPushedFavorite(int id) {
            Node n = node(id);
            return n != null && n.pushId != 0;
        }

        public int getBreamId(int id) {
            return id;
        }

        public int getFolderIndex(int containerId) {
            return containerId;
        }

        /** Adds the URL to the end of the folder unless it already holds it. */
        public synchronized void addUrl(int folderIndex, String url) {
            Node parent = container(folderIndex);
            for (Node child : parent.children) {
                if (url.equals(child.url)) {
                    return;
                }
            }
            create(parent.id, END, false, 0, url, url);
        }

        /** Records that the favorite was opened; the engine keeps no count of it here. */
        public void activateFavorite(int id) {
        }

        /** Saved pages are the engine's own files; there are none here. */
        public String getSavedPagePath(int id) {
            return null;
        }

        public void setListener(VMInvokes.FavoriteSourceListener listener) {
            favoriteListener = listener;
        }

        public void setIconSizes(int faviconSize, int thumbnailSize) {
            this.faviconSize = faviconSize;
            this.thumbnailSize = thumbnailSize;
        }

        public void setScreenWidth(int width) {
            screenWidth = width;
        }

        public void setLegacyBookmarksFolderName(String name) {
            legacyBookmarksFolderName = name;
        }

        public void setSavedPagesFolderName(String name) {
            savedPagesFolderName = name;
        }

        // Notifications of favorites: pushed by the engine's server, so there are none.

        public int getFavoriteBadgeCount(int id, String url) {
            return 0;
        }

        public int getFavoriteNotifyType(int id, String url) {
            return 0;
        }

        public boolean hasFavNotification(int id, String pageId) {
            return false;
        }

        public void clearFavNotification(int id, String pageId) {
        }

        public void setFavNotificationListener(VMInvokes.FavNotificationListener listener) {
            notificationListener = listener;
        }

        public void onLegacyBookmarksDestroyed() {
        }

        // Browsing history: recorded by the engine while it loads pages, so it stays empty.

        public synchronized void addHistoryListener(VMInvokes.HistoryListener listener) {
            if (!historyListeners.contains(listener)) {
                historyListeners.add(listener);
            }
        }

        public synchronized void removeHistoryListener(VMInvokes.HistoryListener listener) {
            historyListeners.remove(listener);
        }

        public String getHistoryTitle(int id) {
            return null;
        }

        public String getHistoryUrl(int id) {
            return null;
        }

        public int getHistoryVisitCount(int id) {
            return 0;
        }

        public long getHistoryTimestamp(int id) {
            return 0;
        }

        public void resetMostVisited() {
        }

        /** An earlier version's tabs; this build has none to hand on. */
        public void migrateTabState(VMInvokes.TabStateMigrationListener listener) {
        }

        /** The cache key of a URL: the hex SHA-1 of its text. */
        public String urlToKey(String url) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
                StringBuilder key = new StringBuilder();
                for (byte b : digest) {
                    key.append(String.format("%02x", b & 0xff));
                }
                return key.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        // Search history, oldest first.

        /** Adds a query as the newest entry; an earlier equal entry is dropped. */
        public void addSearchHistory(String query) {
            VMInvokes.SearchHistoryListener listener;
            synchronized (this) {
                searchHistory.remove(query);
                searchHistory.add(query);
                listener = searchHistoryListener;
            }
            if (listener != null) {
                listener.onHistoryChanged();
            }
        }

        public synchronized int[] getSearchHistoryIds() {
            int[] ids = new int[searchHistory.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = i;
            }
            return ids;
        }

        public synchronized String getSearchHistoryEntry(int id) {
            return id >= 0 && id < searchHistory.size() ? searchHistory.get(id) : null;
        }

        public void clearSearchHistory() {
            VMInvokes.SearchHistoryListener listener;
            synchronized (this) {
                searchHistory.clear();
                listener = searchHistoryListener;
            }
            if (listener != null) {
                listener.onHistoryChanged();
            }
        }

        public void setSearchHistoryListener(VMInvokes.SearchHistoryListener listener) {
            searchHistoryListener = listener;
        }

        // Gift pings: run by the engine's scripts, so no ping goes out.

        public void setMarketingClient(VMInvokes.MarketingClient client) {
            marketingClient = client;
        }

        public void onEvent(int type, long first, long second, String text) {
        }

        /**
         * Secret of this installation that keys the app's encrypted preferences: made once at
         * random and kept in the app's preferences.
         */
        public synchronized byte[] getKeyMaterial() {
            if (keyMaterial == null) {
                // The running application; the engine needed none, so its callers hand none in.
                SharedPreferences prefs = ActivityThread.currentApplication()
                        .getSharedPreferences("bream", Context.MODE_PRIVATE);
                String stored = prefs.getString("key_material", null);
                if (stored != null) {
                    keyMaterial = Base64.decode(stored, Base64.NO_WRAP);
                } else {
                    keyMaterial = new byte[32];
                    new SecureRandom().nextBytes(keyMaterial);
                    prefs.edit().putString("key_material",
                            Base64.encodeToString(keyMaterial, Base64.NO_WRAP)).commit();
                }
            }
            return keyMaterial;
        }
    }
}
