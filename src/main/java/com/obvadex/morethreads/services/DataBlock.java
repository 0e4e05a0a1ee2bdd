package com.obvadex.morethreads.services;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counter that the blocks of one download share: each block adds one when it ends, and the
 * download is over once all of them have.
 */
public class DataBlock {
    private final AtomicInteger count = new AtomicInteger();

    public int addCount() {
        return count.incrementAndGet();
    }

    public boolean isOver() {
        return count.get() >= DownloadTask.MAX_DOWN_NUM;
    }
}
