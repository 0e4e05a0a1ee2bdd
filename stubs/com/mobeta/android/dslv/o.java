/*
 * Stand-in for the DragSortListView library (no registry serves the build that the code uses,
 * whose members carry obfuscated names): the
 * remove listener; a(which) removes the item at that position.
 */
package com.mobeta.android.dslv;

public interface o {
    void a(int which);
}
