/*
 * Lock-screen card that differs from ScreenLockCard only by providing the small-card layout
 * resource.
 */
package unnamed;

import android.content.Context;

/**
 * 锁屏卡片小图样式View
 */
public class SmallScreenLockCard extends ScreenLockCard {
	@Override
	protected int getLayoutId() {
		return com.tencent.mtt.R.layout.small_screenlock_card;
	}

	public SmallScreenLockCard(Context context) {
		super(context);
	}
}
