/*
 * Adapts JokeApi to the AdSource interface as a lazily created process-wide instance.
 * fetchByCategory converts the int load type to a LoadType and turns the JokeApi callback into the
 * generic ResultCallback, using 0 for success and -1 for failure. The timestamp-based fetch and
 * click-report methods do nothing or return null, and the unread count is 0.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class JokeSource implements AdSource {
    private static volatile JokeSource instance;
    /**
     * Used when the caller passes no listener, so results are dropped instead of dereferencing
     * null.
     */
    private static AdSource.ResultCallback emptyListener = new AdSource.ResultCallback() {
        @Override
        public void onResult(String category, int statusCode, boolean isMore, List<? extends NewsEntry> data) {

        }
    };
    private final Context context;

    /**
     * The first caller's context is kept for the life of the instance, and contexts passed later
     * are ignored.
     */
    public static JokeSource getInstance(Context context) {
        if (instance == null) {
            instance = new JokeSource(context);
        }
        return instance;
    }

    private JokeSource(Context context) {
        this.context = context;
    }

    @Override
    public void fetchByCategory(final String category, String subjectId, int load_type, int sort, final AdSource.ResultCallback listener) {
        final AdSource.ResultCallback resolved = listener == null? emptyListener : listener;
        JokeApi.JokeCallback callback = new JokeApi.JokeCallback() {
            @Override
            public void onJokes(boolean success, boolean hasData, List<JokeItem2> data) {
                // hasData becomes isMore, so a successful but empty reply reports status 0 with
                // isMore false.
                resolved.onResult(category, success ? 0 : -1, hasData, data);
            }
        };
        // load_type is read by ordinal: 0 gives OPEN, 1 PULL_UP, 2 PULL_DOWN, and anything else
        // NA.
        JokeApi.fetchJokes(context, category, subjectId, JokeApi.LoadType.from(load_type), sort, callback);
    }

    @Override
    public void fetchNews(String category, long min_ts, long max_ts, boolean top, AdSource.ResultCallback listener) {

    }

    @Override
    public void fetchNewsWithFilters(String category, long min_ts, long max_ts, boolean top, AdSource.ResultCallback listener, List<Integer> requiredTagIds, List<Integer> excludedTagIds) {

    }

    @Override
    public JsonConvertible createClickReport(String articleId, String category, long timestamp) {
        return null;
    }

    @Override
    public void reportClick(String articleId, JsonConvertible reports, AdSource.CountCallback listener) {

    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.OP_JOKE;
    }

    @Override
    public int getUnreadCount(String category, boolean fetchFromServer, AdSource.ClickCallback listener) {
        return 0;
    }

}
