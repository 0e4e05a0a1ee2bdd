/*
 * Mutable record carrying one change's type, flags, operation, name and index.
 */
package unnamed;

class Change {
    int dataType;
    int flags;
    int operation;
    String name;
    int index;
}
