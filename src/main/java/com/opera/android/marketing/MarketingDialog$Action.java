package com.opera.android.marketing;

/**
 * Run when its marketing dialog button is pressed.
 */
public interface MarketingDialog$Action {
    void execute();
}
