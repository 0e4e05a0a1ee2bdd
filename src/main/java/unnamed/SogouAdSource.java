/*
 * Supplies news and ad items through SogouApi once a device uuid and an access token are held, and
 * keeps both in the "news_sogou" preferences so they survive restarts. getUnreadCount gets
 * credentials asynchronously. When no uuid is stored it fetches one first, then requests a token
 * through one shared callback. fetchNews sends a request only while a uuid exists and the token is
 * unexpired. On the reply, an auth-error code clears the token, ad wrappers go to AdEventBus, and
 * the error code is mapped before it reaches the caller. Every caller shares the credential fields
 * through the single instance.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.PreferenceManager;
import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.sogou.SogouADItemWraper;
import com.opera.newsflow.sourceadapter.sogou.SogouApi;

import java.util.List;

public class SogouAdSource implements AdSourceBase {

    private static volatile SogouAdSource instance;

    private final Context context;
    private final PreferenceManager prefs;

    private String uuid;
    private String accessToken;
    /**
     * Epoch milliseconds after which accessToken counts as expired; when nothing is stored it
     * starts at the construction time.
     */
    private long expiresAt;

    /**
     * Creates the instance on first use; once it exists, the Context passed by later calls is
     * ignored.
     */
    public static SogouAdSource getInstance(Context context) {
        if (instance == null) {
            instance = new SogouAdSource(context);
        }
        return instance;
    }

    private SogouAdSource(Context context) {
        this.context = context;
        prefs = new PreferenceManager("news_sogou");

        accessToken = prefs.getString("access_token", "");
        expiresAt = prefs.getLong("expires_at", System.currentTimeMillis());
        uuid = prefs.getString("uuid", "");
    }

    private void saveUuid(String uuid) {
        this.uuid = uuid;
        prefs.putString("uuid", uuid, false);
        prefs.commit();
    }

    private void saveToken(String placementId, String token, long expiresIn) {
        accessToken = token;
        // expiresIn is in seconds, so 7200 gives an expiry 7,200,000 ms from now. Saving an empty
        // token with 0 makes isTokenExpired true at once.
        expiresAt = System.currentTimeMillis() + expiresIn * 1000;
        prefs.putString("access_token", token, false);
        prefs.putLong("expires_at", expiresAt, false);
        prefs.commit();
    }

    public String getAccessToken() {
        return accessToken;
    }

    private boolean hasUuid() {
        return !TextUtils.isEmpty(uuid);
    }

    /**
     * True for an empty token or once the clock is past expiresAt; a time exactly equal to
     * expiresAt still counts as valid.
     */
    private boolean isTokenExpired() {
        return TextUtils.isEmpty(accessToken) || System.currentTimeMillis() > expiresAt;
    }

    private void onAuthError(String placementId, int errorCode) {
        // Codes 2 and 3 wipe the stored token, so the next getUnreadCount fetches a new one. Code
        // 4 also maps to -3 in convertErrorCode but leaves the token in place.
        if (errorCode == 3 || errorCode == 2) {
            saveToken(placementId, "", 0);
        }
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.SOGOU;
    }

    @Override
    public int getUnreadCount(final String placementId, boolean forceRefresh, final AdSource.ClickCallback callback) {
        // Refreshes credentials when forced, when no uuid is held, or when the token has expired;
        // otherwise it returns 0 without any request.
        if (forceRefresh || !hasUuid() || isTokenExpired()) {
            // Both paths below share this callback, so a token result is handled the same whether
            // the uuid was stored or just fetched. Success saves the token before reporting 0.
            final SogouApi.TokenCallback tokenCallback = new SogouApi.TokenCallback() {
                @Override
                public void onTokenLoaded(int errorCode, String errorMessage, String token, long expiresIn) {
                    if (TextUtils.isEmpty(token) || errorCode != 0) {
                        // 获取token失败
                        if (callback != null) {
                            callback.onResult(-1);
                        }
                    } else {
                        // 获取token成功
                        saveToken(placementId, token, expiresIn);
                        if (callback != null) {
                            callback.onResult(0);
                        }
                    }
                }
            };

            if (hasUuid()) {
                SogouApi.fetchToken(context, uuid, tokenCallback);
            } else {
                // The token request has to wait for a uuid because fetchToken needs one; a failed
                // uuid fetch reports -1 and no token is requested.
                SogouApi.fetchUuid(context, new SogouApi.UuidCallback() {
                    @Override
                    public void onUuidLoaded(int errorCode, String errorMessage, String uuid) {
                        if (TextUtils.isEmpty(uuid) || errorCode != 0) {
                            // 获取uuid失败
                            if (callback != null) {
                                callback.onResult(-1);
                            }
                        } else {
                            // 获取uuid成功
                            saveUuid(uuid);
                            SogouApi.fetchToken(context, uuid, tokenCallback);
                        }
                    }
                });
            }
            // -2 is returned synchronously whenever a fetch was started; the final 0 or -1 arrives
            // only through callback.
            return -2;
        } else {
            return 0;
        }
    }

    @Override
    public void fetchNewsWithFilters(String placementId, long sinceTime, long currentBehotTime, boolean voiceOverFirstTime, AdSource.ResultCallback callback, List<Integer> listImgWidth, List<Integer> listImgHeight) {
        // The image size lists are dropped, so a filtered fetch behaves exactly like fetchNews.
        fetchNews(placementId, sinceTime, currentBehotTime, voiceOverFirstTime, callback);
    }

    @Override
    public void fetchNews(final String placementId, long sinceTime, long currentBehotTime, boolean voiceOverFirstTime, final AdSource.ResultCallback callback) {

        // Asks for 15 items, and only with a uuid and a live token. Otherwise the caller gets -3
        // and a null list at once, the same value convertErrorCode gives for codes 2 to 4.
        if (hasUuid() && !isTokenExpired()) {
            SogouApi.fetchNews(context, uuid, accessToken, placementId, 15, new SogouApi.NewsListCallback() {
                @Override
                public void onNewsLoaded(int errorCode, String errorMessage, List<NewsItem> list, List<SogouADItemWraper> listAdwrapper) {
                    // Runs before the result is delivered, so a rejected token is already cleared
                    // if the caller reacts by refreshing.
                    onAuthError(placementId, errorCode);
                    if (listAdwrapper != null && !listAdwrapper.isEmpty()) {
                        AdEventBus.getInstance().dispatchAll("SOGOU", listAdwrapper);
                    }
                    // The logged count is the number of ad wrappers, or 0 when that list is null.
                    AdStatsEvent event = new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_SUCCESS_AD, AdStatsEvent.AdSource.SOGOU, "", AdStatsEvent.AdLocation.NONE, listAdwrapper == null ? 0 : listAdwrapper.size());
                    DrarinoStatsReporter.logEvent(event);
                    callback.onResult(placementId, convertErrorCode(errorCode), true, list);
                }
            });


        } else {
            if (callback != null) {
                callback.onResult(placementId, -3, true, null);
            }
        }

        // Logged on every call, including when no request was sent for lack of credentials.
        AdStatsEvent event = new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.SOGOU, "", AdStatsEvent.AdLocation.NONE, -1);
        DrarinoStatsReporter.logEvent(event);

    }

    /**
     * Maps SogouApi codes to the caller's scale: 0 stays 0, while 2, 3 and 4 become -3. Anything
     * else, for example 7, becomes -1.
     */
    private static int convertErrorCode(int errorCode) {
        switch (errorCode) {
            case 0:
                return 0;
            case 2:
            case 3:
            case 4:
                return -3;
            default:
                return -1;
        }
    }

    @Override
    public void reportClick(String placementId, JsonConvertible adEvent, AdSource.CountCallback callback) {
    }

    @Override
    public JsonConvertible createClickReport(String placementId, String logExtra, long duration) {
        return null;
    }

    @Override
    public void fetchByCategory(String placementId, String click_url, int width, int height, AdSource.ResultCallback callback) {
    }
}
