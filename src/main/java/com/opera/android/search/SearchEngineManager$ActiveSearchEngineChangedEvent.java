package com.opera.android.search;

/**
 * Posted after the matching listeners are notified of a change in the active engine.
 */
public class SearchEngineManager$ActiveSearchEngineChangedEvent {
    public final Location location;

    public SearchEngineManager$ActiveSearchEngineChangedEvent(Location location) {
        this.location = location;
    }
}
