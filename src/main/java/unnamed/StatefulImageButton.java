/*
 * ImageButton that passes lifecycle and image changes to an ImageViewStateHelper. The helper is
 * created only by the constructors that take attributes; the context-only constructor leaves it
 * null, so every hook checks for null first. Visibility, attach and drawable-state callbacks reach
 * the helper after the superclass has handled them. Each image setter asks the helper to reset
 * once the new image is set.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class StatefulImageButton extends ImageButton {
    private LazyLoader<ImageView> stateHelper;

    public StatefulImageButton(Context context) {
        // No helper is built here, so the view acts as a plain ImageButton.
        super(context);
    }

    public StatefulImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStateHelper(context, attrs);
    }

    public StatefulImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStateHelper(context, attrs);
    }

    private final void initStateHelper( Context context,  AttributeSet attrs) {
        stateHelper = new ImageViewStateHelper(this, attrs);
    }

    @Override
    protected void onVisibilityChanged( View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (stateHelper != null) {
            stateHelper.onWindowVisibility(changedView, visibility);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (stateHelper != null) {
            stateHelper.recheck();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (stateHelper != null) {
            stateHelper.refreshIfNeeded();
        }
    }

    /**
     * The null check also covers any setter call that arrives while the superclass constructor
     * runs, before stateHelper is assigned.
     */
    private void refreshState() {
        if (stateHelper != null) {
            stateHelper.requestReset();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The superclass call comes first so the reset sees the new image.
        super.setImageDrawable(drawable);
        refreshState();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        refreshState();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        refreshState();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        refreshState();
    }
}
