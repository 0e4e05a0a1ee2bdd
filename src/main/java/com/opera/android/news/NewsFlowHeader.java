/*
 * Linear layout that corrects touch handling on platforms before Honeycomb for a vertical
 * translation read through the nineoldandroids helper. Incoming events are shifted back by the
 * translation before dispatch. The reported hit rectangle is shifted forward by it.
 */
package com.opera.android.news;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;

public class NewsFlowHeader extends LinearLayout {
	
	public NewsFlowHeader(final Context context) {
		super(context);
	}

	public NewsFlowHeader(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		final float offset = ViewHelper.getTranslationY(NewsFlowHeader.this);
    		// Subtracting the translation maps the event into untranslated coordinates. For
    		// example, a touch at y=150 with an offset of 50 is dispatched at y=100.
    		event.offsetLocation(0.0f, -offset);
    		boolean result = super.dispatchTouchEvent(event);
    		// Adding the offset back leaves the event as it arrived for any caller that keeps
    		// using it after dispatch.
    		event.offsetLocation(0.0f, offset);
        	return result;
    	} else {
    		return super.dispatchTouchEvent(event);
    	}
    }
	
	@Override
    public void getHitRect(final Rect hitRect) {
    	super.getHitRect(hitRect);
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		final float offset = ViewHelper.getTranslationY(NewsFlowHeader.this);
        	// Moving both edges by the translation makes hit tests match where the header is
        	// drawn, keeping its height unchanged.
        	hitRect.top += offset;
        	hitRect.bottom += offset;
    	}
    }
	
}
