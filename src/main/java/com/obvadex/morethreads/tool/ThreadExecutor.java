package com.obvadex.morethreads.tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that runs download initialisation and the download blocks.
 */
public class ThreadExecutor {
    private static ThreadExecutor instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized ThreadExecutor getInstance() {
        if (instance == null) {
            instance = new ThreadExecutor();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
