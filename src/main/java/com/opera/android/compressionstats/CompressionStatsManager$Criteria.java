package com.opera.android.compressionstats;

/**
 * The criteria by which a sorted list of sites is produced.
 */
public enum CompressionStatsManager$Criteria {
    /**
     * Each criterion sorts descending. RATIO uses the savings percentage.
     */
    COMPRESSED, UNCOMPRESSED, RATIO;
}
