/*
 * Splash view that draws one logo bitmap, scaled down to fit and centred across. Phones limit the
 * logo's height to 40% of the view's height and centre it vertically. Tablets limit its width to
 * 60% of the view's width and centre it at 42% of the height.
 */
package com.opera.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.opera.android.custom_views.BaseView;
import com.opera.android.utilities.DeviceUtils;
import com.drarino.browser.R;

public class DrarinoStartUI extends BaseView {
	private Bitmap splashLogo;
	private final Paint paint = new Paint();

	public DrarinoStartUI(Context context) {
		super(context);
		loadLogo();
	}

	public DrarinoStartUI(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		loadLogo();
	}

	private void drawCentered(Canvas canvas, Bitmap bitmap, float strength, float scale, Paint paint) {
		int width = getWidth();
		int height = getHeight();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		RectF rectF = new RectF(0f, 0f, bitmapWidth * scale, bitmapHeight * scale);
		// Centres across the width and puts the bitmap's middle at height times strength; with
		// strength 0.5 on a 1920 px tall view, the middle lands at 960.
		rectF.offset((width - rectF.width()) / 2f, height * strength - rectF.height() / 2f);
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), rectF, paint);
	}

	private void loadLogo() {
		splashLogo = BitmapFactory.decodeResource(getResources(), R.drawable.splash_logo);
		// Needed so that onDraw is called for this view.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean isTablet = DeviceUtils.isTablet(getContext());
		float width = isTablet ? splashLogo.getWidth() : splashLogo.getHeight();
		float space = isTablet ? getWidth() * 0.6f : getHeight() * 0.4f;
		// Scale is capped at 1, so the logo is never enlarged. On a phone 1920 px tall with a logo
		// 300 px high, 768 / 300 gives 1. With a logo 1000 px high, the scale is 0.768.
		float scale = Math.min(1f, space / width);
		drawCentered(canvas, splashLogo, isTablet ? 0.42f : 0.5f, scale, paint);
	}
}
