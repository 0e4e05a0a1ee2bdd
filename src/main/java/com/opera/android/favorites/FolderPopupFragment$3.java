/*
 * Drag listener on the dragController over the folder grid. Every phase is passed unchanged to the
 * fragment's GridDragHandler, so drags inside the folder are handled the same way as on the main
 * grid. The handler is read on each call, so it must exist from onCreateView until onPause
 * detaches the controller.
 */
package com.opera.android.favorites;

import android.view.View;

import com.dragdrop.core.DragController;
import com.dragdrop.core.DragListener;

class FolderPopupFragment$3 implements DragListener {
    final FolderPopupFragment fragment;

    FolderPopupFragment$3(FolderPopupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDragPrepare(DragController controller, Object dragTarget, View hoverView) {
        fragment.dragHandler.onDragPrepare(controller, dragTarget, hoverView);
    }

    @Override
    public void onDragBegin(DragController controller, Object dragTarget, View hoverView, float x, float y) {
        fragment.dragHandler.onDragBegin(controller, dragTarget, hoverView, x, y);
    }

    @Override
    public void onDragPause(DragController controller, Object dragTarget, View dragOrigin) {
        fragment.dragHandler.onDragPause(controller, dragTarget, dragOrigin);
    }

    @Override
    public void onDragMove(DragController controller, Object dragTarget, View hoverView, float w, float h) {
        // The last two arguments are the pointer coordinates, forwarded as x and y.
        fragment.dragHandler.onDragMove(controller, dragTarget, hoverView, w, h);
    }

    @Override
    public void onDragEnd(DragController controller, Object dragTarget, View dragOrigin) {
        fragment.dragHandler.onDragEnd(controller, dragTarget, dragOrigin);
    }

    @Override
    public void onDragRelease(DragController controller, Object dragTarget, View hoverView, float right, float bottom) {
        fragment.dragHandler.onDragRelease(controller, dragTarget, hoverView, right, bottom);
    }
}
