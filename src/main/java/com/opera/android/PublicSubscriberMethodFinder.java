package com.opera.android;

import de.greenrobot.event.SubscriberMethodFinder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a thread subscriber's event methods: its public, non-static methods, declared or
 * inherited, that take exactly one non-primitive argument.
 */
class PublicSubscriberMethodFinder implements SubscriberMethodFinder {
    @Override
    public List<Method> findSubscriberMethods(Class<?> subscriberClass) {
        List<Method> methods = new ArrayList<Method>();
        for (Method method : subscriberClass.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.getDeclaringClass() != Object.class
                    && !Modifier.isStatic(method.getModifiers())
                    && parameters.length == 1 && !parameters[0].isPrimitive()) {
                methods.add(method);
            }
        }
        return methods;
    }
}
