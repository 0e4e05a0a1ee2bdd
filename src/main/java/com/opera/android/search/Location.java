package com.opera.android.search;

/**
 * Search engine enabled locations.
 *
 * The locations where a search engine is visible and active.
 */
public enum Location {
    /**
     * Bit flags; ALL sets both bits, so it intersects every location.
     */
    OMNI_BAR(0x1), SEARCH_VIEW(0x2), ALL(0x3);

    final int flags;

    Location(int f) {
        flags = f;
    }

    public boolean intersects(Location other) {
        return (flags & other.flags) != 0;
    }
}
