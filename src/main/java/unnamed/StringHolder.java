/*
 * Wraps one final string value.
 */
package unnamed;

public class StringHolder {
    public final String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
