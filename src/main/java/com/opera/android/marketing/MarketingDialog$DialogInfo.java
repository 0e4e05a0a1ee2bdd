package com.opera.android.marketing;

/**
 * What a pushed marketing dialog shows: title, message and one action per button title (null for
 * a button that only closes the dialog).
 */
public class MarketingDialog$DialogInfo {
    public String title;
    public String message;
    public String[] buttonTitles = new String[0];
    public MarketingDialog$Action[] buttonActions = new MarketingDialog$Action[0];
}
