/*
 * Draws a fixed four-line instruction screen split by a horizontal divider, and takes over the
 * Back and Menu keys, hiding itself when Back is released. Each constructor builds the one shared
 * Paint through createPaint, which shrinks the text size until it fits the screen. onDraw then
 * reuses that Paint for both the text and the divider line.
 */
package com.opera.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.opera.android.utilities.DisplayUtil;

public class ClickPagingIntroductionView extends View {

    private final Paint paint;
    /**
     * Starting text size in pixels. createPaint lowers it in steps of 10, and onDraw also uses it
     * to space the second line of each pair.
     */
    private float textSize = 50;

    public ClickPagingIntroductionView(Context context) {
        super(context);
        paint = createPaint();
    }

    public ClickPagingIntroductionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = createPaint();
    }

    public ClickPagingIntroductionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = createPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final String[] texts = new String[] {
            getResources().getString(R.string.paging_mode_clicking_introduction1),
            getResources().getString(R.string.paging_mode_clicking_introduction2),
            getResources().getString(R.string.paging_mode_clicking_introduction3),
            getResources().getString(R.string.paging_mode_clicking_introduction4)
        };

        final int width = getWidth();
        final int height = getHeight();

        // With four strings half is 2, so indexes 0 and 1 go in the upper quarter of the view and
        // indexes 2 and 3 in the lower quarter.
        final int half = texts.length / 2;

        for (int i = 0; i < texts.length; i++) {
            float xPos = (width - paint.measureText(texts[i])) / 2;
            float yPos = (i < half ? height * 0.25f: height * 0.75f);

            // i % 2 is 0 for indexes 0 and 2, the first line of each pair. Indexes 1 and 3 get the
            // second color and sit textSize + 10 pixels lower, for example 50 + 10 = 60 at full
            // size.
            if (i % half == 0)
                paint.setColor(getResources().getColor(R.color.paging_mode_clicking_introduction1));
            else {
                paint.setColor(getResources().getColor(R.color.paging_mode_clicking_introduction2));
                yPos += textSize + 10;
            }

            canvas.drawText(texts[i], xPos, yPos, paint);
        }

        // The divider at mid-height separates the two pairs. Its stroke width is set only after
        // all the text has been drawn.
        float y = height / 2;

        paint.setStrokeWidth(3);
        paint.setColor(getResources().getColor(R.color.paging_mode_clicking_introduction3));

        canvas.drawLine(0, y, width, y, paint);
    }

    private Paint createPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTextSize(textSize);

        final Point point = DisplayUtil.getScreenSize();
        final int minimum = Math.min(point.x, point.y);

        final String longestText = getResources().getString(R.string.paging_mode_clicking_introduction1);

        // Only the first string is measured, as the widest. The loop stops once that string fits
        // within the shorter screen side minus 20 pixels, or when the size reaches 0. For example,
        // 50 shrinks to 40, then 30, and so on until the text fits.
        while (textSize > 0 && paint.measureText(longestText) > minimum - 20) {
            textSize -= 10;
            paint.setTextSize(textSize);
        }

        return paint;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys are consumed on press so neither reaches other handlers; any action happens on
        // release.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Releasing Back dismisses the introduction by hiding the view instead of passing
                // Back on.
                setVisibility(GONE);
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
