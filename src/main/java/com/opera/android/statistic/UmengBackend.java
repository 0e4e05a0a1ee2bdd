/*
 * EventLogger backend that forwards events to MobclickAgent. Until flush runs, and again after
 * setOptOut(true) ends the session, non-duration events are queued in pendingEvents and duration
 * events are dropped. flush resumes the agent, sets started and replays the queue one second later
 * on the Scheduler. SYSTEM-scope events are never sent.
 */
package com.opera.android.statistic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.opera.android.utilities.SystemUtil;
import com.opera.base.Scheduler;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UmengBackend implements EventLogger.Backend {


    /**
     * Guarded by its own monitor, both where log adds to it and where flush replays it.
     */
    final List<Pair<String, Object>> pendingEvents = new LinkedList<Pair<String, Object>>();
    /**
     * True from flush until setOptOut opts out. Decides whether events are sent at once or queued.
     */
    private boolean started;

    public UmengBackend() {
        if (isEnabled2()) {
            MobclickAgent.updateOnlineConfig(SystemUtil.getContext());
        }
    }

    /**
     * Routes by payload type. Null or an empty string sends the id alone, and a non-empty string
     * sends it as the label. A Map is cast unchecked to String keys and values. Any other type,
     * such as an Integer, is not sent.
     */
    final void logEvent(final Context context, final String id, final Object event) {
        if (event == null) {
            MobclickAgent.onEvent(context, id);
        } else if (event instanceof String) {
            String message = (String) event;
            if (TextUtils.isEmpty(message)) {
                MobclickAgent.onEvent(context, id);
            } else {
                MobclickAgent.onEvent(context, id, message);
            }
        } else if (event instanceof Map<?, ?>) {
            MobclickAgent.onEvent(context, id, (Map<String, String>) event);
        }
    }

    /**
     * Same routing as logEvent, with the duration in milliseconds passed along.
     */
    private void logEventDuration(final Context context, final String id, final Object event,
                                  final long duration) {
        if (event == null) {
            MobclickAgent.onEventDuration(context, id, duration);
        } else if (event instanceof String) {
            String message = (String) event;
            if (TextUtils.isEmpty(message)) {
                MobclickAgent.onEventDuration(context, id, duration);
            } else {
                MobclickAgent.onEventDuration(context, id, message, duration);
            }
        } else if (event instanceof Map<?, ?>) {
            MobclickAgent.onEventDuration(context, id, (Map<String, String>) event, duration);
        }
    }

    private boolean isEnabled2() {
        return true;
    }

    @Override
    public void flush(final Context context) {
        if (!isEnabled2()) {
            return;
        }
        // onResume runs before started is set, so events logged directly afterwards fall inside
        // the resumed session.
        MobclickAgent.onResume(context);
        started = true;
        synchronized (pendingEvents) {
            if (!pendingEvents.isEmpty()) {
                // Replay is delayed 1000 ms. Events logged in that second go out at once because
                // started is true, so they can reach the agent before older queued ones.
                Scheduler.postDelayed(new Runnable() {
                    public void run() {
                        synchronized (pendingEvents) {
                            for (Pair<String, Object> item : pendingEvents) {
                                logEvent(context, item.first, item.second);
                            }
                            // Clearing inside the same lock removes exactly the replayed items,
                            // since log cannot add while the lock is held.
                            pendingEvents.clear();
                        }
                    }
                }, 1000L);
            }
        }
    }

    @Override
    public void log(final Context context, final EventLogger.Scope scope, final String id,
                    final Object event, final long duration) {
        assert id != null;
        // SYSTEM is checked first, so it is ignored whether or not the backend has started.
        if (scope == EventLogger.Scope.SYSTEM) {
            // nothing is logged for system events
        } else if (started) {
            if (scope == EventLogger.Scope.DURATION) {
                logEventDuration(context, id, event, duration);
            } else {
                logEvent(context, id, event);
            }
        } else if (scope != EventLogger.Scope.DURATION){
            // queued until the backend is resumed
            synchronized (pendingEvents) {
                pendingEvents.add(new Pair(id, event));
            }
        }
    }

    @Override
    public void setOptOut(Context context, boolean optOut) {
        // Opting out ends the session. Later events are queued until the next flush.
        if (optOut && started) {
            MobclickAgent.onPause(context);
            started = false;
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

}
