/*
 * Int wrapper exposing its private value read-only through getValue.
 */
package unnamed;

public class ValueHolder {

    private int value;

    public int getValue() {
        return value;
    }
}
