/*
 * Carries a url and a script in public fields set after construction.
 */
package com.opera.android.browser.userjs;

@SuppressWarnings("unused")
public class LoadJsEvent {

    public LoadJsEvent() {
        // nop
    }

    public String url;
    public String script;
}
