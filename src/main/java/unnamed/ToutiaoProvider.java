package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.utilities.PreferenceManager;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Toutiao news through the partner API. A device access token is registered first (by
 * getUnreadCount) and kept in preferences until it expires; without one, fetchNews answers -3.
 * Read articles and ad shows and clicks are uploaded as partner log events.
 */
public class ToutiaoProvider implements AdSource {

    private static final String PARTNER = "YOUR_PARTNER";
    private static final String SECURE_KEY = "YOUR_SECURE_KEY";

    private static volatile ToutiaoProvider instance;

    private final Context context;
    private final PreferenceManager prefs;

    private String accessToken;
    private long expiresAt;

    /**
     * Lazily creates one shared instance. Only the context from the first call is kept.
     */
    public static ToutiaoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ToutiaoProvider(context);
        }
        return instance;
    }

    private ToutiaoProvider(Context context) {
        this.context = context;
        prefs = new PreferenceManager("news_toutiao");
        accessToken = prefs.getString("access_token", "");
        expiresAt = prefs.getLong("expires_at", System.currentTimeMillis());
    }

    private void saveToken(String token, long expiresIn) {
        accessToken = token;
        expiresAt = System.currentTimeMillis() + expiresIn * 1000;
        prefs.putString("access_token", token, false);
        prefs.putLong("expires_at", expiresAt, false);
        prefs.commit();
    }

    private boolean isTokenExpired() {
        return TextUtils.isEmpty(accessToken) || System.currentTimeMillis() > expiresAt;
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.TOUTIAO;
    }

    /**
     * Returns 0 while the token is valid. Otherwise a new token is registered, -2 is returned, and
     * the callback later gets 0 or -1.
     */
    @Override
    public int getUnreadCount(String channelId, boolean forceRefresh, final AdSource.ClickCallback callback) {
        if (!forceRefresh && !isTokenExpired()) {
            return 0;
        }
        ToutiaoApi.registerDevice(context, PARTNER, SECURE_KEY, new ToutiaoApi.TokenCallback() {
            @Override
            public void onTokenResult(int code, String message, String token, long expiresIn) {
                if (code != 0 || TextUtils.isEmpty(token)) {
                    if (callback != null) {
                        callback.onResult(-1);
                    }
                } else {
                    saveToken(token, expiresIn);
                    if (callback != null) {
                        callback.onResult(0);
                    }
                }
            }
        });
        return -2;
    }

    @Override
    public void fetchNewsWithFilters(String channelId, long sinceTime, long currentBehotTime, boolean isLoadingMore,
            AdSource.ResultCallback callback, List<Integer> includeTypes, List<Integer> excludeTypes) {
        fetchNews(channelId, sinceTime, currentBehotTime, isLoadingMore, callback);
    }

    @Override
    public void fetchNews(final String channelId, long sinceTime, long currentBehotTime, boolean isLoadingMore,
            final AdSource.ResultCallback callback) {
        if (isTokenExpired()) {
            if (callback != null) {
                callback.onResult(channelId, -3, true, null);
            }
            return;
        }
        ToutiaoApi.fetchNewsStream(context, PARTNER, SECURE_KEY, accessToken, channelId, sinceTime,
                currentBehotTime, isLoadingMore, new ToutiaoApi.NewsListCallback() {
                    @Override
                    public void onNewsResult(int code, String message, boolean hasMore, List<NewsItem> items) {
                        // Code 1 is a refused token: it is dropped so that the next unread count
                        // registers a new one.
                        if (code == 1) {
                            saveToken("", 0);
                        }
                        if (callback != null) {
                            callback.onResult(channelId, code == 0 ? 0 : code == 1 ? -3 : -1, hasMore, items);
                        }
                    }
                });
    }

    /**
     * Uploads the event; the callback gets the server's code, or -3 when the upload failed.
     */
    @Override
    public void reportClick(String channelId, JsonConvertible payload, final AdSource.CountCallback callback) {
        if (payload == null) {
            return;
        }
        ToutiaoApi.uploadEvents(context, PARTNER, SECURE_KEY, accessToken, Collections.singletonList(payload),
                new ToutiaoApi.ErrorCallback() {
                    @Override
                    public void onError(int code, String error) {
                        if (callback != null) {
                            callback.onCount(code);
                        }
                    }
                });
    }

    /**
     * A read of article nid in the channel; null when nid is not a Toutiao group id.
     */
    @Override
    public JsonConvertible createClickReport(String channelId, String nid, long clickTime) {
        try {
            String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(clickTime));
            return new ToutiaoApi.DetailEvent(channelId, Long.parseLong(nid), datetime);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public ToutiaoApi.AdShowEvent createClickEvent(long adId, String logExtra, long showTime, int downX, int downY,
            int upX, int upY) {
        return new ToutiaoApi.AdShowEvent(true, adId, logExtra, showTime, downX, downY, upX, upY);
    }

    public ToutiaoApi.AdShowEvent createShowEvent(long adId, String logExtra, long showTime) {
        return new ToutiaoApi.AdShowEvent(false, adId, logExtra, showTime, 0, 0, 0, 0);
    }

    public void reportEvents(String channelId, ToutiaoApi.AdShowEvent event, AdSource.CountCallback callback) {
        reportClick(channelId, event, callback);
    }

    /**
     * The partner API has no categories beyond its channels.
     */
    @Override
    public void fetchByCategory(String channelId, String category, int pageNum, int pageSize,
            AdSource.ResultCallback callback) {
    }
}
