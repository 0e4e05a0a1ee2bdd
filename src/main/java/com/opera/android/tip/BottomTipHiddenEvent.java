/*
 * Event carrying the tip type that BottomTipManager.hide just removed.
 */
package com.opera.android.tip;

public class BottomTipHiddenEvent {
    public final BottomTipManager.Type type;

    public BottomTipHiddenEvent(BottomTipManager.Type type) {
        this.type = type;
    }
}
