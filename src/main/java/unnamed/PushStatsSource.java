package unnamed;

/**
 * The push channel that a push stats event comes from; the value is the code sent in the event.
 */
public enum PushStatsSource {
    MIPUSH(1),
    UMENG(2);

    final int value;

    PushStatsSource(int value) {
        this.value = value;
    }
}
