/*
 * Supplies app-store suggestions to the omnibar and the search view without blocking. Both entry
 * points record the text and origin, return an empty list, and schedule a network search 500 ms
 * later, replacing any pending one so only the last text in a quick burst is sent. AppstoreManager
 * later calls onResults, which swaps the controller's app-store entries, and may call backOff,
 * which stores a time before which no search is scheduled and persists it in settings.
 */
package com.opera.android.autocomplete;

import android.os.Handler;

import com.opera.android.appstore.AppstoreManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AppstoreSuggestionProvider implements SuggestionProvider, SuggestionProviderForSearchView
{
    private final SuggestionController controller;

    /**
     * With no looper argument the handler binds to the looper of the thread that creates the
     * provider.
     */
    private final Handler handler = new Handler();
    private final Runnable searchTask = new Runnable()
    {
        @Override
        public void run()
        {
            AppstoreManager.getInstance().search(AppstoreSuggestionProvider.this, query, origin);
        }
    };

    /**
     * Seconds since the epoch before which no search is scheduled; restored from settings in the
     * constructor.
     */
    private int nextConnectTime;

    String query;
    Suggestion.Origin origin;

    public AppstoreSuggestionProvider(SuggestionController controller)
    {
        this.controller = controller;

        this.nextConnectTime = SettingsManager.getInstance().getInt("NextConnectTime");
    }

    private List<Suggestion> search(String text, Suggestion.Origin origin)
    {
        boolean isURL = UrlUtils.isUrl(text);

        this.query = text;
        this.origin = origin;

        // Schedules only for non-empty text that is not a URL and only after the back-off time.
        // Any other text cancels a pending search.
        if (!isURL && text.length() > 0 && (System.currentTimeMillis() / 1000) > this.nextConnectTime)
        {
            scheduleSearch();
        }
        else
        {
            this.handler.removeCallbacks(this.searchTask);
        }

        // Real results arrive later through onResults, so the immediate answer is always empty.
        return new ArrayList<Suggestion>();
    }

    private void scheduleSearch()
    {
        this.handler.removeCallbacks(this.searchTask);
        this.handler.postDelayed(this.searchTask, 500);
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public List<Suggestion> getSuggestions(String text)
    {
        return search(text, Suggestion.Origin.OMNIBAR);
    }

    public void backOff(int seconds)
    {
        this.nextConnectTime = ((int) (System.currentTimeMillis() / 1000)) + seconds;

        SettingsManager.getInstance().setInt("NextConnectTime", this.nextConnectTime);
    }

    /**
     * A null list (failure) clears app-store entries unconditionally. A real list replaces them
     * only when its query equals the latest recorded text.
     */
    public void onResults(String query, Vector<? extends Suggestion> suggestions)
    {
        if (suggestions == null)
        {
            this.controller.removeSuggestionsOfType(Suggestion.Type.DRARINO_APPSTORE);
            this.controller.refresh();
        }
        else
        {
            if (query.equals(this.query))
            {
                this.controller.removeSuggestionsOfType(Suggestion.Type.DRARINO_APPSTORE);

                for (Suggestion suggestion : suggestions)
                {
                    this.controller.addSuggestion(suggestion);
                }
                
                this.controller.refresh();
            }
        }
    }

    @Override
    public List<Suggestion> getSuggestionsForView(String text)
    {
        return search(text, Suggestion.Origin.DRARINO_SEARCH_VIEW);
    }
}
