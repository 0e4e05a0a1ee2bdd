/*
 * Layout with page-up and page-down buttons whose taps and long presses become paging events
 * unless its touch tracer reports a drag. A tap posts one event. A long press posts one at once
 * and then another every 100 ms through RepeatLongClickable, which keeps the shared repeatCount
 * climbing. Lifting or cancelling the touch removes the pending repeat and resets the count.
 */
package com.opera.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.opera.android.utilities.ViewTouchTracer;
import com.drarino.browser.R;

public class DraggableView extends LinearLayout
{
  final ViewTouchTracer touchTracer = new ViewTouchTracer();
  int repeatCount = 0;
  final RepeatLongClickable repeatRunnable = new RepeatLongClickable(this);

  public DraggableView(Context context)
  {
    super(context);
  }

  public DraggableView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @TargetApi(11)
  public DraggableView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  final void startRepeat()
  {
    this.repeatCount = (1 + this.repeatCount);
    postDelayed(this.repeatRunnable, 100L);
  }

  private void stopRepeat()
  {
    removeCallbacks(this.repeatRunnable);
    this.repeatCount = 0;
  }

  static void dispatchPagingEvent(boolean scrollUp, int repeatCount)
  {
    // The second argument is the inverse of scrollUp, and the third is true once repeating has
    // started, which is when repeatCount is at least 1.
    EventDispatcher.post(new PagingEvent(false, !scrollUp, repeatCount > 0));
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // When the tracer intercepts the event, children never see it and false is returned.
    boolean handled = !this.touchTracer.interceptTouchEvent(event) && super.dispatchTouchEvent(event);
    if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
      stopRepeat();
    return handled;
  }

  @Override
  public void onFinishInflate()
  {
    super.onFinishInflate();
    Listener listener = new Listener(this);
    findViewById(R.id.page_scroll_up).setOnClickListener(listener);
    findViewById(R.id.page_scroll_up).setOnLongClickListener(listener);
    findViewById(R.id.page_scroll_down).setOnClickListener(listener);
    findViewById(R.id.page_scroll_down).setOnLongClickListener(listener);
    this.touchTracer.attach(this);
  }

  static class Unused
  {

  }

  static class Listener
      implements android.view.View.OnClickListener, android.view.View.OnLongClickListener
  {

      final DraggableView view;

      @Override
      public void onClick(View clicked)
      {
          if(!view.touchTracer.isDragging())
              DraggableView.dispatchPagingEvent(clicked.getId() == R.id.page_scroll_up, view.repeatCount);
      }

      @Override
      public boolean onLongClick(View clicked)
      {
          boolean handled;
          // While dragging, returning false leaves the long press unconsumed and starts no repeat.
          if(!view.touchTracer.isDragging())
              handled = true;
          else
              handled = false;
          if(handled)
          {
              // Example: the count goes from 0 to 1 before the first event, so even the first
              // long-press event is marked as repeating; each later run adds 1 through
              // startRepeat.
              view.repeatCount++;
              view.repeatRunnable.scrollUp = clicked.getId() == R.id.page_scroll_up;
              view.repeatRunnable.run();
          }
          return handled;
      }

      Listener(DraggableView draggableView)
      {
          view = draggableView;
      }

  }

  static class RepeatLongClickable
      implements Runnable
  {

      final DraggableView view;
      boolean scrollUp;

      @Override
      public void run()
      {
          // Once a drag starts, this run posts nothing and does not reschedule, which ends the
          // chain; the count stays until the touch ends.
          if(!view.touchTracer.isDragging())
          {
              DraggableView.dispatchPagingEvent(scrollUp, view.repeatCount);
              view.startRepeat();
          }
      }

      RepeatLongClickable(DraggableView draggableView)
      {
          view = draggableView;
      }
  }
}
