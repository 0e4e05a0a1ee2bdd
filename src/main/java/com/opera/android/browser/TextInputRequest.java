/*
 * Immutable description of a text field to be edited: its text, input flags, paint, IME settings
 * and screen density.
 */
package com.opera.android.browser;

import android.graphics.Paint;

public class TextInputRequest
{

    public TextInputRequest(String text, boolean password, boolean multiline, boolean autoCorrect, boolean autoComplete, Paint paint, int inputType, int imeOptions, int actionId, int density)
    {
        this.text = text;
        this.password = password;
        this.multiline = multiline;
        this.autoCorrect = autoCorrect;
        this.autoComplete = autoComplete;
        this.paint = paint;
        this.inputType = inputType;
        this.imeOptions = imeOptions;
        this.actionId = actionId;
        this.density = density;
        // Text size divided by density: a size of 32 at density 2 gives 16, so scale(3) returns
        // 48. A density of 0 makes this infinite or NaN, and scale then casts that to an int.
        scaledTextSize = paint.getTextSize() / (float)density;
    }

    public int scale(int value)
    {
        return (int)((float)value * scaledTextSize);
    }

    private final float scaledTextSize;
    public final String text;
    public final boolean autoComplete;
    public final boolean autoCorrect;
    public final boolean password;
    public final boolean multiline;
    public final Paint paint;
    public final int inputType;
    public final int imeOptions;
    public final int actionId;
    public final int density;
}
