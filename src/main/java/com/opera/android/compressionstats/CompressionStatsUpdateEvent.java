/*
 * Immutable event holding a site's stats and running compressed and original byte counts, posted
 * by CompressionStatsManager.recordTraffic once enough savings accumulate.
 */
package com.opera.android.compressionstats;

public class CompressionStatsUpdateEvent {
    public final SiteStats site;
    public final long compressedBytes;
    public final long originalBytes;
    public CompressionStatsUpdateEvent (SiteStats site, long compressedBytes, long originalBytes) {
        this.site = site;
        this.compressedBytes = compressedBytes;
        this.originalBytes = originalBytes;
    }
}
