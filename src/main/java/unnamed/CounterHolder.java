/*
 * Mutable int counter wrapper; the field starts at zero.
 */
package unnamed;

public class CounterHolder {

    public int count;
}
