/*
 * Carries a single public flag, visible, and has no behaviour of its own.
 */
package com.opera.android.ime;

public class IMEToolBarVisibilityChangedEvent {

    public boolean visible;
}
