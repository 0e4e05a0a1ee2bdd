/*
 * Handle on one native history record that stores only its id and a position; title, timestamp and
 * URL are fetched from RecordFacade by id on each call, so they show the record's current values.
 */
package unnamed;

public class HistoryEntry {
    private int id;
    private int position;
    public HistoryEntry(int id, int position) {
        this.id = id;
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Never returns null: a missing value from the facade becomes an empty string.
     */
    public String getTitle() {
        String title = RecordFacade.getInstance().getMimeType(id);
        return (null == title) ? "" : title;
    }

    public long getTimestamp() {
        return RecordFacade.getInstance().getTimestamp(id);
    }

    public String getUrl() {
        return RecordFacade.getInstance().getOwner(id);
    }

}
