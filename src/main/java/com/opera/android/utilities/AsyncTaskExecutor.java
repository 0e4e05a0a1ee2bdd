package com.opera.android.utilities;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the thread pool, so that they run side by side rather than one after
 * the other.
 */
public final class AsyncTaskExecutor {

    private AsyncTaskExecutor() {
    }

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
