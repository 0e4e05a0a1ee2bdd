package com.opera.android.search;

/**
 * Receives active engine changes only for locations where appliesTo returns true.
 */
public interface SearchEngineManager$Listener {
    void onActiveChanged();

    boolean appliesTo(Location location);
}
