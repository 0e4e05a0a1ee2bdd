package com.opera.android.http;

import com.opera.android.utilities.LowPriorityThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Http {

    private static ExecutorService executor = Executors.newCachedThreadPool(new LowPriorityThreadFactory());

    private static String userAgent = "Opera Android";
    static Http$HttpClientPool clientPool;

    public static synchronized void execute(Http$URLRequest request) {
        // The pool is created on first execute, before the request is queued, because run() reads
        // clientPool.
        if (clientPool == null) {
            clientPool = new Http$HttpClientPool(userAgent);
        }
        executor.execute(request);
    }
}
