package com.opera.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opera.android.bream.Bream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryManagerTest {

    private final SearchHistoryManager manager = SearchHistoryManager.getInstance();

    @Before
    public void setUp() {
        manager.startListening();
        manager.clearHistory();
    }

    @Test
    public void searchesShowNewestFirstAndARepeatMovesToTheTop() {
        Bream.instance.invokes.addSearchHistory("weather");
        Bream.instance.invokes.addSearchHistory("news");
        assertEquals(Arrays.asList("news", "weather"), manager.getHistory());

        Bream.instance.invokes.addSearchHistory("weather");
        assertEquals(Arrays.asList("weather", "news"), manager.getHistory());
    }

    @Test
    public void deletingEmptiesTheHistory() {
        Bream.instance.invokes.addSearchHistory("weather");
        manager.clearHistory();
        assertTrue(manager.getHistory().isEmpty());
    }
}
