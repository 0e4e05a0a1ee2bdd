/*
 * Immutable event naming which of four pages it concerns, fixed when the event is built.
 */
package unnamed;

public class PageEvent {

    public final PageSource source;

    public PageEvent(PageSource source) {
        this.source = source;
    }

    public enum PageSource {
        START_PAGE,
        VIDEO_PAGE,
        TASK_PAGE,
        USERCENTER_PAGE;
    }
}
