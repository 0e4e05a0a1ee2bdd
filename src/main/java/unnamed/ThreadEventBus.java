/*
 * Checks that events and subscribers carry this class's marker annotations before passing them to
 * EventDispatcher, and records subscribers added through subscribe per ThreadType so that
 * unregisterAll can remove a whole group at once.
 */
package unnamed;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.OpLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide singleton whose static methods deliver through the app's EventDispatcher, for
 * events and subscribers that are marked as thread objects and thread subscribers.
 */
public class ThreadEventBus {
    /**
     * Holds only the per-type subscriber map; every public method is static and reaches it through
     * this instance.
     */
    private static final ThreadEventBus instance = new ThreadEventBus();

    public enum ThreadType {
        Main
    }

    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ThreadObject {
    }

    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ThreadSubscriber {
    }

    private final EnumMap<ThreadType, List<Object>> subscribersByThread;

    private ThreadEventBus() {
        subscribersByThread = new EnumMap<ThreadType, List<Object>>(ThreadType.class);
    }

    public static void post(Object event) {
        // ThreadObject is not marked @Inherited, so a subclass of an annotated event class is
        // rejected unless it carries the annotation itself; register applies the same rule to
        // subscribers.
        if (!event.getClass().isAnnotationPresent(ThreadObject.class)) {
            throw new IllegalArgumentException("Posted event must be annoted with @ThreadObject");
        }
        EventDispatcher.post(event);
    }

    public static void register(Object subscriber) {
        if (!subscriber.getClass().isAnnotationPresent(ThreadSubscriber.class)) {
            throw new IllegalArgumentException(
                    "Only objects annotated with @ThreadSubscriber may be registered");
        }
        EventDispatcher.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        try {
            // An IllegalArgumentException from EventDispatcher is logged instead of thrown, so
            // unregisterAll still reaches every remaining subscriber.
            EventDispatcher.unregister(subscriber);
        } catch (IllegalArgumentException whatever) {
            OpLog.log("ThreadEventDispatcher", "Error when unregistering event handler", whatever);
        }
    }

    public static void subscribe(Object subscriber, ThreadType type) {
        List<Object> list;
        if (instance.subscribersByThread.containsKey(type)) {
            list = instance.subscribersByThread.get(type);
        } else {
            list = new LinkedList<Object>();
            instance.subscribersByThread.put(type, list);
        }
        // register runs before add, so a rejected subscriber throws and is never listed;
        // subscribing the same object twice lists it twice.
        register(subscriber);
        list.add(subscriber);
    }

    public static void unregisterAll(ThreadType type) {
        List<Object> list = instance.subscribersByThread.get(type);
        if (list == null) {
            return;
        }

        for (Object subscriber : list) {
            unregister(subscriber);
        }
        // Dropping the entry means a later subscribe starts a new list; subscribers added through
        // register alone are not tracked here.
        instance.subscribersByThread.remove(type);
    }
}
