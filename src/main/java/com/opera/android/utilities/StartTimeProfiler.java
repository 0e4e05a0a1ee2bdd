/*
 * Measures nested startup phases per thread as a tree of timed records. The static begin and end
 * methods look up the calling thread's profiler in a shared table, creating it on first begin.
 * Each profiler keeps a stack of open records, so an end must match the most recent unfinished
 * begin of the same type on that thread. Finished records are kept in order of completion, and a
 * record begun on an empty stack is also kept as a root. All profiling is skipped while enabled is
 * false, which is its value after class loading.
 */
package com.opera.android.utilities;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class StartTimeProfiler
{
    /**
     * Named phase keys. Each constructor call registers itself by name in a shared map, so two
     * types with the same name leave only the later one in the map.
     */
    public static class Type
    {
        /**
         * Declared before the constants below so that it already exists when their constructors
         * put into it; static initializers run in text order.
         */
        private static final HashMap<String, Type> registry = new HashMap<>();

        private Type(String name)
        {
            this.name = name;
            registry.put(name, this);
        }

        final String name;

        // Type Definitions
        public static final Type WHOLE_PROCESS = new Type("WholeProcess");
        public static final Type OPERA_APPLICATION_CTOR_TO_ON_CREATE = new Type(
                "System:OperaApplication.Ctor to onCreate");
        public static final Type APP_ON_CREATE_TO_START_ACTIVITY = new Type(
                "System:App.onCreate to startActivity.onCreate");
        public static final Type MAIN_ACTIVITY_ON_CREATE_TO_ON_RESUME = new Type(
                "System:MainActivity OnCreate to OnResume");

        // APPLICATION_ON_CREATE
        public static final Type APPLICATION_ON_CREATE = new Type("ApplicationOnCreate");

        // START_ACTIVITY
        public static final Type START_ACTIVITY = new Type("StartActivity");
        public static final Type MAIN_ACTIVITY_ON_CREATE = new Type("MainActivity.OnCreate");
        public static final Type CREATE_PHASE1 = new Type("CreatePhase1");
        public static final Type MAIN_ACTIVITY_SET_CONTENT_VIEW = new Type(
                "MainActivity.SetContentView");
        public static final Type NATIVE_BREAM_INIT = new Type("NativeBreamInit");
        public static final Type SEARCH_ENGINE_INIT = new Type("SearchEngineInit");
        public static final Type FAVORITE_INIT = new Type("FavoriteInit");
        public static final Type HISTORY_INIT = new Type("HistoryInit");
        public static final Type SEARCH_HISTORY_INIT = new Type("SearchHistoryInit");
        public static final Type AD_FILTER_INIT = new Type("AdFilterInit");
        public static final Type COMPRESSION_STATS_INIT = new Type("CompressionStatsInit");
        public static final Type PLUGIN_INIT = new Type("PluginInit");
        public static final Type MAIN_ACTIVITY_INITIALIZE = new Type("MainActivity.initialize");
        public static final Type CREATE_PHASE2 = new Type("CreatePhase2");
        public static final Type OP_CREATE_MAIN_UI = new Type("OPCreateMainUI");
        public static final Type START_PAGE_UI = new Type("StartPageUI");
        public static final Type UI_SETUP = new Type("UISetup");
        public static final Type ADD_TAB = new Type("AddTab");
        public static final Type WEB_VIEW_CREATE = new Type("WebViewCreate");

        // Resume
        public static final Type MAIN_ACTIVITY_ON_RESUME = new Type("MainActivityOnResume");

        // View
        public static final Type OPERA_MAIN_UI_ON_MEASURE = new Type("OperaMainUIOnMeasure");
        public static final Type OPERA_MAIN_UI_ON_LAYOUT = new Type("OperaMainUIOnLayout");
        public static final Type OPERA_MAIN_UI_DISPATCH_DRAW = new Type("OperaMainUIDispatchDraw");

        // Resume to first Layout
        public static final Type SYSTEM_RESUME_TO_MEASURE = new Type(
                "System:MainActivityOnResume to OperaMainUIOnMeasure");
        public static final Type SYSTEM_MEASURE_TO_LAYOUT = new Type(
                "System:OperaMainUIOnMeasure to OperaMainUIOnLayout");
        public static final Type SYSTEM_LAYOUT_TO_DISPATCH_DRAW = new Type(
                "System:OperaMainUIOnLayout to OperaMainUIDispatchDraw");


        public static final Type SPLASH_UI = new Type("SplashUI");

        // Inflate
        public static final Type INFLATE_LEFT_SCREEN = new Type("InflateLeftScreen");
        public static final Type INFLATE_FAVORITES_VIEW = new Type("InflateFavoritesView");

        public static final Type EVENT_LOGGER_INIT = new Type("EventLoggerInit");

        public static final Type URL_MINING_PING_INIT = new Type("UrlMiningPingInit");

        public static final Type UPGRADE_INIT = new Type("UpgradeInit");

        public static final Type URL_BLOCK_INIT = new Type("URLBlockInit");

        public static final Type UMENG_SDK_INIT = new Type("UMengSDKInit");
    }

    /**
     * One timed span. It implements raw Comparable so that sorting records puts the longest
     * exclusive time first.
     */
    static class Record implements Comparable
    {
        private final Type type;
        private long startTime;
        private long endTime;
        private String label;
        private boolean running = false;
        private final Vector<Record> children = new Vector<>();

        @Override
        public int compareTo(Object o)
        {
            return compareExclusiveTime((Record) o);
        }

        public Record(Type type)
        {
            this.type = type;
        }

        public int compareExclusiveTime(Record other)
        {
            // The arguments are swapped to give descending order: a record with 30 ns exclusive
            // sorts before one with 10 ns.
            return Long.compare(other.getExclusiveTime(), getExclusiveTime());
        }

        /**
         * Inclusive time.
         */
        public long getDuration()
        {
            return endTime - startTime;
        }

        /**
         * Approximate exclusive inner time.
         */
        private long getExclusiveTime()
        {
            // Example: a 100 ns record with children of 30 ns and 50 ns gives 20 ns. Only direct
            // children are subtracted, since grandchildren already lie inside their parent's
            // duration.
            long duration = getDuration();

            for (Record child : children)
            {
                duration -= child.getDuration();
            }

            return duration;
        }

        Type getType()
        {
            return type;
        }

        public void start()
        {
            // nanoTime has no fixed origin, so only the difference between start and end is
            // meaningful.
            startTime = System.nanoTime();
            running = true;
        }

        public void stop(String label)
        {
            this.label = label;
            endTime = System.nanoTime();
            running = false;
        }

        public void addChild(Record record)
        {
            children.add(record);
        }
    }

    /**
     * The table is keyed by Thread, so each thread gets its own stack and nesting, and phases on
     * different threads never become parent and child.
     */
    public static void begin(Type type)
    {
        if (!enabled)
        {
            return;
        }

        Thread currentThread = Thread.currentThread();
        StartTimeProfiler profiler = profilers.get(currentThread);
        if (profiler == null)
        {
            profiler = new StartTimeProfiler(currentThread);
            profilers.put(currentThread, profiler);
        }

        profiler.beginRecord(type);
    }

    public static void end(Type type)
    {
        end(type, null);
    }

    public static void end(Type type, String label)
    {
        if (!enabled)
        {
            return;
        }

        // A prior begin on the same thread is required, because the thread's profiler is created
        // only there.
        Thread currentThread = Thread.currentThread();
        StartTimeProfiler profiler = profilers.get(currentThread);
        profiler.endRecord(type, label);
    }

    /**
     * @param thread The thread to time.
     */
    public StartTimeProfiler(Thread thread)
    {
        this.thread = thread;
    }

    /**
     * The new record's parent is whatever was on top before the push, and a record begun on an
     * empty stack becomes a root. It is linked into its parent only when it ends, in endRecord.
     */
    private void beginRecord(Type type)
    {
        Record record = new Record(type);
        record.start();

        Record parent = null;
        if (!stack.empty())
        {
            parent = stack.peek();
        }

        stack.push(record);

        if (parent == null)
        {
            rootRecords.add(record);
        }
    }

    private void endRecord(Type type, String label)
    {
        // Only the top of the stack may end. Ending a type that is open but not on top, or not
        // open at all, leaves the stack unchanged and logs the open types from bottom to top.
        if (!stack.empty() && stack.peek().getType() == type)
        {
            Record record = stack.pop();
            record.stop(label);

            // finishedRecords grows in order of completion, so inner phases come before the phases
            // that enclose them.
            finishedRecords.add(record);

            if (!stack.empty())
            {
                // The record that is now on top is the one that was on top at this record's begin,
                // as long as begins and ends stay matched.
                stack.peek().addChild(record);
            }
        }
        else
        {
            OpLog.warn("StartTimeProfiler", "end " + type.name + " before begin it, "
                    + "current stack: ");
            for (Record record : stack)
            {
                OpLog.warn("StartTimeProfiler", record.getType().name);
            }
        }
    }

    private static Hashtable<Thread, StartTimeProfiler> profilers;
    /**
     * Starts false, so begin and end return at once until it is set.
     */
    private static boolean enabled;

    static
    {
        profilers = new Hashtable<>();
        enabled = false;
    }

    /**
     * Holds the records opened on this profiler's thread and not yet ended, innermost on top.
     */
    private final Stack<Record> stack = new Stack<>();
    private final Vector<Record> finishedRecords = new Vector<>();
    private final Vector<Record> rootRecords = new Vector<>();
    private final Thread thread;
}
