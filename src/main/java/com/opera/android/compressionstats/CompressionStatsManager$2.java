package com.opera.android.compressionstats;

class CompressionStatsManager$2 {
    /**
     * Maps each Criteria ordinal to a fixed case number. Each slot is filled inside its own try,
     * so a constant missing at run time leaves its slot at 0 instead of failing class
     * initialization.
     */
    static final int[] $SwitchMap$com$opera$android$compressionstats$CompressionStatsManager$Criteria = new int[CompressionStatsManager$Criteria.values().length];

    static {
        try {
            $SwitchMap$com$opera$android$compressionstats$CompressionStatsManager$Criteria[CompressionStatsManager$Criteria.COMPRESSED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$opera$android$compressionstats$CompressionStatsManager$Criteria[CompressionStatsManager$Criteria.UNCOMPRESSED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$opera$android$compressionstats$CompressionStatsManager$Criteria[CompressionStatsManager$Criteria.RATIO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
