/*
 * Drag listener on the popup's parentController. It acts only when a drag pauses: dragging a
 * selectable favorite then dismisses the popup, and every other phase is ignored.
 */
package com.opera.android.favorites;

import android.view.View;

import com.dragdrop.core.DragController;
import com.dragdrop.core.DragListener;

class FolderPopupFragment$2 implements DragListener {
    final FolderPopupFragment fragment;

    FolderPopupFragment$2(FolderPopupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDragPrepare(DragController controller, Object dragTarget, View hoverView) {
    }

    @Override
    public void onDragBegin(DragController controller, Object dragTarget, View hoverView, float x, float y) {
    }

    @Override
    public void onDragPause(DragController controller, Object dragTarget, View dragOrigin) {
        assert (dragTarget instanceof Favorite);
        // With assertions off, a target that is not a Favorite throws a ClassCastException here; a
        // non-selectable favorite leaves the popup open.
        if (((Favorite) dragTarget).isSelectable()) {
            fragment.dismissPopup();
        }
    }

    @Override
    public void onDragMove(DragController controller, Object dragTarget, View hoverView, float x, float y) {
    }

    @Override
    public void onDragEnd(DragController controller, Object dragTarget, View dragOrigin) {
    }

    @Override
    public void onDragRelease(DragController controller, Object dragTarget, View hoverView, float right, float bottom) {
    }
}
