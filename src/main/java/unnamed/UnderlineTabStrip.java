/*
 * Tab strip that underlines the current tab with a bar that extends indicatorMargin beyond it on
 * each side. It also draws an opaque 1 dp line across the bottom while there is no background.
 * Sizes are set in dp, rounded to pixels, and act through the overrides below as floors for bottom
 * padding, tab height and tab width. During a page swipe the bar fades out towards the halfway
 * point and back in. A tap outside the bar moves the pager one page left or right.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class UnderlineTabStrip extends TabStrip {
    private Paint indicatorPaint;

    private int indicatorColor;
    private int indicatorHeight;
    private int minHeight;
    private int minWidth;
    private int indicatorMargin;
    private boolean backgroundExplicit;
    private boolean drawBottomLine;
    private int bottomLineHeight;
    private int minBottomPadding;

    private float downX;
    private float downY;
    private boolean touchMoved;
    private int touchSlop;

    private Rect scrollRect;
    private int scrollAlpha;

    public UnderlineTabStrip(Context context) {
        this(context, null);
    }

    public UnderlineTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = context.getResources().getDisplayMetrics().density;
        indicatorPaint = new Paint();
        indicatorColor = currentTabView.getCurrentTextColor();
        indicatorPaint.setColor(indicatorColor);
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 +
        // 0.5 = 5 px, and 6 dp gives 9.5, cast to 9 px.
        indicatorHeight = (int) (3 * density + 0.5f);
        minBottomPadding = (int) (6 * density + 0.5f);
        minHeight = (int) (32 * density + 0.5f);
        minWidth = (int) (64 * density + 0.5f);
        indicatorMargin = (int) (16 * density + 0.5f);
        bottomLineHeight = (int) (1 * density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrollRect = new Rect();
        scrollAlpha = 0xFF;
        drawBottomLine = getBackground() == null;
        setWillNotDraw(false);
        // Re-applies the current padding now that minBottomPadding is set, so the override raises
        // a bottom padding that is too small to the floor.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setMinTabHeight(minHeight);
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        setIndicatorColor(getContext().getResources().getColor(resId));
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom < minBottomPadding ? minBottomPadding : bottom);
    }

    @Override
    public void setMinTabHeight(int height) {
        super.setMinTabHeight(height < minHeight ? minHeight : height);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        // While backgroundExplicit is false, the bottom line follows the background and is drawn
        // only when there is none.
        if (!backgroundExplicit) drawBottomLine = (background == null);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // A colour with zero alpha counts as no background: 0x00FFFFFF draws the line, while
        // 0x80FFFFFF does not.
        if (!backgroundExplicit) drawBottomLine = (color & 0xff000000) == 0;
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        if (!backgroundExplicit) drawBottomLine = (resId == 0);
    }

    @Override
    int getMinTabWidth() {
        return Math.max(super.getMinTabWidth(), minWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Once a drag passes the touch slop, every event up to the next ACTION_DOWN returns false,
        // so lifting the finger after a swipe never changes the page.
        if (action != MotionEvent.ACTION_DOWN && touchMoved) {
            return false;
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            downX = x;
            downY = y;
            touchMoved = false;
            break;
        case MotionEvent.ACTION_MOVE: {
            if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                touchMoved = true;
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            // Tapping left or right of the current tab switches to the neighbouring page
            if (x < currentTabView.getLeft() - indicatorMargin) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            } else if (x > currentTabView.getRight() + indicatorMargin) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
            break;
        }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int bottom = getHeight();
        final int left = currentTabView.getLeft() - indicatorMargin;
        final int right = currentTabView.getRight() + indicatorMargin;
        final int top = bottom - indicatorHeight;
        // The bar takes its alpha from scrollAlpha and its RGB from indicatorColor. The paint's
        // colour is reset on every draw, so indicatorColor is what controls the bar.
        indicatorPaint.setColor((scrollAlpha << 24) | (indicatorColor & 0x00ffffff));
        canvas.drawRect(left, top, right, bottom, indicatorPaint);
        if (drawBottomLine) {
            // The bottom line is always opaque and is drawn after the bar, so it covers the bar's
            // lowest bottomLineHeight pixels inside the padding.
            indicatorPaint.setColor(0xff000000 | (indicatorColor & 0x00ffffff));
            canvas.drawRect(getPaddingLeft(), bottom - bottomLineHeight, getWidth() - getPaddingRight(), bottom,
                    indicatorPaint);
        }
    }

    @Override
    void onPageScrolled(int position, float positionOffset, boolean updateText) {
        // The bar's rectangle is taken before and after super.onPageScrolled and the two are
        // joined, so only the area covering both positions is redrawn.
        final Rect r = scrollRect;
        final int bottom = getHeight();
        final int left = currentTabView.getLeft() - indicatorMargin;
        final int right = currentTabView.getRight() + indicatorMargin;
        final int top = bottom - indicatorHeight;
        r.set(left, top, right, bottom);

        super.onPageScrolled(position, positionOffset, updateText);

        // Alpha is 255 at offset 0 or 1 and 0 at offset 0.5; for example, offset 0.25 gives |0.25
        // − 0.5| · 2 · 255 = 127.5, cast to 127.
        scrollAlpha = (int) (Math.abs(positionOffset - 0.5f) * 2 * 0xFF);

        r.union(currentTabView.getLeft() - indicatorMargin, top, currentTabView.getRight() + indicatorMargin, bottom);
        invalidate(r);
    }
}
