/*
 * Immutable event that UrlHistory posts through EventDispatcher; index carries the record id, and
 * item is the new entry for ADD but null for REMOVE.
 */
package unnamed;

public class HistoryChangeEvent {
    public enum ChangeType {
        ADD, REMOVE
    }

    public final ChangeType type;
    public final int index;
    public final String url;
    public final HistoryEntry item;

    public HistoryChangeEvent(ChangeType type, int index, String url, HistoryEntry item) {
        this.type = type;
        this.index = index;
        this.url = url;
        this.item = item;
    }
}
