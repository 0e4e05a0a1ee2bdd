/*
 * Keeps one shared instance holding the eventBus object and lets callers post events and register
 * or unregister subscribers through static methods. The event's or subscriber's class is checked
 * for @ThreadObject or @ThreadSubscriber, and an IllegalArgumentException is thrown when it is
 * missing. addToGroup also records subscribers under a Group so that flushGroup can later
 * unregister them all at once.
 */
package com.opera.android;

import com.opera.android.utilities.OpLog;

import de.greenrobot.event.c;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

public class ThreadEventDispatcher
{

    private static final ThreadEventDispatcher instance = new ThreadEventDispatcher();
    /**
     * Maps each group to the subscribers added through addToGroup; a group's entry is dropped when
     * it is flushed.
     */
    private final EnumMap groupedEvents = new EnumMap(Group.class);
    private final c eventBus;

    private ThreadEventDispatcher()
    {
        eventBus = new c(new PublicSubscriberMethodFinder());
        eventBus.a(true);
    }

    /**
     * Records subscriber under group so flushGroup can unregister the whole set. register runs before
     * list.add, so an object that fails the annotation check is not recorded.
     */
    public static void addToGroup(Object subscriber, Group group)
    {
        List list;
        if(instance.groupedEvents.containsKey(group))
        {
            list = (List)instance.groupedEvents.get(group);
        } else
        {
            list = new LinkedList();
            instance.groupedEvents.put(group, list);
        }
        register(subscriber);
        // The LinkedList keeps duplicates, so a subscriber added twice is unregistered twice by
        // flushGroup.
        list.add(subscriber);
    }

    /**
     * Unregisters in insertion order and then forgets the group; flushing a group that was never
     * filled does nothing.
     */
    public static void flushGroup(Group group)
    {
        List list = (List)instance.groupedEvents.get(group);
        if(list != null)
        {
            for(Object subscriber : list)
                unregister(subscriber);

            instance.groupedEvents.remove(group);
        }
    }

    public static void post(Object event)
    {
        if(!event.getClass().isAnnotationPresent(ThreadObject.class))
            throw new IllegalArgumentException("Posted event must be annoted with @ThreadObject");
        else
            instance.eventBus.c(event);
    }

    public static void register(Object subscriber)
    {
        if(!subscriber.getClass().isAnnotationPresent(ThreadSubscriber.class))
        {
            throw new IllegalArgumentException("Only objects annotated with @ThreadSubscriber may be registered");
        } else
        {
            instance.eventBus.a(subscriber);
            return;
        }
    }

    /**
     * An IllegalArgumentException is caught and logged instead of thrown, so flushGroup carries on
     * past a failing entry.
     */
    public static void unregister(Object subscriber)
    {
        try
        {
            instance.eventBus.b(subscriber);
            return;
        }
        catch(IllegalArgumentException e)
        {
            OpLog.error("ThreadEventDispatcher", "Error when unregistering event handler", e);
        }
    }

    public enum Group
    {
        Main
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface ThreadObject
    {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface ThreadSubscriber
    {
    }
}
