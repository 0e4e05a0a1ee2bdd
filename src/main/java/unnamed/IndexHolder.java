/*
 * Wraps one mutable int in an object, so holders can change it in place.
 */
package unnamed;

public class IndexHolder {
    public int value;

    public IndexHolder(int value) {
        this.value = value;
    }
}
