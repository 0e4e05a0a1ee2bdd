/*
 * Stand-in for the DragListView library (no registry serves the build that the code uses, whose
 * members carry obfuscated names): a frame holding a RecyclerView, with the list's settings and
 * its drag listener and callback. Dragging items is the library's own gesture and is not rebuilt
 * here: the list shows and scrolls its items, and taps reach them, but no drag starts. The
 * setters b to e keep drag settings whose names here are read from how the app calls them.
 */
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DragListView extends FrameLayout {
    private final RecyclerView recyclerView;
    private a dragListListener;
    private b dragListCallback;
    private boolean dragEnabled = true;
    private boolean canDragHorizontally;
    private boolean canNotDragAboveTopItem;
    private boolean canNotDragBelowBottomItem;
    private boolean snapDragItemToTouch;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** the drag listener: a(start) when a drag starts, a(x, y) while dragging, a(from, to) at the end */
    public interface a {
        void a(int position);

        void a(int type, float x, float y);

        void a(int fromPosition, int toPosition);
    }

    /** the drag callback: whether an item may be dragged, b(position), or dropped on, c(position) */
    public interface b {
        boolean b(int position);

        boolean c(int position);
    }

    /** getRecyclerView */
    public RecyclerView a() {
        return recyclerView;
    }

    /** setLayoutManager */
    public void a(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /** setAdapter */
    public void a(RecyclerView.Adapter<?> adapter, boolean hasFixedItemSize) {
        recyclerView.setHasFixedSize(hasFixedItemSize);
        recyclerView.setAdapter(adapter);
    }

    /** setDragListListener */
    public void a(a listener) {
        dragListListener = listener;
    }

    /** setDragListCallback */
    public void a(b callback) {
        dragListCallback = callback;
    }

    /** setDragEnabled */
    public void a(boolean enabled) {
        dragEnabled = enabled;
    }

    /** setCanDragHorizontally */
    public void b(boolean can) {
        canDragHorizontally = can;
    }

    /** setCanNotDragAboveTopItem */
    public void c(boolean canNot) {
        canNotDragAboveTopItem = canNot;
    }

    /** setCanNotDragBelowBottomItem */
    public void d(boolean canNot) {
        canNotDragBelowBottomItem = canNot;
    }

    /** setSnapDragItemToTouch */
    public void e(boolean snap) {
        snapDragItemToTouch = snap;
    }
}
