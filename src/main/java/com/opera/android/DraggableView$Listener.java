package com.opera.android;

import android.view.View;

import com.drarino.browser.R;

class DraggableView$Listener
    implements android.view.View.OnClickListener, android.view.View.OnLongClickListener
{

    final DraggableView view;

    @Override
    public void onClick(View clicked)
    {
        // Ignored while dragging; otherwise sends one paging step in the clicked button's
        // direction.
        if(!view.touchTracer.isDragging())
            DraggableView.dispatchPagingEvent(clicked.getId() == R.id.page_scroll_up, view.repeatCount);
    }

    @Override
    public boolean onLongClick(View clicked)
    {
        boolean handled;
        if(!view.touchTracer.isDragging())
            handled = true;
        else
            handled = false;
        if(handled)
        {
            // Incremented before the first run, so even the first long-press step is sent as a
            // repeat.
            view.repeatCount++;
            view.repeatRunnable.scrollUp = clicked.getId() == R.id.page_scroll_up;
            view.repeatRunnable.run();
        }
        return handled;
    }

    DraggableView$Listener(DraggableView draggableView)
    {
        view = draggableView;
    }

}
