/*
 * Stand-in for the MobTech tools library (com.mob), which no registry serves: reports the lifecycle of
 * the app's activities to the trackers added to it.
 */
package com.mob.tools.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static ActivityTracker instance;

    private final List<Tracker> trackers = new ArrayList<Tracker>();

    private ActivityTracker() {
    }

    public static synchronized ActivityTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTracker();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public synchronized void addTracker(Tracker tracker) {
        if (!trackers.contains(tracker)) {
            trackers.add(tracker);
        }
    }

    public synchronized void removeTracker(Tracker tracker) {
        trackers.remove(tracker);
    }

    private synchronized Tracker[] snapshot() {
        return trackers.toArray(new Tracker[0]);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (Tracker tracker : snapshot()) {
            tracker.onCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Tracker tracker : snapshot()) {
            tracker.onStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Tracker tracker : snapshot()) {
            tracker.onResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Tracker tracker : snapshot()) {
            tracker.onPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Tracker tracker : snapshot()) {
            tracker.onStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Tracker tracker : snapshot()) {
            tracker.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Tracker tracker : snapshot()) {
            tracker.onDestroyed(activity);
        }
    }

    public interface Tracker {
        void onCreated(Activity activity, Bundle savedInstanceState);

        void onStarted(Activity activity);

        void onResumed(Activity activity);

        void onPaused(Activity activity);

        void onStopped(Activity activity);

        void onSaveInstanceState(Activity activity, Bundle outState);

        void onDestroyed(Activity activity);
    }
}
