package unnamed;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Owns the ping senders and runs their flushes through a Handler. When immediate is set,
 * StartupPing and the StatisticPing storage go into senders, otherwise into offlineSenders;
 * ConfigPing always goes into senders. The hourly Timer task and network reconnects post a
 * FlushRunnable to the handler, so flushes run on the handler's thread, not the timer thread.
 * offlineSenders are flushed only when addJson supplies extra data.
 */
class StatsManager implements NetworkMonitor.NetworkChangeListener {
    final ArrayList senders = new ArrayList();
    private final boolean immediate;
    private final Timer timer = new Timer();
    private final ArrayList offlineSenders = new ArrayList();
    private final Handler handler;
    private final StatisticPing storage;

    StatsManager(Context context, boolean immediate, Handler handler, StatisticsSdk.EventListener listener) {
        this.immediate = immediate;
        this.handler = handler;
        this.storage = new StatisticPing(context, this.handler, this.immediate);
        if (this.immediate) {
            this.senders.add(new StartupPing(context, this.handler, this.immediate, listener));
            this.senders.add(this.storage);
        } else {
            this.offlineSenders.add(new StartupPing(context, this.handler, this.immediate, listener));
            this.offlineSenders.add(this.storage);
        }

        this.senders.add(new ConfigPing(context, this.handler));
    }

    /**
     * Forced dispatch: FlushRunnable resets each sender's backoff before flushing.
     */
    static void dispatchAndReset(StatsManager manager, ArrayList senders) {
        manager.dispatch(senders, true);
    }

    private void dispatch(ArrayList senders, boolean ignoreInterval) {
        handler.post(new FlushRunnable(this, senders, ignoreInterval));
    }

    /**
     * A cancelled Timer cannot be reused; scheduleTimer afterwards throws IllegalStateException.
     */
    final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }

    }

    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        // Posts a flush only when a sender was marked offline and the new network is connected; it
        // is not forced, so backoff counts remain.
        boolean offline = false;

        for (Object sender : senders) {
            if (((PingRequest) sender).isOffline()) {
                offline = true;
                break;
            }
        }

        if (offline && networkInfo != null && networkInfo.isConnected()) {
            this.dispatch(this.senders, false);
        }
    }

    /**
     * A null callback is ignored; otherwise it goes only to the first sender that accepts the
     * event, searching senders before offlineSenders.
     */
    final void dispatchCallback(Runnable callback, int eventType) {
        if (callback != null) {
            Iterator sendersIt = this.senders.iterator();

            PingRequest sender;
            while (sendersIt.hasNext()) {
                sender = (PingRequest) sendersIt.next();
                if (sender.accepts(eventType)) {
                    sender.setCallback(callback);
                    return;
                }
            }

            sendersIt = this.offlineSenders.iterator();

            while (sendersIt.hasNext()) {
                sender = (PingRequest) sendersIt.next();
                if (sender.accepts(eventType)) {
                    sender.setCallback(callback);
                    break;
                }
            }
        }

    }

    final void setParam(String value, Object name, boolean overwrite) {
        this.storage.addStatistic(value, name, overwrite);
    }

    /**
     * Ignored in immediate mode, where the storage sits in senders and is flushed by the timer
     * instead.
     */
    final void addJson(JSONObject json) {
        if (!this.immediate) {
            this.storage.setExtraData(json);
            this.dispatch(this.offlineSenders, false);
        }

    }

    final void setOptOut(boolean optOut) {
        storage.save(!optOut);
    }

    final void scheduleTimer() {
        assert timer != null;
        FlushTask timerTask = new FlushTask(this);
        // Runs at once, then every 3600000 ms, which is one hour.
        timer.schedule(timerTask, 0L, 3600000L);
    }
}
