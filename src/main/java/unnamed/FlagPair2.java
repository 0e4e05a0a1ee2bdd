/*
 * Holds two mutable booleans in one object so both can be shared and changed by reference.
 */
package unnamed;

public class FlagPair2 {
    public boolean firstFlag;
    public boolean secondFlag;

    public FlagPair2(boolean firstFlag, boolean secondFlag) {
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }
}
