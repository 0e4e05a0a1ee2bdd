/*
 * Immutable event naming a target page; RewardManager posts it through EventDispatcher to switch
 * screens.
 */
package unnamed;

public class PageRoute {
    public final Page page;

    public enum Page {
        START_PAGE,
        VIDEO_PAGE,
        TASK_PAGE,
        USERCENTER_PAGE
    }

    public PageRoute(Page page) {
        this.page = page;
    }
}
