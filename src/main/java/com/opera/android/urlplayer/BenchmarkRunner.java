/*
 * Runs a URL benchmark as a state machine on its own handler thread. Every message reaches the
 * runner's handleMessage, which handles retry timeouts itself and passes all other messages to the
 * current state. One StateData object moves from state to state through setState, so only the
 * current state holds it. Control flows from InitialState to NextSiteState, then PreTestState,
 * then SiteTestState, and back to NextSiteState until AllDoneState writes the results as JSON;
 * ErrorState writes an error report instead. Browser work goes through UrlPlayer, which reports
 * back through the send methods.
 */
package com.opera.android.urlplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.opera.android.browser.Tab;
import com.opera.android.utilities.OpLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BenchmarkRunner extends HandlerThread implements Handler.Callback {
    /**
     * Message codes for the runner's handler: TIMEOUT_EVENT is handled by the runner itself, and
     * every other code is passed to the current state.
     */
    private final static int START = 1;
    private final static int TIMEOUT_EVENT = 2;
    private final static int LOAD_STARTED = 3;
    private final static int LOAD_ENDED = 4;
    private final static int TIMEOUT_SITE = 5;
    private final static int TAB_OPENED = 6;
    private final static int CONTINUE = 7;

    public static final class BREvent {
    }

    final UrlPlayer player;
    /**
     * Created on this thread's looper in onLooperPrepared; the send methods and getHandler use it.
     */
    private Handler handler;

    /**
     * Counts matching retry timeouts over the runner's whole life; nothing resets it, so the limit
     * of five in handleMessage is shared by all states.
     */
    private int retryCount = 0;
    /**
     * Also used as the token in TIMEOUT_EVENT messages, so a timeout scheduled by an earlier state
     * does not match.
     */
    private FSMState state;

    public BenchmarkRunner(UrlPlayer player) {
        super("BenchmarkRunner");
        this.player = player;
    }

    /**
     * Rejoins a 64-bit value that sendTabEvent split into two ints. Masking the low half stops
     * sign extension: for low = 0x80000000, an unmasked cast would fill the top 32 bits with ones.
     * For example, low 5 and high 1 give 0x100000005.
     */
    public static long packInts(int low, int high) {
        return (long)low & 0xFFFFFFFFL
            | ((long)high & 0xFFFFFFFFL) << 32;
    }

    /**
     * Shared progress of the benchmark, passed along from state to state: the definition, all runs
     * so far, the current run and site, and the tab under test.
     */
    class StateData {
        public BenchmarkDefinition definition;
        public BenchmarkRun run;
        public ArrayList<BenchmarkRun> runs;
        public BenchmarkDefinition.Site site;
        public boolean newRun;
        public Tab tab;

        StateData() {
            runs = new ArrayList<BenchmarkRun>();
        }

        /**
         * Moves to the next site and starts a new run when the current run is used up; returns
         * false once getRunCount() runs exist and the last one is used up. For example, with two
         * runs of three sites, calls 1 and 4 set newRun, calls 1 to 6 return true, and call 7
         * returns false.
         */
        public boolean advance() {
            if (run == null || !run.hasNext()) {
                if (runs.size() >= definition.getRunCount()) {
                    return false;
                }

                run = new BenchmarkRun(definition);
                runs.add(run);

                // PreTestState reads this to decide whether to clear cookies and wait for START.
                newRun = true;
            } else {
                newRun = false;
            }

            site = run.nextSite();
            return true;
        }
    }

    /**
     * Base class for runner states.
     *
     * Each state implements expected messages by overriding {@code handleMessage}. It must return
     * {@code true} from {@code handleMessage} if it handled the message.
     */
    abstract class FSMState implements Handler.Callback {
        protected final BenchmarkRunner runner;

        protected StateData data;

        FSMState(BenchmarkRunner runner) {
            this.runner = runner;
        }

        /**
         * Clears the field so the outgoing state no longer holds the data; subclasses override
         * this to cancel their pending messages before the handover.
         */
        public StateData takeData() {
            StateData data = this.data;
            this.data = null;
            return data;
        }

        public void onEnter(StateData data) {
            this.data = data;
        }

        /**
         * Runs entry again on the same object with its own data; because TIMEOUT_EVENT carries
         * this object, the timeout it reschedules still matches.
         */
        public void reenter() {
            onEnter(takeData());
        }
    }

    /**
     * Schedules a retry timeout for the current state; a non-positive delay only cancels it.
     */
    private void scheduleTimeout(long milliseconds) {
        // Removes any earlier retry timeout, from whichever state, so at most one is pending; the
        // message carries the current state so handleMessage can ignore it once the state has
        // changed.
        handler.removeMessages(TIMEOUT_EVENT);

        if (milliseconds > 0) {
            handler.sendMessageDelayed(handler.obtainMessage(TIMEOUT_EVENT, state), milliseconds);
        }
    }

    /**
     * Switches the state machine to next state.
     *
     * The current state's data is passed to the next state via {@link StateData}.
     */
    private void setState(FSMState newState) {
        StateData data = null;

        // Only the very first call finds no state and makes fresh data; later calls take the data
        // from the outgoing state.
        if (state != null) {
            data = state.takeData();
        } else {
            data = new StateData();
        }

        // The field is set before onEnter, so a state that calls setState from its own onEnter, as
        // NextSiteState does, passes on the data from itself.
        state = newState;
        state.onEnter(data);
    }

    /**
     * Logs the message and writes {"id", "errors": [message]} to every output path of the
     * definition, then shuts the player down; without a definition nothing is written and the
     * browser is not exited.
     */
    class ErrorState extends FSMState {
        private final String message;

        public ErrorState(BenchmarkRunner owner, String message) {
            super(owner);

            this.message = message;
        }

        @Override
        public void onEnter(StateData data) {
            super.onEnter(data);

            OpLog.warn("UrlPlayer", "Internal error: " + message);

            if (data != null && data.definition != null) {
                BenchmarkDefinition def = data.definition;

                try {
                    JSONObject bml = new JSONObject();

                    // An empty id is replaced by "bad_id" so the report still has an id.
                    if (def.getId().length() > 0) {
                        bml.put("id", def.getId());
                    } else {
                        bml.put("id", "bad_id");
                    }

                    JSONArray errorArr = new JSONArray();
                    errorArr.put(message);
                    bml.put("errors", errorArr);

                    String jsonString = bml.toString();

                    for (String path : def.getOutputPaths()) {
                        // 30 and 10 are the connect and read timeouts in seconds that FileUtils
                        // expects.
                        FileUtils.saveContent(jsonString, path, 30, 10);
                    }
                } catch (JSONException e) {
                    // This should never happen.
                    throw new RuntimeException("Unexpected JSON error", e);
                }

                runner.player.shutdown(def.isExitOnFinish());
            } else {
                runner.player.shutdown(false);
            }
        }

        @Override
        public boolean handleMessage(Message m) {
            return false;
        }

        @Override
        public String toString() {
            return "ErrorState";
        }
    }

    /**
     * Reads the config from the path or URL the player gives, then parses it; returns null if
     * reading fails or if parsing throws a JSON or argument error, which is logged.
     */
    final BenchmarkDefinition loadDefinition() {
        String config = player.getConfigPath();

        String json = FileUtils.readUrl(config, 30, 10);
        if (json == null) {
            return null;
        }

        try {
            return new BenchmarkDefinition(json);
        } catch (JSONException e) {
            OpLog.warn("UrlPlayer", "Error parsing benchmark definition " + e.getMessage());
        } catch (IllegalArgumentException e) {
            OpLog.warn("UrlPlayer", "Bad benchmark definition " + e.getMessage());
        }

        return null;
    }

    class InitialState extends FSMState {
        InitialState(BenchmarkRunner runner) {
            super(runner);
        }

        @Override
        public void onEnter(StateData data) {
            super.onEnter(data);

            data.definition = runner.loadDefinition();

            if (data.definition == null) {
                runner.player.shutdown(false);
            } else {
                // Both tasks run in posting order on the player's handler, so the "preload"
                // setting is written as 0 after applySettings has stored the definition's value.
                runner.player.applySettings(data.definition.isPreloadEnabled());
                runner.player.setPreloadEnabled(false);

                // CONTINUE moves to NextSiteState after one second; when there is no definition
                // the player shuts down and no message is sent, so the machine stops.
                runner.getHandler().sendMessageDelayed(
                        runner.getHandler().obtainMessage(CONTINUE), 1000);
            }
        }

        @Override
        public boolean handleMessage(Message m) {
            if (m.what != CONTINUE) {
                return false;
            }

            runner.setState(new NextSiteState(runner));
            return true;
        }

        @Override
        public String toString() {
            return "InitialState";
        }
    }

    /**
     * Passing state: onEnter moves on at once, to PreTestState while advance() finds a site and to
     * AllDoneState once all runs are done, so it handles no messages.
     */
    class NextSiteState extends FSMState {
        NextSiteState(BenchmarkRunner runner) {
            super(runner);
        }

        @Override
        public void onEnter(StateData data) {
            super.onEnter(data);

            if (data.advance()) {
                runner.setState(new PreTestState(runner));
            } else {
                runner.setState(new AllDoneState(runner));
            }
        }

        @Override
        public boolean handleMessage(Message m) {
            return false;
        }

        @Override
        public String toString() {
            return "NextSiteState";
        }
    }

    class AllDoneState extends FSMState {
        AllDoneState(BenchmarkRunner runner) {
            super(runner);
        }

        @Override
        public void onEnter(StateData d) {
            super.onEnter(d);

            try {
                JSONArray runs = new JSONArray();

                // Builds {"id", "runs": [each run's toJson()]} and writes it to each output path
                // before the player shuts down.
                for (BenchmarkRun r : data.runs) {
                    runs.put(r.toJson());
                }

                JSONObject json = new JSONObject();

                json.put("id", data.definition.getId());
                json.put("runs", runs);

                String jsonString = json.toString();

                for (String path : d.definition.getOutputPaths()) {
                    FileUtils.saveContent(jsonString, path, 30, 10);
                }

                runner.player.shutdown(d.definition.isExitOnFinish());

            } catch (JSONException e) {
                // A JSON failure leads to ErrorState, which receives this state's data and writes
                // an error report.
                runner.setState(new ErrorState(runner, "Failed to create JSON results: " + e.getMessage()));
            }
        }

        @Override
        public boolean handleMessage(Message m) {
            return false;
        }

        @Override
        public String toString() {
            return "AllDoneState";
        }
    }

    /**
     * Prepares a blank tab before each site. It waits, in any order, for three conditions: the
     * cache is cleared (START), a tab has opened, and that tab shows a blank page; then it enters
     * SiteTestState. A 30-second retry timeout reenters the state if the conditions are not met in
     * time.
     */
    class PreTestState extends FSMState {
        private boolean cacheCleared;
        private boolean tabOpened;
        private boolean tabEmpty;

        PreTestState(BenchmarkRunner runner) {
            super(runner);
        }

        @Override
        public StateData takeData() {
            // Drops a pending START and the retry timeout, so neither one reaches the next state
            // or this state after a retry.
            runner.getHandler().removeMessages(START);
            runner.scheduleTimeout(0);

            return super.takeData();
        }

        @Override
        public void onEnter(StateData data) {
            super.onEnter(data);

            // Reset here because reenter calls onEnter again on the same object.
            tabOpened = false;
            tabEmpty = false;
            cacheCleared = false;

            runner.scheduleTimeout(30000);

            if (this.data.newRun) {
                runner.player.startBenchmark();
            } else {
                // If this is not a new run the cache will not be cleared. We don't get START
                // event in that case so we mimick its arrival for the rest of the algo.
                cacheCleared = true;
            }
            runner.player.openStartPage();
        }

        @Override
        public boolean handleMessage(Message m) {
            switch (m.what) {
            case TAB_OPENED:
                tabOpened = true;
                data.tab = (Tab)m.obj;
                if (data.tab.isBlankPage()) {
                    tabEmpty = true;
                }
                break;

            case LOAD_STARTED:
                // Load events from any tab other than the one in data.tab are left unhandled.
                if (m.obj != data.tab) {
                    return false;
                }
                break;

            case LOAD_ENDED:
                if (m.obj != data.tab) {
                    return false;
                }
                if (data.tab.isBlankPage()) {
                    tabEmpty = true;
                }
                break;

            case START:
                cacheCleared = true;
                break;

            default:
                return false;
            }

            // Checked after every handled message, so the move happens on whichever of the three
            // conditions arrives last.
            if (cacheCleared && tabEmpty && tabOpened) {
                runner.setState(new SiteTestState(runner));
            }

            return true;
        }

        @Override
        public String toString() {
            return "PreTestState (cacheClear=" + cacheCleared
                    + " tabEmpty=" + tabEmpty
                    + " tabOpened=" + tabOpened + ")";
        }
    }

    /**
     * Times one site load in data.tab. Load start and end are recorded from the timestamps packed
     * into the message. The site ends on LOAD_ENDED or on the site timeout; then the result is
     * added to the run and NextSiteState takes over.
     */
    class SiteTestState extends FSMState {
        private BenchmarkRun.SiteResult result;

        SiteTestState(BenchmarkRunner runner) {
            super(runner);
        }

        @Override
        public StateData takeData() {
            // Cancels this tab's site timeout so it cannot fire after the site is finished.
            runner.getHandler().removeMessages(TIMEOUT_SITE, data.tab);

            return super.takeData();
        }

        @Override
        public void onEnter(StateData data) {
            super.onEnter(data);

            result = new BenchmarkRun.SiteResult(this.data.site);

            // Multiplying by 1000L keeps the product in a long; a 60-second timeout sends the
            // message after 60000 ms.
            runner.getHandler().sendMessageDelayed(
                    runner.getHandler().obtainMessage(TIMEOUT_SITE, this.data.tab),
                    this.data.definition.getTimeoutSeconds() * 1000L);

            runner.player.openUrl(this.data.site.getUrl(), this.data.tab);
        }

        @Override
        public boolean handleMessage(Message m) {
            boolean done = false;

            switch (m.what) {
            case TIMEOUT_SITE:
                if (m.obj != data.tab) {
                    return false;
                }

                long timeoutTs = System.currentTimeMillis();
                // On timeout, the result is marked with the current time and the tab is reloaded
                // before the state moves on.
                result.markTimeout(timeoutTs);

                runner.player.reloadTab(data.tab);
                done = true;
                break;

            case LOAD_STARTED:
                if (m.obj != data.tab) {
                    return false;
                }

                // arg1 and arg2 hold the low and high halves of the time that sendTabEvent read.
                long loadStartTs = packInts(m.arg1, m.arg2);
                result.markLoadBegin(loadStartTs);
                break;

            case LOAD_ENDED:
                if (m.obj != data.tab) {
                    return false;
                }

                long eventTs = packInts(m.arg1, m.arg2);
                result.markLoadEnd(eventTs);
                done = true;
                break;

            default:
                return false;
            }

            if (done) {
                this.data.run.addResult(result);
                runner.setState(new NextSiteState(runner));
            }

            return true;
        }

        @Override
        public String toString() {
            if (this.data != null && this.data.site != null) {
                return "SiteTestState (url=" + data.site.getUrl() + ")";
            } else {
                return "SiteTestState";
            }
        }
    }

    /**
     * These methods are called from other threads and only post messages, so all state changes
     * happen on this thread.
     */
    public void sendStart() {
        handler.sendEmptyMessage(START);
    }

    public void sendTabOpened(Tab t) {
        handler.sendMessage(handler.obtainMessage(TAB_OPENED, 0, 0, t));
    }

    public void sendTabEvent(Tab t, boolean isStart) {
        long ts = System.currentTimeMillis();

        // A Message carries only two int arguments, so the 64-bit time is split into halves that
        // packInts rejoins.
        int arg1 = (int)(ts);
        int arg2 = (int)(ts >>> 32);
        int message = isStart ? LOAD_STARTED : LOAD_ENDED;

        handler.sendMessage(handler.obtainMessage(message, arg1, arg2, t));
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean handleMessage(Message m) {
        boolean handled = false;

        switch (m.what) {
        case TIMEOUT_EVENT:
            // A timeout for a state other than the current one is left unhandled.
            if (m.obj == state) {
                ++retryCount;

                // The first five matching timeouts reenter the state; the sixth moves to
                // ErrorState.
                if (retryCount <= 5) {
                    state.reenter();
                } else {
                    setState(new ErrorState(this, "Max retries reached in " + state));
                }
                handled = true;
            }
            break;

        default:
            if (state != null) {
                handled = state.handleMessage(m);
            }
            break;
        }

        return handled;
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on this thread once its looper exists; InitialState is entered at once with fresh
        // data.
        handler = new Handler(getLooper(), this);
        setState(new InitialState(this));
    }
}
