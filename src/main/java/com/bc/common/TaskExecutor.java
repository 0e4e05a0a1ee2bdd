package com.bc.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background pool of the ad library.
 */
public class TaskExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return executor;
    }
}
