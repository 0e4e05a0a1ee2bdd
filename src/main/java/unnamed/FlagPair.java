/*
 * Mutable holder pairing two public boolean flags, enabled and suggest.
 */
package unnamed;

public class FlagPair {

    public boolean enabled;

    public boolean suggest;

    public FlagPair(boolean enabled, boolean suggest) {
        this.enabled = enabled;
        this.suggest = suggest;
    }

}
