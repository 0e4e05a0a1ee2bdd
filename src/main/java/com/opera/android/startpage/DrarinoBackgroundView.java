package com.opera.android.startpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background view for the start page. Draws the background drawable and a
 * vertically mirrored copy of it below.
 */
public class DrarinoBackgroundView extends View {
	/**
	 * Static, so every instance draws the same drawable and scroll offset; while it is null
	 * nothing is drawn.
	 */
	private static Drawable backgroundDrawable;

	private static float scrollOffset = 0.0f;

	public DrarinoBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Needed so onDraw is called at all.
        setWillNotDraw(false);
	}

	public DrarinoBackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setWillNotDraw(false);
    }

	/**
	 * The colour the background shows: a plain colour's own value, a bitmap's average colour,
	 * black while there is none.
	 */
	public static int getBackgroundColor() {
		if (backgroundDrawable instanceof ColorDrawable) {
			return ((ColorDrawable) backgroundDrawable).getColor();
		}
		if (backgroundDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
			if (bitmap != null) {
				return Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0);
			}
		}
		return Color.BLACK;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (backgroundDrawable == null) return;

		int drawableWidth = backgroundDrawable.getIntrinsicWidth();
		int drawableHeight = backgroundDrawable.getIntrinsicHeight();

		int viewWidth = getWidth();

		// Draw to an expanded rect to enable some scrolling.
		float relCanvasWidth = 0.1f;
		// The drawable is 10% wider than the view, e.g. a 1000 px view gives 1100 px to scroll
		// across.
		int scrollableWidth = (int) (viewWidth + viewWidth * relCanvasWidth);
		// With scrollOffset 0.05 and a 1000 px view, left is -50 and right 1050.
		int drawableLeft = -(int) (viewWidth * scrollOffset);

		int drawableRight = drawableLeft + scrollableWidth;
		int drawableTop = 0;
		// Height keeps the aspect ratio: a 500x250 drawable at 1100 wide gives 550. The intrinsic
		// width must be positive.
		int drawableBottom = drawableTop + drawableHeight * scrollableWidth / drawableWidth;
		backgroundDrawable.setBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);

		backgroundDrawable.draw(canvas);

		// Mirrored copy below the original
		canvas.save();

		float xRatio = 1.0f;
		float yRatio = -1.0f;
		int xPivot = (drawableRight - drawableLeft) / 2;
		int yPivot = (drawableBottom + 0) / 2;
		// Flips about y = bottom/2, mapping y to bottom - y; the x scale of 1 makes xPivot
		// irrelevant.
		canvas.scale(xRatio, yRatio, xPivot, yPivot);

		int translateX = 0;
		int translateY = -(drawableBottom + 0);
		// Applied after the flip, this maps y to 2*bottom - y, so the copy fills bottom..2*bottom
		// (550..1100) with its edge against the original.
		canvas.translate(translateX, translateY);
		
		backgroundDrawable.draw(canvas);
		canvas.restore();
	}
}
