package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of a grid tile: its ThumbnailImageView descendants size their thumbnails to themselves.
 */
public class ThumbnailContainer extends FrameLayout {
    public ThumbnailContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
