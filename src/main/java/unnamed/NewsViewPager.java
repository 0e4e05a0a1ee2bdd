package unnamed;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The pager of the news channels. While hidden, that is while news mode is off, it keeps its
 * current page and takes no swipes, so the pages cannot be changed by touch.
 */
public class NewsViewPager extends ViewPager {

    private boolean hidden;

    public NewsViewPager(Context context) {
        super(context);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !hidden && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !hidden && super.onTouchEvent(event);
    }
}
