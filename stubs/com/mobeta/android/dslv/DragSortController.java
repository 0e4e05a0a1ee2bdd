/*
 * Stand-in for the DragSortListView library (no registry serves the build that the code uses,
 * whose members carry obfuscated names): the
 * touch handler of a DragSortListView. A press on an item's drag handle starts a drag; moving
 * over other items reports them to the drag listener; lifting drops the item where it is.
 */
package com.mobeta.android.dslv;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {
    private final DragSortListView listView;
    private int dragHandleId;
    private boolean removeEnabled;
    private int dragInitMode;
    private int removeMode;
    private int dragFrom = AdapterView.INVALID_POSITION;
    private int dragOver = AdapterView.INVALID_POSITION;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    /** setDragHandleId */
    public void c(int id) {
        dragHandleId = id;
    }

    /** setRemoveEnabled */
    public void b(boolean enabled) {
        removeEnabled = enabled;
    }

    /** setDragInitMode */
    public void a(int mode) {
        dragInitMode = mode;
    }

    /** setRemoveMode */
    public void b(int mode) {
        removeMode = mode;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = listView.isDragEnabled() && onHandle(x, y)
                        ? listView.pointToPosition(x, y) : AdapterView.INVALID_POSITION;
                dragOver = dragFrom;
                return dragFrom != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_MOVE:
                if (dragFrom == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int over = listView.pointToPosition(x, y);
                if (over != AdapterView.INVALID_POSITION && over != dragOver) {
                    dragOver = over;
                    listView.dragged(dragFrom, over);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragFrom == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int to = listView.pointToPosition(x, y);
                int from = dragFrom;
                dragFrom = AdapterView.INVALID_POSITION;
                listView.dropped(from, to == AdapterView.INVALID_POSITION ? dragOver : to);
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = AdapterView.INVALID_POSITION;
                return false;
            default:
                return dragFrom != AdapterView.INVALID_POSITION;
        }
    }

    /** Whether (x, y) in the list falls on the drag handle of the item there. */
    private boolean onHandle(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        View item = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = item == null ? null : item.findViewById(dragHandleId);
        if (handle == null) {
            return false;
        }
        int[] listOrigin = new int[2];
        int[] handleOrigin = new int[2];
        listView.getLocationOnScreen(listOrigin);
        handle.getLocationOnScreen(handleOrigin);
        int left = handleOrigin[0] - listOrigin[0];
        int top = handleOrigin[1] - listOrigin[1];
        return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
    }
}
