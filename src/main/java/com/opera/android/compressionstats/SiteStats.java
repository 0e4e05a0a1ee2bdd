/*
 * Holds one host's traffic byte counts, both all-time and for the current month, plus an optional
 * title and icon. addTraffic adds each sample to both aggregations at once. The getters route
 * through getBytes, which picks the month or the total pair by the Aggregation given.
 * getSavingsPercent turns a pair into a rounded percentage saved.
 */
package com.opera.android.compressionstats;

import android.graphics.Bitmap;

import java.util.Locale;

public class SiteStats {
    private static final CompressionStatsManager.Aggregation totalAggregation = CompressionStatsManager.Aggregation.TOTAL;
    String title;
    Bitmap icon;
    private final String host;
    private long totalCompressed;
    private long totalUncompressed;
    long monthCompressed;
    long monthUncompressed;

    SiteStats(String host) {
        this(host, 0, 0, 0, 0);
    }

    public SiteStats(String host, long totalCompressed, long totalUncompressed, long monthCompressed, long monthUncompressed) {
        this.host = host;
        this.totalCompressed = totalCompressed;
        this.totalUncompressed = totalUncompressed;
        this.monthCompressed = monthCompressed;
        this.monthUncompressed = monthUncompressed;
    }

    /**
     * Returns -1 for any aggregation other than MONTH or TOTAL. getSavingsPercent then reports 0
     * because the compressed value is not positive.
     */
    private long getBytes(CompressionStatsManager.Aggregation aggregation, boolean compressed) {
        long bytes;
        switch (aggregation) {
            case MONTH:
                bytes = compressed ? this.monthCompressed : this.monthUncompressed;
                break;
            case TOTAL:
                bytes = compressed ? this.totalCompressed : this.totalUncompressed;
                break;
            default:
                bytes = -1;
                break;
        }
        return bytes;
    }

    public long getCompressed(CompressionStatsManager.Aggregation aggregation) {
        return getBytes(aggregation, true);
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Both aggregations grow by the same amounts. Month values can therefore differ from totals
     * only through the constructor or the package-visible month fields.
     */
    void addTraffic(long compressed, long uncompressed) {
        this.totalCompressed += compressed;
        this.totalUncompressed += uncompressed;
        this.monthCompressed += compressed;
        this.monthUncompressed += uncompressed;
    }

    public long getUncompressed(CompressionStatsManager.Aggregation aggregation) {
        return getBytes(aggregation, false);
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Example: compressed 250 and uncompressed 1000 give (1000 - 250) * 100 / 1000 = 75. A zero or
     * negative compressed count, or compressed exceeding uncompressed, yields 0 instead of a
     * negative or undefined figure.
     */
    public long getSavingsPercent(CompressionStatsManager.Aggregation aggregation) {
        long compressed = getCompressed(aggregation);
        long uncompressed = getUncompressed(aggregation);
        if (compressed <= 0 || uncompressed < compressed) {
            return 0;
        }
        return (long) Math.round((((float) (uncompressed - compressed)) * 100.0f) / ((float) uncompressed));
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    @Override
    public String toString() {
        // Reports the all-time totals only.
        return String.format(Locale.US, "SiteStats@%d, host %s, compressed %d, uncompressed %d", new Object[]{Integer.valueOf(hashCode()), getHost(), Long.valueOf(getCompressed(totalAggregation)), Long.valueOf(getUncompressed(totalAggregation))});
    }
}
