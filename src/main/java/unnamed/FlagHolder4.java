/*
 * Holds one boolean in a mutable object so it can be shared and changed by reference.
 */
package unnamed;

public class FlagHolder4 {
    public boolean flag;

    public FlagHolder4(boolean flag) {
        this.flag = flag;
    }
}
