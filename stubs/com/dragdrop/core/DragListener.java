/*
 * Stand-in for the drag-and-drop library of the favourites grid (com.dragdrop.core; no registry
 * serves it): what a drag reports to the
 * controller's listener: prepare and begin when it starts, move while the finger moves, pause when
 * the finger rests, release where it is lifted, and end last.
 */
package com.dragdrop.core;

import android.view.View;

public interface DragListener {
    void onDragPrepare(DragController controller, Object dragTarget, View hoverView);

    void onDragBegin(DragController controller, Object dragTarget, View hoverView, float x, float y);

    void onDragPause(DragController controller, Object dragTarget, View dragOrigin);

    void onDragMove(DragController controller, Object dragTarget, View hoverView, float x, float y);

    void onDragEnd(DragController controller, Object dragTarget, View dragOrigin);

    void onDragRelease(DragController controller, Object dragTarget, View hoverView, float x, float y);
}
