/*
 * Immutable pair of a position index and an on-off flag.
 */
package unnamed;

public class IndexedFlag {
    public final int index;
    public final boolean enabled;
    public IndexedFlag(int index, boolean enabled) {
        this.index = index;
        this.enabled = enabled;
    }
}
