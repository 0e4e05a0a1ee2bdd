/*
 * Pairs a task Runnable with a Handler on the creating thread's looper; cancel drops pending
 * posts.
 */
package unnamed;

import android.os.Handler;

abstract class DelayedTask {
    final Runnable task = new TaskRunnable(this);
    final Handler handler = new Handler();

    final void cancel() {
        handler.removeCallbacks(task);
    }

    protected abstract void execute();
}
