/*
 * Draws a list of words as chips that flow left to right and wrap onto new rows, and reports which
 * word was tapped. init reads the styled attributes and the night-mode setting once. onDraw lays
 * out each word and writes its chip rectangle into wordBounds, and onTouchEvent tests those
 * rectangles when the finger lifts, then calls the WordClickListener. Callers set words and must
 * give wordBounds one Rect per word before the first draw.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.opera.android.settings.SettingsManager;

import java.util.List;

import unnamed.Styleable;
import unnamed.WordClickListener;

public class WordListView extends View {

    /**
     * Text colors, taken in turn by word index.
     */
    private int[] colors;

    /**
     * Filled during onDraw, so a tap can match a word only after a draw has placed the chips.
     */
    public List<Rect> wordBounds;

    public List<String> words;

    private WordClickListener clickListener;

    private Paint paint;

    private int itemSpacing;

    private int rowSpacing;

    private int itemHeight;

    private int itemPadding;

    private int textSize;

    private int textColor;

    private Rect textBounds = new Rect();

    public WordListView(Context context) {
        super(context);
        init(context, null);
    }

    public WordListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (attrs != null && !isInEditMode()) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                    attrs, Styleable.WordListView, 0, 0);
            // Indices into Styleable.WordListView: 0 color array, 1 item spacing, 2 row spacing, 3
            // item padding, 4 item height, 5 text color, 6 text size.
            int colorArrayResId = typedArray.getResourceId(0, 0);
            colors = context.getResources().getIntArray(colorArrayResId);
            rowSpacing = typedArray.getDimensionPixelSize(2, 0);
            itemSpacing = typedArray.getDimensionPixelSize(1, 0);
            itemHeight = typedArray.getDimensionPixelSize(4, 0);
            itemPadding = typedArray.getDimensionPixelSize(3, 0);
            textSize = typedArray.getDimensionPixelSize(6, 0);
            textColor = typedArray.getColor(5, -1);
            typedArray.recycle();
            boolean nightMode = SettingsManager.getInstance().getBoolean("night_mode");
            // Night mode is read from settings only here, so a later change takes effect only in a
            // newly built view.
            if (nightMode) {
                final int color = 0x80ffffff;
                // Multiplying by half-alpha white dims everything drawn with this paint.
                paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                textColor = 0xffcfcdc8;
            }
        }
        Typeface typeface = Typeface.create((String) null, Typeface.BOLD);
        paint.setTypeface(typeface);
        // textSize stays 0 in edit mode or when no attributes are given.
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItemClickListener(WordClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (words != null) {
            float initOffsetX = getPaddingLeft();
            float currentOffsetX = initOffsetX;
            int offsetY = getPaddingTop();
            float right = getWidth() - getPaddingRight();
            for (int i = 0; i < words.size(); i++) {
                String word = words.get(i);
                paint.getTextBounds(word, 0, word.length(), textBounds);
                // Wraps when the chip would cross the right edge. The new row starts twice the
                // text size plus rowSpacing lower, not itemHeight lower.
                if (currentOffsetX + textBounds.width() + itemPadding * 2 > right) {
                    currentOffsetX = initOffsetX;
                    offsetY = offsetY + textSize * 2 + rowSpacing;
                }
                paint.setColor(textColor);
                // The chip background uses textColor; the word itself then uses the cycling
                // colors.
                canvas.drawRect(currentOffsetX, offsetY, currentOffsetX + textBounds.width() + itemPadding * 2, offsetY + itemHeight, paint);
                paint.setStyle(Paint.Style.FILL);
                // With 3 colors, words 0, 3 and 6 share the first color; with no colors, the text
                // is opaque red.
                paint.setColor(colors != null ? colors[i % colors.length] : 0xffff0000);
                float xPos = currentOffsetX + (textBounds.width() + itemPadding * 2) / 2.0f;
                // Centers the text vertically: itemHeight 40, ascent -20 and descent 5 put the
                // baseline at 20 + 7.5 = 27.5.
                float yPos = offsetY + itemHeight / 2.0f - (paint.descent() + paint.ascent()) / 2.0f;
                canvas.drawText(word, xPos, yPos, paint);
                final Rect bounds = wordBounds.get(i);
                bounds.left = (int) currentOffsetX;
                bounds.right = (int) currentOffsetX + textBounds.width() + itemPadding * 2;
                bounds.top = offsetY;
                bounds.bottom = offsetY + itemHeight;
                // Text 60 wide with padding 8 makes a chip 76 wide, and the next chip starts 76 +
                // itemSpacing further right.
                currentOffsetX += bounds.width() + itemSpacing;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events are consumed even when nothing can be clicked.
        if (words == null || clickListener == null) {
            return true;
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < wordBounds.size(); i++) {
                    Rect bounds = wordBounds.get(i);
                    // The first chip containing the lift point wins; the coordinates are truncated
                    // to ints.
                    if (bounds.contains((int) x, (int) y)) {
                        String word = words.get(i);
                        clickListener.onWordClick(word);
                        break;
                    }
                }
                return true;
            default:
                return true;
        }
    }

}
