/*
 * Requests network suggestions asynchronously for both the omnibar and the search view. Each call
 * records the latest query and origin, returns an empty list at once, and may schedule a debounced
 * search through SearchSuggestionManager. Results arrive in onSuggestionsLoaded, which replaces
 * the DRARINO_APPSTORE suggestions held by the SuggestionManager. A back-off time kept in settings
 * blocks requests until it passes.
 */
package unnamed;

import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.autocomplete.Suggestion;

import android.os.Handler;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.UrlUtils;

import java.util.Collections;
import java.util.List;

public class NetworkSuggestionProvider implements SuggestionProvider, SearchViewSource {

    private final Handler handler = new Handler();
    private final SuggestionManager listener;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Reads query and source when it runs, so it uses the values from the latest fetch,
            // not those from when it was posted.
            SearchSuggestionManager.getInstance().search(NetworkSuggestionProvider.this, query, source);
        }
    };

    private String query;
    private Suggestion.Origin source;

    /**
     * Time in epoch seconds before which no request is scheduled; it is read from and written to
     * the NextConnectTime setting.
     */
    private int nextConnectTime;

    public NetworkSuggestionProvider(SuggestionManager listener) {
        this.listener = listener;
        this.nextConnectTime = SettingsManager.getInstance().getInt("NextConnectTime");
    }

    @Override
    public List<Suggestion> getSuggestions(String query) {
        return fetchSuggestions(query, Suggestion.Origin.OMNIBAR);
    }

    @Override
    public List<Suggestion> getSearchViewSuggestions(String text) {
        return fetchSuggestions(text, Suggestion.Origin.DRARINO_SEARCH_VIEW);
    }

    private List<Suggestion> fetchSuggestions(String query, Suggestion.Origin scope) {
        boolean inputIsUrl = UrlUtils.isWebUrl(query);
        this.query = query;
        source = scope;
        // Web URLs, empty text and calls made before nextConnectTime cancel any pending request
        // and clear the loading indicator.
        if (!inputIsUrl && query.length() > 0 && System.currentTimeMillis() / 1000 > (long) this.nextConnectTime) {
            scheduleRefresh();
        } else {
            this.handler.removeCallbacks(this.refreshTask);
            EventDispatcher.post(new SearchLoadingEvent(false));
        }
        return Collections.emptyList();
    }

    public void onSuggestionsLoaded(String query, List<Suggestion> results) {
        if (results == null) {
            this.listener.removeByType(Suggestion.Type.DRARINO_APPSTORE);
            this.listener.notifyChanged();
        } else if (query.equals(this.query)) {
            EventDispatcher.post(new SearchLoadingEvent(false));
            this.listener.removeByType(Suggestion.Type.DRARINO_APPSTORE);
            for (Suggestion suggestion : results) {
                this.listener.addSuggestion(suggestion);
            }
            this.listener.notifyChanged();
        }
    }

    private void scheduleRefresh() {
        this.handler.removeCallbacks(this.refreshTask);
        // Each call restarts the 500 ms delay, so quick typing sends one search after the pause.
        this.handler.postDelayed(this.refreshTask, 500);
        EventDispatcher.post(new SearchLoadingEvent(true));
    }

    public void postponeRequests(int delay) {
        // Example: at 1000 seconds since the epoch with delay 60, requests resume only once the
        // clock passes 1060.
        this.nextConnectTime = ((int) (System.currentTimeMillis() / 1000)) + delay;
        SettingsManager.getInstance().setInt("NextConnectTime", this.nextConnectTime);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
