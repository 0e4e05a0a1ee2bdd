package com.opera.android.utilities;

import android.view.View;

/** Something that can display a menu and also animate. */
public interface AnimatableMenu {
    /** Attach the menu to a view. */
    public void attach(View target);

    /** Runs the given action together with an animation. */
    public void runWithAnimation(final Runnable endAction,
                                 final boolean wasDismissed);

    public void show();

    public void hide();
}
