package com.opera.android.compressionstats;

import java.util.Comparator;

/**
 * Orders SiteStats from largest to smallest value for the chosen criterion and aggregation.
 */
final class CompressionStatsManager$1 implements Comparator {
    /**
     * Takes the assertion status of CompressionStatsManager, not of this class.
     */
    private static final boolean $assertionsOff
        = !CompressionStatsManager.class.desiredAssertionStatus();
    final CompressionStatsManager$Criteria criteria;
    final CompressionStatsManager$Aggregation aggregation;

    CompressionStatsManager$1(CompressionStatsManager$Criteria criteria,
            CompressionStatsManager$Aggregation aggregation) {
        this.criteria = criteria;
        this.aggregation = aggregation;
    }

    public int compareSites(SiteStats s1, SiteStats s2) {
        int n = 0;
        SiteStats siteStats1 = s1;
        SiteStats siteStats2 = s2;
        switch(criteria) {
            default:
                // An unknown criterion throws only when assertions are enabled. Otherwise the two
                // sites compare as equal.
                if(!$assertionsOff) throw new AssertionError("you are drunk");
                else return n;
            case COMPRESSED:
                // The second site comes first in the call, which gives descending order.
                long l = siteStats2.getCompressed(aggregation);
                long l1 = siteStats1.getCompressed(aggregation);
                n = CompressionStatsManager.compareLong(l, l1);
                return n;
            case UNCOMPRESSED:
                l = siteStats2.getUncompressed(aggregation);
                l1 = siteStats1.getUncompressed(aggregation);
                n = CompressionStatsManager.compareLong(l, l1);
                return n;
            case RATIO:
                // The savings percentage is compared as a long.
                l = siteStats2.getSavingsPercent(aggregation);
                l1 = siteStats1.getSavingsPercent(aggregation);
                n = CompressionStatsManager.compareLong(l, l1);
                return n;
        }
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // Throws ClassCastException for elements that are not SiteStats.
        int result = compareSites((SiteStats)obj1, (SiteStats)obj2);
        return result;
    }
}
