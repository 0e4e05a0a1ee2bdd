package unnamed;

/**
 * Posted for a page change that the pager ignores.
 */
public class IgnoredEvent {

    public IgnoredEvent() {
    }
}
