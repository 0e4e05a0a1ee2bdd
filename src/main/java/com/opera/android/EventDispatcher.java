package com.opera.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The app's event bus. Objects registered here receive every posted event whose class matches
 * the parameter of one of their subscriber methods. A subscriber method is a public method with
 * one non-primitive parameter; where a class marks methods with @Subscribe, only the marked ones
 * count. Events are delivered synchronously on the posting thread, in registration order.
 * Objects registered into a group are all unregistered at once by clear(group). A
 * DisposableEvent is disposed after its delivery.
 */
public class EventDispatcher {

    public enum Group {
        Main
    }

    /**
     * An event that holds something until it has been delivered: post calls dispose once every
     * subscriber has had it.
     */
    public interface DisposableEvent {
        void dispose();
    }

    private static final List<Object> subscribers = new ArrayList<Object>();
    private static final Map<Class<?>, List<Method>> methodCache = new HashMap<Class<?>, List<Method>>();
    private static final EnumMap<Group, List<Object>> groups = new EnumMap<Group, List<Object>>(Group.class);

    private EventDispatcher() {
    }

    public static synchronized void register(Object subscriber) {
        if (!containsIdentical(subscribers, subscriber)) {
            subscribers.add(subscriber);
        }
    }

    /**
     * Registers the subscriber and records it under group, so that clear(group) unregisters it.
     */
    public static synchronized void register(Object subscriber, Group group) {
        register(subscriber);
        List<Object> list = groups.get(group);
        if (list == null) {
            list = new LinkedList<Object>();
            groups.put(group, list);
        }
        if (!containsIdentical(list, subscriber)) {
            list.add(subscriber);
        }
    }

    public static synchronized void unregister(Object subscriber) {
        for (List<Object> list : groups.values()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == subscriber) {
                    list.remove(i);
                    break;
                }
            }
        }
        for (int i = 0; i < subscribers.size(); i++) {
            if (subscribers.get(i) == subscriber) {
                subscribers.remove(i);
                return;
            }
        }
    }

    /**
     * Unregisters every object recorded under group and forgets the group.
     */
    public static synchronized void clear(Group group) {
        List<Object> list = groups.remove(group);
        if (list != null) {
            for (Object subscriber : list) {
                unregister(subscriber);
            }
        }
    }

    public static void post(Object event) {
        try {
            deliver(event);
        } finally {
            if (event instanceof DisposableEvent) {
                ((DisposableEvent) event).dispose();
            }
        }
    }

    private static void deliver(Object event) {
        Object[] targets;
        synchronized (EventDispatcher.class) {
            targets = subscribers.toArray();
        }
        Class<?> eventClass = event.getClass();
        for (Object target : targets) {
            synchronized (EventDispatcher.class) {
                // A subscriber unregistered by an earlier delivery of this event gets no more.
                if (!containsIdentical(subscribers, target)) {
                    continue;
                }
            }
            for (Method method : subscriberMethods(target.getClass())) {
                if (method.getParameterTypes()[0].isAssignableFrom(eventClass)) {
                    invoke(method, target, event);
                }
            }
        }
    }

    private static void invoke(Method method, Object target, Object event) {
        try {
            method.invoke(target, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    private static boolean containsIdentical(List<Object> list, Object item) {
        for (Object o : list) {
            if (o == item) {
                return true;
            }
        }
        return false;
    }

    private static synchronized List<Method> subscriberMethods(Class<?> cls) {
        List<Method> methods = methodCache.get(cls);
        if (methods != null) {
            return methods;
        }
        List<Method> all = new ArrayList<Method>();
        List<Method> marked = new ArrayList<Method>();
        List<String> seen = new ArrayList<String>();
        for (Class<?> c = cls; c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                int mod = m.getModifiers();
                if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || m.isBridge()
                        || m.isSynthetic() || m.getParameterTypes().length != 1
                        || m.getParameterTypes()[0].isPrimitive()) {
                    continue;
                }
                String signature = m.getName() + "(" + m.getParameterTypes()[0].getName() + ")";
                if (seen.contains(signature)) {
                    continue; // overridden in a subclass: deliver once
                }
                seen.add(signature);
                m.setAccessible(true);
                all.add(m);
                if (isMarked(m)) {
                    marked.add(m);
                }
            }
        }
        methods = marked.isEmpty() ? all : marked;
        methodCache.put(cls, methods);
        return methods;
    }

    private static boolean isMarked(Method m) {
        for (java.lang.annotation.Annotation a : m.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals("Subscribe")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }
}
