/*
 * Change extended with source, target, reference, value and name2 strings.
 */
package unnamed;

class RemoteChange extends Change {
    String source;
    String target;
    String reference;
    String value;
    String name2;
}
