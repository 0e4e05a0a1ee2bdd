package com.opera.android.browser;

/**
 * Asks the active tab to go back or forward in its history by amount steps.
 */
public class BrowserNavigationOperation {

    public enum NavigationType {
        BACK, FORWARD
    }

    public final NavigationType navigationType;
    public final int amount;

    public BrowserNavigationOperation(NavigationType navigationType, int amount) {
        this.navigationType = navigationType;
        this.amount = amount;
    }
}
