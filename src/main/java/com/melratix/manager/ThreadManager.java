/*
 * Runs one task on a thread pool chosen by a type code. Each start call builds a new executor,
 * submits the single task and at once shuts the executor down, so its threads end after that task.
 * The scheduled type instead runs the task after a two-second delay. The singleton is created
 * lazily through the nested Holder class.
 */
package com.melratix.manager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {

    /**
     * Type codes for start. Any other value builds no executor, and the task is silently never
     * run.
     */
    public static final int THREAD_CACHE = 100;
    public static final int THREAD_FIX = 102;
    public static final int THREAD_SINGLE = 103;
    public static final int THREAD_SCHEDULED = 104;
    public static final int THREAD_CUSTOM = 105;

    /**
     * Used only by THREAD_CUSTOM: one core thread, at most three threads, a queue of four tasks,
     * and idle extra threads kept ten seconds.
     */
    private final int CORE_POOL_SIZE = 1;
    private final int MAX_POOL_SIZE = 3;
    private final int BLOCK_SIZE = 4;
    private final long KEEP_ALIVE_TIME = 10;

    ThreadManager() {

    }

    private static class Holder {
        static ThreadManager INSTANCE = new ThreadManager();
    }

    public static ThreadManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Because every call creates its own executor, tasks from separate calls never share threads
     * or queue behind each other.
     */
    public void start(Runnable task, int threadType) {
        ExecutorService mExecutorService = null;
        switch (threadType) {
            case THREAD_CACHE:
                mExecutorService = Executors.newCachedThreadPool();//无大小限制
                break;
            case THREAD_CUSTOM:
                mExecutorService = new ThreadPoolExecutor(CORE_POOL_SIZE,
                        MAX_POOL_SIZE,
                        KEEP_ALIVE_TIME,
                        TimeUnit.SECONDS,
                        new ArrayBlockingQueue<Runnable>(BLOCK_SIZE));//自定义
                break;
            case THREAD_FIX:
                mExecutorService = Executors.newFixedThreadPool(1);
                break;
            case THREAD_SINGLE:
                mExecutorService = Executors.newSingleThreadExecutor();//单线程 一次只执行一个线程
                break;
            case THREAD_SCHEDULED:
                ScheduledExecutorService mScheduledExecutorService = Executors.newScheduledThreadPool(1);//和Timer效果一样 Timer管理多个任务一个任务抛出了异常其它任务也会受影响，而ExecutorService不会
                mScheduledExecutorService.schedule(task, 2, TimeUnit.SECONDS);
                // By default a shut-down scheduled executor still runs tasks that were already
                // delayed, so the task fires after two seconds.
                mScheduledExecutorService.shutdown();
                return;
        }
        if (mExecutorService != null) {
            mExecutorService.execute(task);
            // shutdown lets the submitted task finish but accepts no more, so the pool's threads
            // end instead of lingering.
            mExecutorService.shutdown();
        }
    }
}
