package com.obvadex.morethreads.services;

/**
 * Ends a block's read loop with the download status it reached.
 */
public class DownEvent extends Exception {
    public final int down_status;

    public DownEvent(String message, int downStatus) {
        super(message);
        this.down_status = downStatus;
    }
}
