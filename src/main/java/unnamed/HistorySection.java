package unnamed;

/**
 * The title shown over one day of history.
 */
public class HistorySection {
    public String title;

    public HistorySection(String title) {
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
