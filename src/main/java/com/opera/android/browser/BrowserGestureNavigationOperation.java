/*
 * A navigation operation for gestures; the single-argument constructor sets the amount to 1.
 */
package com.opera.android.browser;

public class BrowserGestureNavigationOperation extends BrowserNavigationOperation {
    public BrowserGestureNavigationOperation(NavigationType navigationType) {
        this(navigationType, 1);
    }

    public BrowserGestureNavigationOperation(NavigationType navigationType, int amount) {
        super(navigationType, amount);
    }
}
