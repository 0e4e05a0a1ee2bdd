/*
 * Builds the grid of suggested sites that the user can add as favorites, and always ends the grid
 * with a "more" entry. A JSON config is read from a cached file in the private add_fav directory,
 * or from bundled assets when no cached file exists. It is parsed into per-channel suggestion
 * lists, the ordered placeholder channels (one grid slot each), fallback channels and next standby
 * page indexes. rebuildItems fills each slot with the first candidate that is neither a favorite
 * nor already shown, and follows fallbacks and requests standby pages as lists run low.
 * refreshFromServer fetches a new config at most once per day after a successful check, caches it,
 * and posts FavoritesChangedEvent so the notify icon can follow the first suggestion.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.CheckableFrameLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * Adapter of add fav page.
 */
public class AddFavAdapter extends BaseAdapter {

    /// Definitions, used to pick suggestions.
    // Suggestions are grouped into 7 categories,
    // and each item's suggestion may come from one of 7 sources:
    //   5 of the 7 categories are configured by cloud.
    //   All categories (including 2 client-gen placeholders) supports standby.
    // The constant names are the keys used in the cloud config.
    public enum Channel {
        f, u, m, o, n,
        b(true), // client-generated from bookmarks
        h(true); // client-generated from top sites

        /**
         * True only for b and h, whose suggestions are built on the device, so the config never
         * holds a suggestion list or page index for them.
         */
        boolean clientGen;

        Channel() {
            this(false);
        }

        Channel(boolean clientGen) {
            this.clientGen = clientGen;
        }

        /**
         * Returns null for names that are not constants, so unknown channel names in the config
         * are skipped instead of failing the parse.
         */
        static Channel safeValueOf(String val) {
            try {
                return valueOf(val);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Returns a new mutable list in declaration order (f, u, m, o, n) on each call;
         * pickRandomChannels shuffles and slices it in place.
         */
        static List<Channel> allNonClientGenChannels() {
            List<Channel> channels = new LinkedList<Channel>();
            for (Channel c : values()) {
                if (!c.clientGen) {
                    channels.add(c);
                }
            }
            return channels;
        }
    }

    // Events
    public static class FavoritesChangedEvent {
    }

    /**
     * A candidate site for one grid slot. It does not override equals, so the fragment's selection
     * set tracks instances rather than urls.
     */
    static class SiteSuggestion {
        final String url;
        final String name;
        int iconSize;
        Channel channel; // channel this from, for log

        SiteSuggestion(String url, String name, int iconSize, Channel channel) {
            // Nulls are rejected here; the parsers also drop empty url or name strings before
            // constructing.
            if (url == null || name == null) {
                throw new IllegalArgumentException();
            }
            this.url = url;
            this.name = name;
            this.iconSize = iconSize;
            this.channel = channel;
        }

        /**
         * The icon file name, used both in dataDir and under the add_fav assets folder, and
         * matched against the stored notify icon path.
         */
        String getFileName() {
            return StringUtils.digest(this.url) + ".png";
        }

        boolean isPlaceholder() {
            return false;
        }
    }

    /**
     * The trailing grid entry that opens the full favorites UI. Its url is empty and its channel
     * null, and getFileName throws, so icon code must check isPlaceholder first.
     */
    static class MoreEntry extends SiteSuggestion {
        MoreEntry(String name, int iconSize) {
            super("", name, iconSize, null);
        }

        @Override
        String getFileName() {
            throw new UnsupportedOperationException();
        }

        @Override
        boolean isPlaceholder() {
            return true;
        }
    }

    // Static helpers, about notify icon.
    private static Drawable notifyIcon;

    /**
     * Loads the drawable lazily from the stored path and caches it. It returns null when
     * notifications are disabled or no path is stored, and the cached drawable is kept until
     * clearNotifyIcon runs.
     */
    static Drawable getNotifyIcon() {
        if (SettingsManager.getInstance().isAddFavNotifyEnabled()) {
            if (notifyIcon != null) {
                return notifyIcon;
            }

            String path = getNotifyIconPath();
            if (!TextUtils.isEmpty(path)) {
                return notifyIcon = BitmapDrawable.createFromPath(new File(path).getAbsolutePath());
            }
        }

        return null;
    }

    /**
     * Clears both the cached drawable and the stored path, so getNotifyIcon returns null until a
     * new path is stored.
     */
    static void clearNotifyIcon() {
        notifyIcon = null;

        setNotifyIconPath("");
    }

    private static String getNotifyIconPath() {
        return SettingsManager.getInstance().getString("add_fav_notify_icon_path");
    }

    private static void setNotifyIconPath(String path) {
        SettingsManager.getInstance().putString("add_fav_notify_icon_path", path);
    }

    /**
     * Called when an icon download finishes; endsWith matches the bare file name against the
     * stored absolute path, so only the notify icon's own download posts the change event.
     */
    private static void refreshNotifyIfPathMatches(String path) {
        String notifyPath = getNotifyIconPath();
        if (notifyPath != null && notifyPath.endsWith(path)) {
            notifyConfigChanged();
        }
    }

    private static void notifyConfigChanged() {
        EventDispatcher.post(new FavoritesChangedEvent());
    }

    // Member fields
    private final int iconSize;

    private Context context;
    private File dataDir;

    /**
     * Set when the config text came from bundled assets; icons are then read from assets in
     * getView, and downloadIcon does not download them.
     */
    private boolean fromAssets;
    /**
     * Set when the page indexes could not be put into the config JSON; rebuildItems then stops
     * asking pickSuggestion to load standby pages.
     */
    private boolean writeFailed;

    /**
     * Parsed suggestions per cloud channel in config order; client-generated channels are never
     * keys.
     */
    private Map<Channel, List<SiteSuggestion>> suggestionsByChannel = new HashMap<Channel, List<SiteSuggestion>>();
    /**
     * The channel to try next when a channel yields nothing; pickSuggestion follows these links
     * recursively up to its depth limit.
     */
    private Map<Channel, Channel> fallbackChannels = new HashMap<Channel, Channel>();
    /**
     * The next standby page to fetch per cloud channel; any value below 1 means there are no more
     * pages.
     */
    private Map<Channel, Integer> nextPageIndexByChannel = new HashMap<Channel, Integer>(7);
    /**
     * Channels with a standby request in flight, so a second request for the same channel is not
     * started.
     */
    private Set<Channel> loadingChannels = new HashSet<Channel>(7);

    /**
     * Channels in grid order, one slot each; the parser keeps at most 7.
     */
    private List<Channel> placeholderChannels = new ArrayList<Channel>(7);
    /**
     * Rows shown by the grid; both the constructor and rebuildItems end it with a MoreEntry.
     */
    private List<SiteSuggestion> items = new ArrayList<SiteSuggestion>(8);

    /**
     * Recursion counter for pickSuggestion; rebuildItems resets it before each slot.
     */
    private int pickDepth = 0;

    /**
     * The grid starts with only the more entry. When the flag is true, the cached or bundled
     * config is applied synchronously, but no network request is made; refreshFromServer() does
     * that.
     */
    public AddFavAdapter(Context context, boolean refreshFromServer) {
        this.context = context;
        this.dataDir = this.context.getDir("add_fav", Context.MODE_PRIVATE);
        this.iconSize = context.getResources().getDimensionPixelSize(R.dimen.add_fav_icon_size);

        addMoreItem(items);

        if (refreshFromServer) {
            loadConfigIfPresent();
        }
    }

    /**
     * The union of all cloud channel lists, skipping later entries whose url string is an exact
     * repeat. Order follows HashMap iteration, so it is not stable between calls. The search
     * provider uses this list.
     */
    List<SiteSuggestion> getAllSuggestions() {
        List<SiteSuggestion> result = new LinkedList<SiteSuggestion>();
        Set<String> urls = new HashSet<String>();

        for (Channel c : suggestionsByChannel.keySet()) {
            if (c.clientGen) {
                continue;
            }

            List<SiteSuggestion> suggestions = suggestionsByChannel.get(c);
            Check.notNull(suggestions);

            for (SiteSuggestion s : suggestions) {
                if (urls.add(s.url)) {
                    result.add(s);
                }
            }
        }

        return result;
    }

    // Uses the first suggestion's icon as the notify icon.
    private void resetNotifyIcon() {
        clearNotifyIcon();

        String path;
        // A size above 1 means a real suggestion precedes the trailing more entry; with only the
        // more entry, a null path is stored.
        if (items.size() > 1) {
            SiteSuggestion first = items.get(0);
            path = new File(dataDir, first.getFileName()).getAbsolutePath();
        } else {
            path = null;
        }
        setNotifyIconPath(path);
    }

    // Refresh related
    private boolean loadFromStorage() {
        // Reads the current config and writes it back through saveConfig, which refreshes its
        // _next_page_index block; the adapter's lists are not reparsed. Returns false when the
        // text is missing or is not valid JSON.
        String text = readConfigText();
        if (text != null) {
            try {
                return saveConfig(new JSONObject(text));
            } catch (JSONException e) {
            }
        }

        return false;
    }

    /**
     * Stores the current page indexes under _next_page_index before writing, so the next parse
     * restores them over the defaults derived from "more". A JSON failure only sets writeFailed,
     * and the file is still written.
     */
    private boolean saveConfig(JSONObject config) {
        try {
            JSONObject pageIndexObject = new JSONObject();
            for (Channel c : nextPageIndexByChannel.keySet()) {
                pageIndexObject.put(c.toString(), nextPageIndexByChannel.get(c).intValue());
            }
            config.put("_next_page_index", pageIndexObject);
        } catch (JSONException e) {
            writeFailed = true;
        }

        return FileUtils.writeText(config.toString(), new File(dataDir, "config.json"));
    }

    /**
     * Applies the stored config without network access; missing or empty text leaves items
     * unchanged.
     */
    private void loadConfigIfPresent() {
        String text = readConfigText();
        if (!TextUtils.isEmpty(text)) {
            parseConfigJson(text);
        }
    }

    /**
     * Fills fresh local collections and copies them into the fields only when the whole payload
     * parsed and result was 0, so a bad config leaves the current grid in place. Returns the
     * parsed object, or null.
     */
    private JSONObject parseConfigJson(String configText) {
        Map<Channel, List<SiteSuggestion>> suggestionsByChannel = new HashMap<Channel, List<SiteSuggestion>>();
        Map<Channel, Channel> fallbackChannels = new HashMap<Channel, Channel>();
        Map<Channel, Integer> nextPageIndexByChannel = new HashMap<Channel, Integer>();
        List<Channel> placeholderChannels = new ArrayList<Channel>(7);

        try {
            JSONObject config = parseConfigPayload(configText, placeholderChannels,
                    suggestionsByChannel, fallbackChannels, nextPageIndexByChannel);

            if (config != null) {
                applyConfig(placeholderChannels, suggestionsByChannel, fallbackChannels,
                        nextPageIndexByChannel);

                return config;
            }
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * Skipped when a successful check is already recorded for today in add_fav_last_check_date.
     */
    public void refreshFromServer() {
        if (!needsRefresh()) {
            return;
        }

        HttpRequester.getSimple(
                SystemUtil.getContext(),
                buildUrlWithDeviceId(CommandLine.getInstance().getString("speeddial-server-url",
                        "https://api.speeddial.example") + "/sdf/front.json"),
                new TextHttpResponseHandler("utf-8") {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // A non-200 status or an empty body changes nothing and records no check
                        // date, so the next call tries again.
                        if (statusCode != 200 || TextUtils.isEmpty(responseString)) {
                            return;
                        }

                        // Cleared before the rebuild so new icons come from dataDir and downloads
                        // rather than assets; restored when the response does not parse.
                        boolean wasFromAssets = fromAssets;
                        fromAssets = false;
                        JSONObject configObj = parseConfigJson(responseString);
                        if (configObj == null) {
                            fromAssets = wasFromAssets;
                            return;
                        }

                        // When the cache write fails, it returns before recording the check date,
                        // so a later call retries.
                        if (!saveConfig(configObj)) {
                            return;
                        }

                        // A missing payload or token yields -1, which never enters the update
                        // branch below.
                        int currentToken = SettingsManager.getInstance()
                                .getInt("add_fav_last_update_token");
                        int token = -1;
                        try {
                            token = configObj.getJSONObject("payload").optInt("token", -1);
                        } catch (JSONException e) {
                        }

                        SettingsManager
                                .getInstance()
                                .putString("add_fav_last_check_date",
                                        DrarinoUtils.Time.formatDate(new Date(System
                                                .currentTimeMillis())));

                        // A new positive token marks fresh content, for example stored 5 and
                        // received 6; a received 5 or -1 skips this. It moves the notify icon to
                        // the first item's icon and records the update date that
                        // shouldRefreshPlaceholders compares with today.
                        if (token > 0 && token != currentToken) {
                            resetNotifyIcon();

                            SettingsManager.getInstance().putInt(
                                    "add_fav_last_update_token", token);
                            SettingsManager
                                    .getInstance()
                                    .putString(
                                            "add_fav_last_update_date",
                                            DrarinoUtils.Time.formatDate(new Date(System
                                                    .currentTimeMillis())));
                        }

                        if (SettingsManager.getInstance().isAddFavNotifyEnabled()) {
                            notifyConfigChanged();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                    }
                });
    }

    private boolean needsRefresh() {
        return isStale(SettingsManager.getInstance().getString("add_fav_last_check_date"));
    }

    /**
     * True unless dateText equals today's formatted date, so a null or empty value counts as
     * stale.
     */
    private boolean isStale(String dateText) {
        return !DrarinoUtils.Time.todayString().equals(dateText);
    }

    /**
     * Replaces the contents of every field and drops the in-flight markers so new standby loads
     * can start, then rebuilds the grid and tells the view.
     */
    private void applyConfig(List<Channel> placeholderChannels,
            Map<Channel, List<SiteSuggestion>> suggestionsByChannel,
            Map<Channel, Channel> fallbackChannels, Map<Channel, Integer> nextPageIndexByChannel) {
        this.fallbackChannels.clear();
        this.fallbackChannels.putAll(fallbackChannels);

        this.placeholderChannels.clear();
        this.placeholderChannels.addAll(placeholderChannels);

        this.suggestionsByChannel.clear();
        this.suggestionsByChannel.putAll(suggestionsByChannel);

        this.nextPageIndexByChannel.clear();
        this.nextPageIndexByChannel.putAll(nextPageIndexByChannel);

        loadingChannels.clear();

        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Returns the first candidate from the channel that is neither favorited nor already in items;
     * otherwise it recurses into the channel's fallback. With shufflePages, a shuffled copy of the
     * list is scanned, so the stored order is kept.
     */
    private SiteSuggestion pickSuggestion(Channel channel, boolean shufflePages, boolean needStandby) {
        // A counter value of 0 to 7 proceeds, so a slot visits at most 8 channels; the ninth call
        // returns null.
        if (pickDepth++ > 7) { // guards against endless standby chains
            return null;
        }

        // A client-generated channel that finds nothing falls through to its fallback.
        if (channel.clientGen) {
            if (channel == Channel.b) {
                SiteSuggestion b = pickBookmarkSuggestion();
                if (b != null) {
                    return b;
                }
            } else if (channel == Channel.h) {
                SiteSuggestion b = pickTopSiteSuggestion();
                if (b != null) {
                    return b;
                }
            }
        } else {
            List<SiteSuggestion> suggestions = this.suggestionsByChannel.get(channel);
            if (suggestions != null) {
                if (shufflePages) {
                    suggestions = new ArrayList<SiteSuggestion>(suggestions);
                    Collections.shuffle(suggestions);
                }

                boolean toLoadMore = false;
                try {
                    for (int i = 0; i < suggestions.size(); i++) {
                        // With needStandby, reaching any index within 7 of the list's end
                        // schedules a standby load. For example, a 10-item list triggers it at i =
                        // 4, a list of 6 or fewer triggers it at i = 0, and an empty list never
                        // does.
                        if (needStandby && !toLoadMore && i + 7 > suggestions.size()) {
                            toLoadMore = true;
                        }

                        SiteSuggestion s = suggestions.get(i);
                        if (!isFavorited(s) && !isDuplicateUrl(s)) {
                            return s;
                        }
                    }
                } finally {
                    if (toLoadMore) {
                        loadStandby(channel);
                    }
                }
            }
        }

        Channel fallback = fallbackChannels.get(channel);
        // Fallback channels are always scanned in stored order, never shuffled.
        return fallback == null ? null : pickSuggestion(fallback, false, needStandby);
    }

    /**
     * Scans bookmarks sorted by ORDER_BY_SCORE and returns the first one with a title and url that
     * is neither favorited nor already shown.
     */
    private SiteSuggestion pickBookmarkSuggestion() {
        List<BookmarkItem> bookmarks = BookmarkManager2.getInstance().getAllBookmarks();
        Collections.sort(bookmarks, BookmarkItem.ORDER_BY_SCORE);

        for (BookmarkItem b : bookmarks) {
            String name = b.getTitle();
            String url = b.getUrl();

            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
                SiteSuggestion s = new SiteSuggestion(url, name, iconSize, Channel.b);
                if (!isFavorited(s) && !isDuplicateUrl(s)) {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Scans history ids in the order getIds returns them, skipping id 0, with the same title, url
     * and duplicate checks as bookmarks.
     */
    private SiteSuggestion pickTopSiteSuggestion() {
        int[] ids = UrlHistory.getInstance().getIds();

        for (int id : ids) {
            if (id == 0) {
                continue;
            }

            String name = UrlHistory.getInstance().getTitle(id);
            String url = UrlHistory.getInstance().getUrl(id);

            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
                SiteSuggestion s = new SiteSuggestion(url, name, iconSize, Channel.h);
                if (!isFavorited(s) && !isDuplicateUrl(s)) {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Uses an exact url lookup in FavoriteManager, unlike isDuplicateUrl, which treats urls that
     * differ only by www as equal.
     */
    private static boolean isFavorited(SiteSuggestion s) {
        return FavoriteManager.getInstance().findByUrl(s.url) != null;
    }

    private boolean isDuplicateUrl(SiteSuggestion s) {
        for (SiteSuggestion item : items) {
            if (UrlUtils.isSameUrlIgnoringWww(s.url, item.url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the recorded update date is from an earlier day, three random cloud channels get
     * shuffled picks so their slots can change; otherwise picks follow list order. The icon for
     * each picked item is fetched, and on completion the grid redraws and, if that file is the
     * notify icon, the change event is posted.
     */
    private void rebuildItems() {
        List<Channel> channelsToRefreshPages = shouldRefreshPlaceholders()
                ? pickRandomChannels(3) : Collections.<Channel>emptyList();
        items.clear();
        for (Channel c : placeholderChannels) {
            pickDepth = 0;
            final SiteSuggestion suggestion = pickSuggestion(c, channelsToRefreshPages.contains(c),
                    !writeFailed);

            if (suggestion != null) {
                items.add(suggestion);

                downloadIcon(suggestion, new IconDownloader.DownloadCallback() {
                    @Override
                    public void onDownloadFailed(int code) {
                    }

                    @Override
                    public void onDownloadComplete(File f) {
                        refreshNotifyIfPathMatches(suggestion.getFileName());
                        notifyDataSetChanged();
                    }
                });
            }
        }

        addMoreItem(items);
    }

    private void addMoreItem(List<SiteSuggestion> items) {
        items.add(new MoreEntry(context.getResources().getString(R.string.add_fav_more), iconSize));
    }

    /**
     * Pages run from 1 to 20. For example, 3 becomes 4 and 19 becomes 20, but 20 or any value
     * below 1 becomes -1, which ends paging for the channel.
     */
    private static Integer incrementPage(Integer i) {
        return i > 0 && i < 20 ? i + 1 : -1;
    }

    /**
     * Fetches one page of extra suggestions for a channel, appends them to the cached config file
     * and saves it. The in-memory lists only see them when that file is next parsed.
     */
    private void loadStandby(final Channel channel) {
        final Integer pageIndex = nextPageIndexByChannel.get(channel);
        if (pageIndex == null || pageIndex < 1) {
            return;
        }

        if (loadingChannels.contains(channel)) {
            return;
        }
        loadingChannels.add(channel);

        HttpRequester.getSimple(
                SystemUtil.getContext(),
                buildUrlWithDeviceId(String.format(Locale.US, "%s/sdf/standby/%s/%d.json",
                        CommandLine.getInstance().getString("speeddial-server-url", "https://api.speeddial.example"),
                                channel, pageIndex)),
                new TextHttpResponseHandler("utf-8") {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // Responses for a page that no longer matches the channel's current index
                        // are ignored.
                        if (pageIndex != nextPageIndexByChannel.get(channel)) {
                            return;
                        }
                        loadingChannels.remove(channel);

                        if (statusCode != 200 || TextUtils.isEmpty(responseString)) {
                            finishLoad();
                            return;
                        }

                        try {
                            JSONObject response = new JSONObject(responseString);
                            if (response.getInt("result") != 0) {
                                finishLoad();
                                return;
                            }

                            JSONObject payload = response.getJSONObject("payload");

                            // The channel's "more" flag decides whether a further page exists; it
                            // is set before saveConfig so the advanced index is written along with
                            // the merged list.
                            nextPageIndexByChannel.put(channel,
                                    payload.getJSONObject("more").getBoolean(channel.toString())
                                            ? incrementPage(pageIndex) : -1);

                            JSONArray srcSuggestions = payload.getJSONObject("suggestions")
                                    .getJSONArray(channel.toString());

                            if (srcSuggestions.length() > 0) {
                                JSONObject newCache = mergeStandbySuggestions(channel,
                                        srcSuggestions);
                                // The success path returns without finishLoad, which keeps the
                                // advanced page index.
                                if (newCache != null && saveConfig(newCache)) {
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                        }

                        finishLoad();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                            Throwable throwable) {
                        if (pageIndex != nextPageIndexByChannel.get(channel)) {
                            return;
                        }
                        loadingChannels.remove(channel);

                        finishLoad();
                    }

                    private void finishLoad() {
                        // With -1 stored, later picks on this channel no longer request standby
                        // pages.
                        nextPageIndexByChannel.put(channel, -1);
                        // rewrite the cached config with the updated page indexes
                        loadFromStorage();
                    }
                });
    }

    /**
     * Appends the new items to the channel's array in the stored config and returns the whole
     * config, or null when no config text exists. It throws JSONException when the stored config
     * lacks that channel's array.
     */
    private JSONObject mergeStandbySuggestions(Channel channel, JSONArray srcSuggestions)
            throws JSONException {
        String text = readConfigText();
        if (!TextUtils.isEmpty(text)) {
            JSONObject oldConfig = new JSONObject(text);
            JSONArray oldSuggestions = oldConfig.getJSONObject("payload")
                    .getJSONObject("suggestions").getJSONArray(channel.toString());

            for (int i = 0; i < srcSuggestions.length(); i++) {
                oldSuggestions.put(srcSuggestions.getJSONObject(i));
            }

            return oldConfig;
        }

        return null;
    }

    // Falls back to the bundled asset config when no cached config exists.
    private String readConfigText() {
        // The cached copy wins. Only when it is missing is the bundled asset read, and fromAssets
        // is set only when that text is non-empty; a cached read leaves fromAssets as it was.
        String text = FileUtils.readText(new File(dataDir, "config.json").getAbsolutePath());
        if (text == null) {
            InputStream input = null;
            try {
                text = IOUtils.readString(
                        (input = SystemUtil.getContext().getAssets().open("add_fav/config.json")));
                if (!TextUtils.isEmpty(text)) {
                    fromAssets = true;
                }
            } catch (IOException e) {
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
        return text;
    }

    /**
     * A readable cached file means nothing is done and the callback is not called. In asset mode
     * the callback fires at once, because getView reads icons from assets; otherwise
     * IconDownloader writes the icon to the cache file.
     */
    private void downloadIcon(final SiteSuggestion s, final IconDownloader.DownloadCallback callback) {
        File cached = new File(dataDir, s.getFileName());
        if (cached.canRead()) {
            return;
        }

        if (fromAssets) {
            callback.onDownloadComplete(cached);
        } else {
            IconDownloader.download(s.url, cached, s.iconSize, 2, callback);
        }
    }

    // Returns null if the result code is not 0.
    private JSONObject parseConfigPayload(String configText, List<Channel> placeholderChannels,
            Map<Channel, List<SiteSuggestion>> suggestionByChannel,
            Map<Channel, Channel> fallbackChannels, Map<Channel, Integer> nextPageIndexByChannel)
            throws JSONException {
        JSONObject response = new JSONObject(configText);
        if (response.getInt("result") != 0) {
            return null;
        }

        JSONObject payload = response.getJSONObject("payload");

        // Unknown names are skipped and only the first 7 entries are read, so the grid has at most
        // 7 suggestion slots plus the more entry.
        JSONArray placeholderArray = payload.getJSONArray("placeholder");
        for (int i = 0; i < placeholderArray.length() && i < 7; i++) {
            Channel c = Channel.safeValueOf(placeholderArray.getString(i));
            if (c != null) {
                placeholderChannels.add(c);
            }
        }

        // Maps a channel name to the name of its fallback; for example {"f":"b"} makes f fall back
        // to bookmarks, and b or h may have fallbacks too.
        JSONObject standby = payload.getJSONObject("standby");
        for (Channel c : Channel.values()) {
            String standbyChannelText = standby.optString(c.toString(), null);
            if (!TextUtils.isEmpty(standbyChannelText)) {
                Channel standbyChannel = Channel.safeValueOf(standbyChannelText);
                if (standbyChannel != null) {
                    fallbackChannels.put(c, standbyChannel);
                }
            }
        }

        JSONObject suggestions = payload.getJSONObject("suggestions");
        for (Channel c : Channel.values()) {
            if (c.clientGen) {
                continue;
            }

            // A missing array leaves the channel out of the map; entries without a url or name are
            // dropped.
            JSONArray suggestionArray = suggestions.optJSONArray(c.toString());
            if (suggestionArray == null) {
                continue;
            }

            List<SiteSuggestion> suggestionList = new ArrayList<SiteSuggestion>(suggestionArray.length());

            for (int i = 0; i < suggestionArray.length(); i++) {
                JSONObject item = suggestionArray.getJSONObject(i);

                String url = item.optString("url");
                String name = item.optString("name");

                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) {
                    continue;
                }

                suggestionList.add(new SiteSuggestion(url, name, iconSize, c));
            }

            suggestionByChannel.put(c, suggestionList);
        }

        // The default index is 1 when "more" is true for the channel, otherwise -1. A stored
        // _next_page_index written by saveConfig then overrides every cloud channel, using -1 for
        // any channel it lacks.
        JSONObject more = payload.getJSONObject("more");
        for (Channel c : Channel.allNonClientGenChannels()) {
            nextPageIndexByChannel.put(c, more.optBoolean(c.toString(), false) ? 1 : -1);
        }

        JSONObject nextPageIndexObject = response.optJSONObject("_next_page_index");
        if (nextPageIndexObject != null) {
            for (Channel c : Channel.allNonClientGenChannels()) {
                nextPageIndexByChannel.put(c, nextPageIndexObject.optInt(c.toString(), -1));
            }
        }

        return response;
    }

    /**
     * Appends the device identifier as the _u query parameter when one is available; otherwise the
     * URL is rebuilt unchanged.
     */
    String buildUrlWithDeviceId(String base) {
        Uri.Builder builder = Uri.parse(base).buildUpon();
        String deviceId = DeviceInfoUtils.getDeviceIdentifier(context);
        if (!TextUtils.isEmpty(deviceId)) {
            builder = builder.appendQueryParameter("_u", deviceId);
        }
        return builder.build().toString();
    }

    /**
     * Shuffles the five cloud channels and returns the first count of them as a view of that list;
     * a count above five throws.
     */
    private List<Channel> pickRandomChannels(int count) {
        List<Channel> channels = Channel.allNonClientGenChannels();
        Collections.shuffle(channels);
        return channels.subList(0, count);
    }

    /**
     * False until an update date has been recorded; after that it is true on any later day.
     */
    private boolean shouldRefreshPlaceholders() {
        String date = SettingsManager.getInstance().getString("add_fav_last_update_date");
        return !TextUtils.isEmpty(date) && isStale(date);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are reached through each row view's tag instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Real suggestions get their icon from assets or dataDir according to fromAssets, falling back
     * to default_url when none loads; the more entry uses add_edit and is not checkable. The
     * recycled view must be a CheckableFrameLayout, as the cast requires, and the suggestion is
     * stored as its tag for click handlers.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.add_fav_item, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(com.pw.R.id.content);
        SiteSuggestion s = items.get(position);
        Check.notNull(s);

        textView.setText(s.name);

        Drawable drawable = null;
        if (s.isPlaceholder()) {
            drawable = textView.getResources().getDrawable(R.drawable.add_edit);
        } else {
            if (fromAssets) {
                InputStream input = null;
                try {
                    input = context.getAssets().open("add_fav/" + s.getFileName());
                    drawable = Drawable.createFromStream(input, null);
                } catch (IOException e) {
                } finally {
                    IOUtils.closeQuietly(input);
                }
            } else {
                File file = new File(dataDir, s.getFileName());
                drawable = Drawable.createFromPath(file.getAbsolutePath());
            }

            if (drawable == null) {
                drawable = textView.getResources().getDrawable(R.drawable.default_url);
            }
        }

        CheckableFrameLayout layout = (CheckableFrameLayout) convertView;

        boolean isSelectable = !s.isPlaceholder();
        layout.setCheckable(isSelectable);

        drawable.setBounds(0, 0, iconSize, iconSize);
        textView.setCompoundDrawables(null, drawable, null, null);

        // store current item
        convertView.setTag(s);

        return convertView;
    }
}
