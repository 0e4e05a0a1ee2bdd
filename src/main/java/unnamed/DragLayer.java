package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layer over the screen that a dragged item floats in. It must hold the views that items are
 * dragged from: while a drag runs it takes the touches from them, hands the moves and the release
 * to the drag's PressEvent, and draws the item's picture under the finger.
 */
public class DragLayer extends FrameLayout {
    private PressEvent drag;
    private Object dragItem;
    private Bitmap picture;
    private float touchX;
    private float touchY;
    private float offsetX;
    private float offsetY;

    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts floating the view's picture, with the finger taken to be at its middle.
     */
    void startDrag(PressEvent drag, View view, Object item) {
        this.drag = drag;
        this.dragItem = item;
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        int[] layer = new int[2];
        int[] item2 = new int[2];
        getLocationInWindow(layer);
        view.getLocationInWindow(item2);
        offsetX = width / 2f;
        offsetY = height / 2f;
        touchX = item2[0] - layer[0] + offsetX;
        touchY = item2[1] - layer[1] + offsetY;
        setWillNotDraw(false);
        invalidate();
    }

    void endDrag() {
        drag = null;
        dragItem = null;
        if (picture != null) {
            picture.recycle();
            picture = null;
        }
        invalidate();
    }

    float getTouchX() {
        return touchX;
    }

    float getTouchY() {
        return touchY;
    }

    /**
     * The item being dragged; null when no drag runs.
     */
    public Object getDragView() {
        return dragItem;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean dragging = drag != null;
        // A lift that is the first event taken from the child (a still long press) goes to the
        // child as a cancel and never reaches onTouchEvent, so the drag is released here.
        if (dragging && event.getActionMasked() == MotionEvent.ACTION_UP) {
            onTouchEvent(event);
        }
        return dragging || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drag == null) {
            return super.onTouchEvent(event);
        }
        PressEvent current = drag;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                current.dragMoved(touchX, touchY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current.dragReleased(touchX, touchY);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (picture != null) {
            canvas.drawBitmap(picture, touchX - offsetX, touchY - offsetY, null);
        }
    }
}
