package unnamed;

/**
 * The page's answer to a find: how many matches there are and which one is active.
 */
public class FindInPageResult {
    public final int numberOfMatches;
    public final int activeMatch;

    public FindInPageResult(int numberOfMatches, int activeMatch) {
        this.numberOfMatches = numberOfMatches;
        this.activeMatch = activeMatch;
    }
}
