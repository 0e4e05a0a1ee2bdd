package com.opera.android.utilities;

import java.util.Comparator;

/**
 * A half-open span [start, end) of character offsets, as QueryParser finds matches.
 */
public class Range {
    private int start;
    private int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /** True when the two spans share at least one offset. */
    public boolean overlaps(Range other) {
        return start < other.end && other.start < end;
    }

    /** Orders ranges by their start offset. */
    public static class StartComparator implements Comparator<Range> {
        @Override
        public int compare(Range a, Range b) {
            return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
        }
    }
}
