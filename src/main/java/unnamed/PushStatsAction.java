package unnamed;

/**
 * What happened to a pushed notification; the value is the code sent in the event.
 */
public enum PushStatsAction {
    DISPLAY(1),
    CLICKED(2);

    final int value;

    PushStatsAction(int value) {
        this.value = value;
    }
}
