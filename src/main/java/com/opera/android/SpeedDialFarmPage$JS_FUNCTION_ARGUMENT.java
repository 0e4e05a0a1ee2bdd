/*
 * Keys for the argument object passed to runJs; callers and buildJsCall look them up through
 * toString().
 */
package com.opera.android;

public enum SpeedDialFarmPage$JS_FUNCTION_ARGUMENT {
    URL("url"),
    URLS("urls");

    private final String value;

    SpeedDialFarmPage$JS_FUNCTION_ARGUMENT(String value) {
        this.value = value;
    }
}
