/*
 * Event that carries whether a page's context menu is now shown or hidden.
 */
package unnamed;

public class ContextMenuEvent {
    public final boolean shown;
    public ContextMenuEvent(boolean flag) {
        this.shown = flag;
    }
}
