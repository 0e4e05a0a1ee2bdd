/*
 * Acts as an EventLogger backend that forwards log records to StatisticsSdk and, on certain app
 * events, sends a snapshot of settings and favorites state. The constructor pings when the device
 * is connected, initializes the SDK with common parameters and registers an event handler on the
 * main dispatcher group. write maps each supported value type to a matching trackEvent call and
 * skips the DURATION and TURBO scopes. reportSnapshot assembles one JSONObject from several put
 * helpers and sends it with trackJson, dropping it entirely if any helper throws JSONException.
 */
package unnamed;

import android.content.Context;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DefaultBrowserUtil;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StatsReporter implements EventLogger.EventBackend {

    /**
     * A non-static inner class, so its handlers can call the outer reportSnapshot; only the outer
     * constructor creates it.
     */
    class EventHandler {

        private EventHandler() {}

        @Subscribe
        public void onPageLoaded(TabActiveEvent event) {
            // Snapshots only when the activated tab has finished loading and its URL is not
            // internal; an active tab that is still loading is skipped.
            if (event.tab != null && !event.tab.isLoading() && !DrarinoUrlUtils.isInternalUrl(event.tab.getUrl())) {
                reportSnapshot();
            }
        }

        @Subscribe
        public void onSessionEvent(final ReportStatsEvent event) {
            // Every ReportStatsEvent triggers a snapshot, whatever its contents.
            reportSnapshot();
        }
    }

    public StatsReporter() {
        Context context = SystemUtil.getContext();
        // Without a connection, no ping is attempted here.
        if (DeviceInfoUtils.isConnected(context)) {
            DevicePinger.getInstance().sendIfDue();
        }

        // Initialization may throw IllegalArgumentException; it is ignored.
        try {
            // The common parameters, including the current turbo mode, are computed once, at
            // construction.
            StatisticsSdk.init(context, "YOUR_APP_KEY", false, buildCommonParams(context), null, null);
        } catch (IllegalArgumentException ignored) {}

        // Registration comes last, so a snapshot can only be requested after the SDK init above
        // has been attempted.
        EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);
    }

    @Override
    public void flush(Context context) {
        StatisticsSdk.prepare(context);
    }

    @Override
    public synchronized void setEnabled(Context context, boolean enabled) {
        // Synchronized on this reporter like write, so a write cannot run in the middle of a
        // change of the enabled state.
        StatisticsSdk.setEnabled(context, enabled);
        if (enabled) {
            StatisticsSdk.postWorkerTask();
        }
    }

    @Override
    public synchronized void write(Context context, EventLogger.Scope scope, String name, Object value, long elapsedTime) {
        if (scope == EventLogger.Scope.DURATION) return; // Ignore DURATION logs
        if (scope == EventLogger.Scope.TURBO) return;

        // A null value tracks only the name. Integer, String, Map and JSONObject values each go to
        // the matching overload, with a Map converted to a JSONObject first. Any other type, such
        // as Long or Boolean, is not tracked.
        if (value == null) {
            StatisticsSdk.trackEvent(name);
        } else if (value instanceof Integer) {
            StatisticsSdk.trackEvent(name, ((Integer)value).intValue(), true);
        } else if (value instanceof String) {
            StatisticsSdk.trackEvent(name, (String)value, true);
        } else if (value instanceof Map) {
            StatisticsSdk.trackEvent(name, new JSONObject((Map)value), true);
        } else if (value instanceof JSONObject) {
            StatisticsSdk.trackEvent(name, (JSONObject)value, true);
        }
    }

    @Override
    public boolean isBackendOnly() {
        return true;
    }

    private void putFavoriteCounts(JSONObject out) throws JSONException {
        int top_favorite_container_count = 0;
        // The item count starts at -1. For example, a root with two unpinned children and one
        // pinned folder of three reports 4 items (-1+1+1+3) and 1 container.
        int top_favorite_item_count = -1;

        FavoriteManager manager = FavoriteManager.getInstance();
        FavoriteFolder root = manager.getRootFolder();
        int count = root.getChildCount();
        for (int i = 0; i < count; ++i) {
            BaseGridItem item = root.getChild(i);
            // Pinned children are cast to FavoriteFolder; the folder counts as a container and its
            // children count as items.
            if (item.isPinned()) {
                ++top_favorite_container_count;
                top_favorite_item_count += ((FavoriteFolder) item).getChildCount();
            }
            else {
                ++top_favorite_item_count;
            }
        }

        out.put(EventLogger.EventName.FAV_ITEM_COUNT.getString(), top_favorite_item_count);
        out.put(EventLogger.EventName.FAV_CONTAINER_COUNT.getString(), top_favorite_container_count);
    }

    /**
     * Collects type codes of hidden favorites. Hidden unpinned top-level items and hidden children
     * of pinned folders go into the item array, and hidden pinned folders go into the folder
     * array.
     */
    private void putRemainPushedFavorites(final JSONObject out) throws JSONException {
        JSONArray item_codes = new JSONArray();
        JSONArray folder_codes = new JSONArray();
        FavoriteManager favorite_manager = FavoriteManager.getInstance();
        FavoriteFolder top = favorite_manager.getRootFolder();
        int top_favorite_count = top.getChildCount();
        for (int i = 0; i < top_favorite_count; ++i) {
            BaseGridItem item = top.getChild(i);

            // Skip the add-favorite item.
            if (item instanceof FavoriteAddItem) continue;

            if (!item.isPinned()) {
                if (RecordFacade.getInstance().isHidden(item.getId())) {
                    item_codes.put(getRemainCount(item.getId()));
                }
            } else {
                FavoriteFolder folder = (FavoriteFolder) item;
                if (RecordFacade.getInstance().isHidden(folder.getId())) {
                    folder_codes.put(getRemainCount(folder.getId()));
                }
                // A folder's children are scanned even when the folder itself is not hidden.
                int second_favorite_count = folder.getChildCount();
                for (int j = 0; j < second_favorite_count; ++j) {
                    item = folder.getChild(j);
                    if (RecordFacade.getInstance().isHidden(item.getId())) {
                        item_codes.put(getRemainCount(item.getId()));
                    }
                }
            }
        }
        out.put(EventLogger.EventName.REMAIN_PUSHED_FAV.getString(), item_codes);
        out.put(EventLogger.EventName.REMAIN_PUSHED_FAV_CONTAINER.getString(), folder_codes);
    }

    private void putDefaultBrowser(final JSONObject out) throws JSONException {
        JSONObject item = new JSONObject();
        // The key is EventLogger.toOnOff of the default-browser check, with the value 1, so the
        // setting is sent as a nested object with one entry.
        item.put(EventLogger.toOnOff(DefaultBrowserUtil.isDefaultBrowser()), 1);
        out.put(EventLogger.EventName.SETTINGS_DEFAULT_BROWSER.getString(), item);
    }

    private void putStatsExtra(final JSONObject out) throws JSONException {
        // Passes the snapshot object to UrlDispatcher2.onConfigReceived before it is sent.
        UrlDispatcher2.getInstance().onConfigReceived(out);
    }

    private int getRemainCount(int sig) {
        return RecordFacade.getInstance().getTypeCode(sig);
    }

    private Map<String, String> buildCommonParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();

        // Identifiers come from DeviceInfoUtils; branding and cid2 are also repeated in every
        // snapshot.
        params.put("f", DeviceInfoUtils.getCid2(context));
        params.put("cur_ch", DeviceInfoUtils.getChannelId(context));
        params.put("campaign", DeviceInfoUtils.getCampaign(context));
        params.put("branding", DeviceInfoUtils.getBranding(context));
        params.put("core", DeviceInfoUtils.getCore());
        // The mode is "turbo" when the "compression" setting is on, the same flag
        // BrowseDurationTracker samples.
        params.put("mode", SettingsManager.getInstance().getBoolean("compression") ? "turbo" : "normal");

        return params;
    }

    private void reportSnapshot() {
        // Built fresh on each call. The helpers run in order, and a JSONException from any of them
        // skips trackJson, so no partial snapshot is sent.
        JSONObject snapshot = new JSONObject();
        try {
            snapshot.put(EventLogger.EventName.VERSION.getString(), "1");
            snapshot.put("branding", DeviceInfoUtils.getBranding(SystemUtil.getContext()));
            snapshot.put("channel_id", DeviceInfoUtils.getCid2(SystemUtil.getContext()));
            snapshot.put(EventLogger.EventName.TAB_MENU_MAX_NUM.getString(),
                    SettingsManager.getInstance().getInt("tab_manager_most_tab_count"));
            putFavoriteCounts(snapshot);
            putRemainPushedFavorites(snapshot);
            putDefaultBrowser(snapshot);
            putStatsExtra(snapshot);

            StatisticsSdk.trackJson(snapshot);
        }
        catch (JSONException e) {}
    }

}
