/*
 * Lock-screen card that only supplies the small-picture layout; all behaviour comes from
 * ScreenLockCard.
 */
package unnamed;

import android.content.Context;

public class SmallPicScreenLockCard extends ScreenLockCard {

    public SmallPicScreenLockCard(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return com.tencent.mtt.R.layout.small_screenlock_card;
    }
}
