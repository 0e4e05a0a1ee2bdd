/*
 * Applies a LazyLoader's loading and state drawables to one compound-drawable side of a TextView.
 * The side comes from index 0 of the LazyLoadingTextView styleable: 0 left, 1 top, 2 right, 3
 * bottom, and left when the attribute is absent.
 */
package unnamed;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.opera.android.R;

class LazyTextView extends LazyLoader<TextView> {
    private final byte drawablePosition;

    public LazyTextView(TextView view, AttributeSet attrs) {
        super(view, attrs);

        TypedArray a = view.getContext().obtainStyledAttributes(attrs,
                R.styleable.LazyLoadingTextView);
        int value = a.getInteger(0, 0);
        // Any value outside 0..3 fails construction with IllegalStateException.
        if (value < 0 || value >= DRAWABLE_POSITION_MAX)
            throw new IllegalStateException();
        this.drawablePosition = (byte) value;
        a.recycle();
    }

    @Override
    protected void applyLoading() {
        setDrawable(loadingRes);
    }

    @Override
    protected void applyStateIcon() {
        setDrawable(stateRes);
    }


    /**
     * Passing 0 for the other three sides clears them, so only the chosen side keeps a drawable; a
     * res of 0 clears that side as well.
     */
    private void setDrawable(int res) {
        switch (drawablePosition) {
            case DRAWABLE_POSITION_LEFT:
                view.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
                break;
            case DRAWABLE_POSITION_TOP:
                view.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
                break;
            case DRAWABLE_POSITION_RIGHT:
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
                break;
            case DRAWABLE_POSITION_BOTTOM:
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, res);
                break;
        }
    }

    private static final byte DRAWABLE_POSITION_LEFT = 0;
    private static final byte DRAWABLE_POSITION_TOP = 1;
    private static final byte DRAWABLE_POSITION_RIGHT = 2;
    private static final byte DRAWABLE_POSITION_BOTTOM = 3;
    private static final byte DRAWABLE_POSITION_MAX = 4;
}
