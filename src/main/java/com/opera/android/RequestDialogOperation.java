package com.opera.android;

import com.opera.android.browser.DialogRequest;
import com.opera.android.browser.Tab;

/**
 * Asks for a dialog to be shown, for a tab or (tab null) for the app. Posted on the
 * EventDispatcher; the main activity shows it.
 */
public class RequestDialogOperation {
    public final DialogRequest request;
    public final Tab tab;

    public RequestDialogOperation(DialogRequest request, Tab tab) {
        this.request = request;
        this.tab = tab;
    }
}
