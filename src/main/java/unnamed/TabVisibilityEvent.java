package unnamed;

/**
 * Notifies listeners about the visibility of a tab.
 */
public class TabVisibilityEvent extends TabHolder {
    /**
     * True when the tab became visible, false when hidden.
     */
    public final boolean visible;

    public TabVisibilityEvent(Tab tab, boolean visible) {
        super(tab);
        this.visible = visible;
    }
}
