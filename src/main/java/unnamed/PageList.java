/*
 * An indexed list of PageEntry items with one selected position.
 */
package unnamed;

public interface PageList {
    int size();

    PageEntry getEntry(int index);

    int getSelectedIndex();
}
