/*
 * Wraps one mutable String, null until set, in an object shared by reference.
 */
package unnamed;

public class TextHolder {
    public String value;
}
