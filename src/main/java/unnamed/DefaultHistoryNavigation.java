/*
 * A HistoryNavigation subtype that adds no behavior; its one-argument constructor moves a single
 * step.
 */
package unnamed;

public class DefaultHistoryNavigation extends HistoryNavigation {
    public DefaultHistoryNavigation(Direction direction) {
        this(direction, 1);
    }

    public DefaultHistoryNavigation(Direction direction, int i) {
        super(direction, i);
    }
}
