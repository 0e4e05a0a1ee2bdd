package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager that holds a tab's history parts side by side, so that a swipe goes back or forward.
 * Swiping needs the switch mode (the gesture navigation setting) on and desktop mode off; in
 * desktop mode the page itself takes the sideways drags. A gap drawable can separate the pages.
 */
public class HistoryPager extends ViewPager {

    /** What the tab hears while its history parts are paged. */
    public abstract static class PageCallback {
        public void onScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        }
    }

    private PageCallback pageCallback;
    private boolean switchMode;
    private boolean desktopMode;
    private boolean pageGapEnabled;
    private int pageGapWidth;
    private int scrollState = SCROLL_STATE_IDLE;

    public HistoryPager(Context context) {
        this(context, null);
    }

    public HistoryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageCallback != null) {
                    pageCallback.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pageCallback != null) {
                    pageCallback.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (pageCallback != null) {
                    pageCallback.onScrollStateChanged(state);
                }
            }
        });
    }

    public void setPageCallback(PageCallback callback) {
        pageCallback = callback;
    }

    /** Whether the history parts are switched by a swipe. */
    public void setSwitchMode(boolean swipeEnabled) {
        switchMode = swipeEnabled;
    }

    public void setDesktopMode(boolean enabled) {
        desktopMode = enabled;
    }

    public void setPageGapEnabled(boolean enabled) {
        pageGapEnabled = enabled;
        setPageMargin(enabled ? pageGapWidth : 0);
    }

    public void setPageGapWidth(int width) {
        pageGapWidth = width;
        setPageMargin(pageGapEnabled ? width : 0);
    }

    public void setPageGapDrawable(Drawable drawable) {
        setPageMarginDrawable(drawable);
    }

    /** The action bar stays as it is while the pages are dragged or settle. */
    public boolean isActionBarLocked() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    private boolean canSwipe() {
        return switchMode && !desktopMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canSwipe() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSwipe() && super.onTouchEvent(event);
    }
}
