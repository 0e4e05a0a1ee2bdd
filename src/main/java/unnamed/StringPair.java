/*
 * Mutable holder for two strings with public fields and no checks; both start as null.
 */
package unnamed;

public class StringPair {
    public String first;
    public String second;
}
