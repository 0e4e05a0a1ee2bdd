/*
 * A page list backed by an ArrayList. addEntry appends and returns this, so calls can chain. The
 * selected index is fixed in the constructor and is never checked against size.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ArrayPageList implements PageList {
    private final List<PageEntry> entries = new ArrayList<PageEntry>();
    private final int selectedIndex;

    public ArrayPageList(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public ArrayPageList addEntry(PageEntry entry) {
        entries.add(entry);
        return this;
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public PageEntry getEntry(int index) {
        return entries.get(index);
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }
}
