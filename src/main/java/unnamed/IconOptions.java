/*
 * Holds one public mutable flag, enabled, with no logic of its own.
 */
package unnamed;

public class IconOptions {
    public boolean enabled;
}
