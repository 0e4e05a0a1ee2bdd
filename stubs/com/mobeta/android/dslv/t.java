/*
 * Stand-in for the DragSortListView library (no registry serves the build that the code uses,
 * whose members carry obfuscated names): the
 * drop listener; a_(from, to) moves the item at from to to.
 */
package com.mobeta.android.dslv;

public interface t {
    void a_(int from, int to);
}
