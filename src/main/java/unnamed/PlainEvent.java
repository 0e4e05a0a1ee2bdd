package unnamed;

/**
 * Carries only the tab passed to TabHolder, with no extra data.
 */
public class PlainEvent extends TabHolder {
    public PlainEvent(Tab tab) {
        super(tab);
    }
}
