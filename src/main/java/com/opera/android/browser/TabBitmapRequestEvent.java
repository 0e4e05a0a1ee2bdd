/*
 * Carries a tab together with a bitmap, holding one acquired reference on it from construction
 * until dispose releases it.
 */
package com.opera.android.browser;

import com.opera.android.CachableBitmap;
import com.opera.android.EventDispatcher;

public class TabBitmapRequestEvent extends TabBaseEvent implements
		EventDispatcher.DisposableEvent {
	public final CachableBitmap bitmap;

	public TabBitmapRequestEvent(Tab tab, CachableBitmap bitmap) {
		super(tab);
		this.bitmap = bitmap;
		bitmap.acquire();
	}

	@Override
	public void dispose() {
		bitmap.release();
	}
}
