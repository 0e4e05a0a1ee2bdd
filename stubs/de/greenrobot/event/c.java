/*
 * Stand-in: the event bus of the EventBus 2 library as the code names it by its obfuscated name
 * (the served de.greenrobot:eventbus has no pluggable method finder, which the code needs). Events
 * are delivered on the posting thread to every registered subscriber method whose argument type
 * accepts the event.
 */
package de.greenrobot.event;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c {
    private static final String TAG = "EventBus";

    private final SubscriberMethodFinder finder;
    private final Map<Object, List<Method>> subscribers = new LinkedHashMap<Object, List<Method>>();
    private volatile boolean active;

    public c(SubscriberMethodFinder finder) {
        this.finder = finder;
    }

    /** Turns delivery on or off; events posted while off are dropped. */
    public void a(boolean active) {
        this.active = active;
    }

    /** register */
    public synchronized void a(Object subscriber) {
        List<Method> methods = finder.findSubscriberMethods(subscriber.getClass());
        for (Method method : methods) {
            method.setAccessible(true);
        }
        subscribers.put(subscriber, new ArrayList<Method>(methods));
    }

    /** unregister; a subscriber that is not registered is an IllegalArgumentException */
    public synchronized void b(Object subscriber) {
        if (subscribers.remove(subscriber) == null) {
            throw new IllegalArgumentException("Subscriber to unregister was not registered before: "
                    + subscriber.getClass());
        }
    }

    /** post */
    public void c(Object event) {
        if (!active) {
            return;
        }
        List<Object[]> targets = new ArrayList<Object[]>();
        synchronized (this) {
            for (Map.Entry<Object, List<Method>> entry : subscribers.entrySet()) {
                for (Method method : entry.getValue()) {
                    if (method.getParameterTypes()[0].isInstance(event)) {
                        targets.add(new Object[] {entry.getKey(), method});
                    }
                }
            }
        }
        for (Object[] target : targets) {
            try {
                ((Method) target[1]).invoke(target[0], event);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Could not dispatch event: " + event.getClass() + " to " + target[1],
                        e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
