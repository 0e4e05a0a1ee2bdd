/*
 * Event naming a user-center child view; childView is always NONE.
 */
package com.opera.android.marketing;

public class ShowUserCenterEvent {
    public enum ChildView {
        NONE,
        INVITE
    };
    public final ChildView childView = ChildView.NONE;
}
