package com.opera.android.autocomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opera.android.bream.Bream;
import com.opera.android.search.SearchHistoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchHistorySuggestionProviderTest {

    private final SearchHistorySuggestionProvider provider = new SearchHistorySuggestionProvider();

    @Before
    public void setUp() {
        SearchHistoryManager.getInstance().startListening();
        SearchHistoryManager.getInstance().clearHistory();
    }

    @Test
    public void emptyOmniboxListsTheHistoryAndADeleteRow() {
        Bream.instance.invokes.addSearchHistory("weather");
        Bream.instance.invokes.addSearchHistory("news");
        List<Suggestion> list = provider.getSuggestions("");
        assertEquals(3, list.size());
        assertTrue(list.get(0) instanceof SearchHistorySuggestion);
        assertTrue(list.get(2) instanceof SearchHistoryDeleteSuggestion);
    }

    @Test
    public void typedTextOrNoHistoryGivesNothing() {
        assertTrue(provider.getSuggestions("").isEmpty());
        Bream.instance.invokes.addSearchHistory("weather");
        assertTrue(provider.getSuggestions("wea").isEmpty());
    }
}
