package com.opera.android.compressionstats;

/**
 * Aggregation mode for a sorted list of sites.
 */
public enum CompressionStatsManager$Aggregation {
    /**
     * Selects which per-site counters are read when sorting or summing.
     */
    MONTH, TOTAL;
}
