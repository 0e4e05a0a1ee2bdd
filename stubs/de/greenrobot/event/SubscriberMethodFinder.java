/*
 * Stand-in: the event bus library's subscriber method finder (see c.java). The code hands the bus
 * its own finder, which decides which methods of a subscriber receive events.
 */
package de.greenrobot.event;

import java.lang.reflect.Method;
import java.util.List;

public interface SubscriberMethodFinder {
    /** The one-argument methods of subscriberClass that receive events of their argument's type. */
    List<Method> findSubscriberMethods(Class<?> subscriberClass);
}
