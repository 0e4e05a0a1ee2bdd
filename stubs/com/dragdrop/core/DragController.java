/*
 * Stand-in for the drag-and-drop library of the favourites grid (com.dragdrop.core; no registry
 * serves it): the drags that start in one
 * view (a grid) and move over a DragArea. startDrag starts one, with the finger that is down; the
 * area then follows that finger and reports to the listener.
 */
package com.dragdrop.core;

import android.view.View;

public class DragController {
    private final DragArea dragArea;
    private View view;
    private DragListener listener;

    private DragController(View view, DragArea dragArea) {
        this.view = view;
        this.dragArea = dragArea;
    }

    public static DragController create(View view, DragArea dragArea) {
        return new DragController(view, dragArea);
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    DragListener getDragListener() {
        return listener;
    }

    /** Starts dragging dragTarget, shown by origin, with the finger that is down on the area. */
    public void startDrag(View origin, Object dragTarget) {
        if (view != null && dragArea != null && listener != null) {
            dragArea.begin(this, dragTarget, origin);
        }
    }

    /** The controller stops taking drags from view; a drag of its own that runs ends. */
    public void detach(View detached) {
        if (detached == view) {
            view = null;
            if (dragArea != null) {
                dragArea.endIfOwnedBy(this);
            }
        }
    }
}
