/*
 * Frame layout that decides whether the soft keyboard is open by comparing the screen height with
 * its own measured height. When that decision changes, it posts an event through EventDispatcher.
 * The threshold height is estimated after attach from the window's visible display frame and kept
 * in a static field shared by all instances. Each height change seen in onMeasure is tested
 * against that threshold before normal measuring continues.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DisplayUtil;
import com.tencent.mtt.R;

public class KeyboardDetectLayout extends FrameLayout {
    
    private int minHeight = 0;
    private boolean keyboardOpen;
    
    /**
     * Shared by every instance; it stays 0 until the first estimate, and onMeasure skips detection
     * while it is 0.
     */
    private static int keyboardHeight;
    /**
     * Once set, nothing here clears it; from then on onMeasure stops re-estimating keyboardHeight
     * on size changes.
     */
    private static boolean heightLocked;
    /**
     * Forces the next onMeasure to re-check even without a size change; onLayout clears it.
     */
    private boolean layoutPending;
    
    public KeyboardDetectLayout(Context context) {
        super(context);
        readThreshold(context);
    }

    public KeyboardDetectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readThreshold(context);
    }

    public KeyboardDetectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readThreshold(context);
    }
    
    private void readThreshold(Context context) {
        this.minHeight = context.getResources().getDimensionPixelOffset(R.dimen.keyboard_detect_default_threshold);
    }
    
    protected int getDisplayHeight() {
        
        return DisplayUtil.getScreenSize().y;
    }
    
    protected Object createVisibilityEvent(boolean visible) {
        // Protected so that a subclass can post a different event for the same open or closed
        // state.
        return new GestureEnabledEvent(visible);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Posted so the estimate runs on a later pass of the UI thread, after attach has finished.
        post(new Runnable() {
            
            @Override
            public void run() {
                updateKeyboardHeight();
            }
        });
    }
    
    private void updateKeyboardHeight() {
        
        if (!keyboardOpen) {
            
            Rect rect = new Rect();
            this.getWindowVisibleDisplayFrame(rect);

            // The result is the height hidden from the visible frame plus 5, never below
            // minHeight. For example, display 1920 with frame top 60 and bottom 1920 gives 65,
            // which is raised to minHeight if that is larger.
            int height = Math.max(getDisplayHeight() - rect.bottom + rect.top + 5, minHeight);
            boolean isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            boolean orientationUnlocked = !SettingsManager.getInstance().isOrientationLocked();
            // Locking happens only in portrait with orientation not locked in settings; after
            // that, size changes no longer trigger re-estimates.
            if (isPortrait && orientationUnlocked) {
                
                if (!heightLocked) {
                    heightLocked = true;
                }
            }
            if (keyboardHeight != height) {
                keyboardHeight = height;
                layoutPending = true;
                requestLayout();
            }
        }
    }
    
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        
        int oldHeight = getHeight();
        int newHeight = View.MeasureSpec.getSize(heightSpec);
        
        // Until the height is locked, every real size change re-estimates the threshold first.
        if (keyboardHeight != 0 && oldHeight != newHeight && !heightLocked) {
            updateKeyboardHeight();
        }
        
        if (keyboardHeight != 0 && (oldHeight != newHeight || layoutPending)) {
            
            layoutPending = false;
            
            // Open means the space missing below this view exceeds the threshold. With display
            // 1920 and threshold 200, a measured 1000 leaves 920 (open), while 1850 leaves 70
            // (closed).
            boolean isOpen = getDisplayHeight() - newHeight > keyboardHeight;
            if (isOpen != keyboardOpen) {
                keyboardOpen = isOpen;
                // Sets the flag again so the next measure re-evaluates even if the size stays the
                // same.
                layoutPending = true;
                EventDispatcher.post(createVisibilityEvent(keyboardOpen));
            }
        }
        
        super.onMeasure(widthSpec, heightSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutPending = false;
    }
}
