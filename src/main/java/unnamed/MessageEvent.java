/*
 * Bus event carrying one string, an item URL from FavoriteEntryTracker.
 */
package unnamed;

public class MessageEvent {
    public final String text;

    public MessageEvent(String text) {
        this.text = text;
    }
}
