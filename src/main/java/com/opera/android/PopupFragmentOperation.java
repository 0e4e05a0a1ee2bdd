package com.opera.android;

import android.support.v4.app.FragmentManager;

/**
 * Asks for the popup fragment added under the given back stack name to be popped; inclusive pops
 * the named entry itself too. The main activity runs it on its fragment manager like any
 * FragmentOperation.
 */
public class PopupFragmentOperation extends FragmentOperation {
    public final String name;
    public final boolean inclusive;

    public PopupFragmentOperation(String name) {
        this(name, true);
    }

    public PopupFragmentOperation(String name, boolean inclusive) {
        super(false, false);
        this.name = name;
        this.inclusive = inclusive;
    }

    @Override
    void execute(FragmentManager manager) {
        manager.popBackStack(name, inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
    }
}
