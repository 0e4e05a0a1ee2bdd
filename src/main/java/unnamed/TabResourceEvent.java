/*
 * Carries a tab with its resource event type, LoadingFinished or NewResourceArrived.
 */
package unnamed;

public class TabResourceEvent extends TabHolder {

    public static enum ResourceEventType {
        LoadingFinished,
        NewResourceArrived
    }

    /**
     * Unlike the other event fields, this is not final and may be reassigned.
     */
    public ResourceEventType eventType;

    public TabResourceEvent(Tab tab, ResourceEventType eventType) {
        super(tab);
        this.eventType = eventType;
    }

}
