/*
 * Mutable holder of one boolean, false until set, that can be shared and changed by reference.
 */
package unnamed;

public class FlagHolder {
    public boolean active;
}
