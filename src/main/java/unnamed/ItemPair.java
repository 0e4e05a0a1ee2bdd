package unnamed;

/**
 * Plain holder for two tabs. Both fields start null until set.
 */
public class ItemPair {
    public Tab first;
    public Tab second;
}
