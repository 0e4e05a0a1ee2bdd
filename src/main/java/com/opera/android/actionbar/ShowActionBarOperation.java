/*
 * Holds an action bar show request: the Runnable to run and whether to animate.
 */
package com.opera.android.actionbar;

public class ShowActionBarOperation {
    public final Runnable action;
    public final boolean animated;

    public ShowActionBarOperation(Runnable action, boolean animated) {
        this.action = action;
        this.animated = animated;
    }
}
