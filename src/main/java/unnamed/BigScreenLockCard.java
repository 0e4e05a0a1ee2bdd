package unnamed;

import android.content.Context;

/**
 * Screen lock card using the big layout
 */
public class BigScreenLockCard extends ScreenLockCard{

    /**
     * Differs from ScreenLockCard only in the layout it inflates.
     */
    public BigScreenLockCard(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return com.tencent.mtt.R.layout.big_screenlock_card;
    }
}
