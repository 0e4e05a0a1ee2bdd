/*
 * A PageList that also exposes an index array and a read-only flag.
 */
package unnamed;

public interface ExtendedPageList extends PageList {
    int[] getIndices();

    boolean isReadOnly();
}
