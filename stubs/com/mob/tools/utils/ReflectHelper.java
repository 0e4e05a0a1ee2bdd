/*
 * Stand-in for the MobTech tools library (com.mob), which no registry serves: calls a method by name.
 */
package com.mob.tools.utils;

import java.lang.reflect.Method;

public final class ReflectHelper {
    private ReflectHelper() {
    }

    /** Calls the public method of that name whose parameters accept args; throws when none does. */
    public static Object invokeInstanceMethod(Object receiver, String methodName, Object... args)
            throws Throwable {
        for (Method method : receiver.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterTypes().length != args.length) {
                continue;
            }
            try {
                return method.invoke(receiver, args);
            } catch (IllegalArgumentException e) {
                // another overload may take these arguments
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new NoSuchMethodException(receiver.getClass().getName() + "." + methodName);
    }
}
