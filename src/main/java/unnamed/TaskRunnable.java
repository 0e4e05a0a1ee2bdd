package unnamed;

/**
 * The runnable that a DelayedTask posts: it runs the task's execute.
 */
class TaskRunnable implements Runnable {
    private final DelayedTask task;

    TaskRunnable(DelayedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.execute();
    }
}
