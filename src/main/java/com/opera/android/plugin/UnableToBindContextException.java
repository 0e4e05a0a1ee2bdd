package com.opera.android.plugin;

public class UnableToBindContextException extends Exception {
    private static final long serialVersionUID = 2718;

    public UnableToBindContextException(String message) {
        super(message);
    }
}
