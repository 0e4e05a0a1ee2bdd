package unnamed;

/**
 * Posted by session restore for each tab entry of the restored session, as the tab navigates to
 * its saved page.
 */
public class TabEntryNavigateEvent {
    public final Tab.TabEntry entry;

    public TabEntryNavigateEvent(Tab.TabEntry entry) {
        this.entry = entry;
    }
}
