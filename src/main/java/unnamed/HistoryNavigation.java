/*
 * A request to move through a tab's history: a direction plus a step count, which the one-argument
 * constructor sets to 1. Both fields are final, so a request never changes after creation.
 */
package unnamed;

public class HistoryNavigation {
    public final Direction direction;
    public final int count;

    public HistoryNavigation(Direction direction) {
        this(direction, 1);
    }

    public HistoryNavigation(Direction direction, int i) {
        this.direction = direction;
        this.count = i;
    }

    public enum Direction {
        BACK,
        FORWARD
    }
}
