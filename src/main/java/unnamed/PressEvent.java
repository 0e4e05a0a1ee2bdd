package unnamed;

import android.view.View;

/**
 * The drag of one item pressed in a view (its source) over a DragLayer. A long press hands the
 * item over with onPressed; the listener then hears the start, each move and the release in the
 * source's coordinates: released over the source the drag is cancelled back into it
 * (onDragCancel), released elsewhere the item is dropped out of it (onDragDrop). Either way
 * onDragFinish and onDragEnd follow.
 */
public class PressEvent {

    public interface DragListener {
        void onDragStart(PressEvent dragController, Object item, View dragSource, float touchX, float touchY);

        void onDragMove(PressEvent dragController, Object item, View dragSource, float touchX, float touchY);

        void onDragDrop(PressEvent dragController, Object item, View dragSource);

        void onDragCancel(PressEvent dragController, Object item, View dragSource, float touchX, float touchY);

        void onDragFinish(PressEvent dragController, Object item, View dragSource);

        void onDragEnd(PressEvent dragController, Object item, View dragSource);
    }

    private final View source;
    private final DragLayer layer;
    private DragListener listener;
    private Object item;

    private PressEvent(View source, DragLayer layer) {
        this.source = source;
        this.layer = layer;
    }

    public static PressEvent create(View source, DragLayer layer) {
        return new PressEvent(source, layer);
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    public Object getItem() {
        return item;
    }

    /**
     * Starts dragging the item shown by the view; does nothing without a layer or while another
     * drag runs.
     */
    public void onPressed(View view, Object item) {
        if (layer == null || this.item != null) {
            return;
        }
        this.item = item;
        layer.startDrag(this, view, item);
        float[] at = toSource(layer.getTouchX(), layer.getTouchY());
        if (listener != null) {
            listener.onDragStart(this, item, source, at[0], at[1]);
        }
    }

    void dragMoved(float layerX, float layerY) {
        float[] at = toSource(layerX, layerY);
        if (listener != null && item != null) {
            listener.onDragMove(this, item, source, at[0], at[1]);
        }
    }

    void dragReleased(float layerX, float layerY) {
        if (item == null) {
            return;
        }
        float[] at = toSource(layerX, layerY);
        if (listener != null) {
            if (at[0] >= 0 && at[1] >= 0 && at[0] < source.getWidth() && at[1] < source.getHeight()) {
                listener.onDragCancel(this, item, source, at[0], at[1]);
            } else {
                listener.onDragDrop(this, item, source);
            }
        }
        finishDrag();
    }

    /**
     * Ends the drag that runs, if any.
     */
    public void finishDrag() {
        Object done = item;
        if (done == null) {
            return;
        }
        item = null;
        layer.endDrag();
        if (listener != null) {
            listener.onDragFinish(this, done, source);
            listener.onDragEnd(this, done, source);
        }
    }

    /**
     * Ends any drag and stops telling the listener; the source is the one this drag was made for.
     */
    public void release(View source) {
        finishDrag();
        listener = null;
    }

    private float[] toSource(float layerX, float layerY) {
        int[] layerAt = new int[2];
        int[] sourceAt = new int[2];
        layer.getLocationInWindow(layerAt);
        source.getLocationInWindow(sourceAt);
        return new float[] { layerX + layerAt[0] - sourceAt[0], layerY + layerAt[1] - sourceAt[1] };
    }
}
