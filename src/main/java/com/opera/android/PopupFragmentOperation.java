package com.opera.android;

/**
 * Asks for the popup fragment added under the given back stack name to be popped; inclusive pops
 * the named entry itself too.
 */
public class PopupFragmentOperation {
    public final String name;
    public final boolean inclusive;

    public PopupFragmentOperation(String name) {
        this(name, true);
    }

    public PopupFragmentOperation(String name, boolean inclusive) {
        this.name = name;
        this.inclusive = inclusive;
    }
}
