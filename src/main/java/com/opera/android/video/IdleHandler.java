/*
 * Delayed task that swaps the given PigHand to its idle image, but only while that hand has no tip
 * view showing.
 */
package com.opera.android.video;

import com.drarino.browser.R;

class IdleHandler implements Runnable {

    final PigHand hand;

    IdleHandler(PigHand hand) {
        this.hand = hand;
    }

    @Override
    public void run() {
        if(hand.tipView == null) {
            hand.setImageResource(R.drawable.hand_idle);
        }
    }

}
