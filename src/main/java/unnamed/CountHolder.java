package unnamed;

/**
 * A holder of a count.
 */
public class CountHolder {
    /**
     * Stored as given with no range check, so negative counts are kept.
     */
    public final int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
