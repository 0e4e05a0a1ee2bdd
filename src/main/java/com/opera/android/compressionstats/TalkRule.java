/*
 * Maps a byte count to a Talker. It finds the size band that holds the count and picks a random
 * talker from that band's level window in a fixed talker table.
 */
package com.opera.android.compressionstats;

import java.util.Random;

enum TalkRule {
    RULE_1(0, 5120, 0, 1),
    RULE_2(5120, 51200, 1, 2),
    RULE_3(51200, 102400, 1, 3),
    RULE_4(102400, 1048576, 3, 5),
    RULE_5(1048576, 2097152, 3, 6),
    RULE_6(2097152, 52428800, 3, 8),
    RULE_7(52428800, 524288000, 3, 9),
    RULE_8(524288000, Long.MAX_VALUE, 3, 10);
    
    private static Random random;
    private static final Talker[] talkers;
    private long maxSize;
    private int maxLevel;
    private long minSize;
    private int minLevel;

    static {
        random = new Random();
        talkers = new Talker[]{Talker.DUMMY, Talker.QQ, Talker.IMAGE, Talker.NOVEL, Talker.WECHAT_VOICE, Talker.SONG, Talker.GAME, Talker.WEB, Talker.DRAMA, Talker.MOVIE};
    }

    private TalkRule(long minSize, long maxSize, int minLevel, int maxLevel) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    // Picks a random talker from [minLevel, maxLevel)
    private Talker pickTalker() {
        return talkers[this.minLevel + random.nextInt(this.maxLevel - this.minLevel)];
    }

    /**
     * Example: 60000 bytes matches RULE_3, whose window [1, 3) yields QQ or IMAGE. Negative counts
     * and Long.MAX_VALUE match no band and fall back to DUMMY.
     */
    static Talker talkerFor(long bytes) {
        for (TalkRule talkRule : values()) {
            if (talkRule.inRange(bytes)) {
                // withValue stores the bytes on the shared enum constant, so the last call wins
                // for every holder of that Talker.
                return talkRule.pickTalker().withValue(bytes);
            }
        }
        return Talker.DUMMY.withValue(bytes);
    }

    private boolean inRange(long bytes) {
        return this.minSize <= bytes && bytes < this.maxSize;
    }
}
