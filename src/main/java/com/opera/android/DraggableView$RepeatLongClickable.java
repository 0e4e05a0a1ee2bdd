package com.opera.android;

class DraggableView$RepeatLongClickable
    implements Runnable
{

    final DraggableView view;
    boolean scrollUp;

    @Override
    public void run()
    {
        // Stops rescheduling once a drag starts; otherwise sends a step and schedules the next 100
        // ms later.
        if(!view.touchTracer.isDragging())
        {
            DraggableView.dispatchPagingEvent(scrollUp, view.repeatCount);
            view.startRepeat();
        }
    }

    DraggableView$RepeatLongClickable(DraggableView draggableView)
    {
        view = draggableView;
    }
}
