/*
 * Stand-in for the DragSortListView library (no registry serves the build that the code uses,
 * whose members carry obfuscated names): a list
 * whose items are reordered by dragging them by their drag handle (see DragSortController). While
 * an item is dragged over others the drag listener hears of it, and on release the drop listeners
 * get the item's start and end positions; moving the data is theirs to do.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {
    private DragSortController controller;
    private boolean dragEnabled = true;
    private b dragListener;
    private g dropListener;
    private t dropListener2;
    private o removeListener;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** the drag listener: a(from, to) while an item is dragged from one position over another */
    public interface b {
        void a(int from, int to);
    }

    /** the drop listener: b(from, to) when a dragged item is dropped */
    public interface g {
        void b(int from, int to);
    }

    public void setFloatViewManager(DragSortController manager) {
        controller = manager;
    }

    /** setFloatViewManager */
    public void a(DragSortController manager) {
        setFloatViewManager(manager);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** setDragEnabled */
    public void b(boolean enabled) {
        setDragEnabled(enabled);
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /** setDragListener */
    public void a(b listener) {
        dragListener = listener;
    }

    /** setDropListener */
    public void a(g listener) {
        dropListener = listener;
    }

    public void setDropListener(t listener) {
        dropListener2 = listener;
    }

    public void setRemoveListener(o listener) {
        removeListener = listener;
    }

    void dragged(int from, int to) {
        if (dragListener != null) {
            dragListener.a(from, to);
        }
    }

    void dropped(int from, int to) {
        if (dropListener != null) {
            dropListener.b(from, to);
        }
        if (dropListener2 != null) {
            dropListener2.a_(from, to);
        }
    }
}
