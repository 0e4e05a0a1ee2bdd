/*
 * Reaches fields, methods and constructors by name through reflection, including private and
 * inherited ones. Passing a Class instead of an object targets that class's static members:
 * findField and findMethod search from that class, and invocation gets a null receiver. Lookups
 * climb the superclass chain up to but excluding Object. Failures are mostly swallowed: the caller
 * gets null or false after Check.fail runs.
 */
package com.opera.android.utilities;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
    public static <T> T invokeMethod(final Object obj, final String methodName,
            Class<?>[] paramsArray, final Object... args) {
        if (obj == null)
            return null;
        // Without given parameter types they come from the runtime classes of the arguments, so a
        // boxed Integer yields Integer.class and a method declared with int is not found; pass
        // paramsArray for primitives.
        if ((paramsArray == null) && (args != null)) {
            paramsArray = new Class<?>[args.length];
            for (int i = 0; i < args.length; ++i)
                paramsArray[i] = (args[i] == null) ? null : args[i].getClass();
        }
        final Method method = findMethod(obj, methodName, paramsArray);
        if (method != null) {
            method.setAccessible(true);
            try {
                // A Class target means a static call, so invoke gets null as receiver.
                @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
                final T result = (obj instanceof Class<?>)
                        ? (T)method.invoke(null, args) : (T)method.invoke(obj, args);
                return result;
            } catch (IllegalAccessException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (InvocationTargetException ignored) {
            } catch (ExceptionInInitializerError ignored) {
            } catch (ClassCastException e) {
                Check.fail();
                throw e;
            }
        }
        // Reached after a missing method or any swallowed exception; both end in null.
        Check.fail();
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T readField(final Object obj, final String fieldName) {
        if (obj == null)
            return null;
        final Field field = findField(obj, fieldName);
        if (field != null) {
            field.setAccessible(true);
            try {
                return (T)field.get(obj);
            } catch (IllegalAccessException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (ExceptionInInitializerError ignored) {
            } catch (ClassCastException e) {
                Check.fail();
                throw e;
            }
        }
        Check.fail();
        return null;
    }

    /**
     * A missing field, a failed read and a field holding null all give _default.
     */
    public static <T> T getFieldOrDefault(final Object obj, final String fieldName, final T _default) {
        final T result = readField(obj, fieldName);
        return (result != null) ? result : _default;
    }

    public static Object getField(final Object obj, final String fieldName) {
        return readField(obj, fieldName);
    }

    /**
     * Class.forName also initializes the class when found, so its static initializers run.
     */
    public static boolean isClassAvailable(String className) {
        Class<?> cls = null;
        if (className == null)
            return false;
        try {
          cls = Class.forName(className);
        } catch (ClassNotFoundException ignored) {
        }
        return (cls != null);
    }

    public static boolean setField(final Object obj, final String fieldName, final Object value) {
        if (obj == null)
            return false;
        final Field field = findField(obj, fieldName);
        if (field != null) {
            field.setAccessible(true);
            try {
                field.set(obj, value);
                return true;
            } catch (IllegalAccessException e) {
            } catch (ExceptionInInitializerError e) {
            }
        }
        Check.fail();
        return false;
    }

    private static Field findField(final Object obj, final String fieldName) {
        // getDeclaredField sees one class's own fields only, so the loop climbs superclasses,
        // stopping before Object; NoSuchFieldException at each level is ignored.
        Class<?> objClass = (obj instanceof Class<?>) ? ((Class<?>)obj) : obj.getClass();
        while (objClass != Object.class) {
            try {
                return objClass.getDeclaredField(fieldName);
            } catch (Exception ignored) {
            }
            objClass = objClass.getSuperclass();
        }
        Check.fail();
        return null;
    }

    private static Method findMethod(final Object obj, final String methodName,
            final Class<?>[] paramsArray) {
        // Parameter types must match exactly at each level; a method declared with a supertype of
        // an argument's class is not matched.
        Class<?> objClass = (obj instanceof Class<?>) ? ((Class<?>)obj) : obj.getClass();
        while (objClass != Object.class) {
            try {
                return objClass.getDeclaredMethod(methodName, paramsArray);
            } catch (NoSuchMethodException ignored) {
            } catch (SecurityException ignored) {
            }
            objClass = objClass.getSuperclass();
        }
        Check.fail();
        return null;
    }

    public static Object getFieldValue(final Object obj, final String fieldName) {
        return readField(obj, fieldName);
    }

    public static <T> T getFieldValue(final Object obj, final String fieldName, final T _default) {
        return getFieldOrDefault(obj, fieldName, _default);
    }

    public static boolean setFieldValue(final Object obj, final String fieldName, final Object value) {
        return setField(obj, fieldName, value);
    }

    /** The class by name, or null when this platform has none. */
    private static Class<?> classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Null when the class is absent; otherwise the static field is read by passing the Class
     * itself as the object.
     */
    public static Object getStaticField(final String className, final String fieldName) {
        Class<?> cls = classForName(className);
        return cls == null ? null : readField(cls, fieldName);
    }

    public static Object getStaticFieldValue(final String className, final String fieldName) {
        return getStaticField(className, fieldName);
    }

    public static <T> T invokeStaticMethod(final String className, final String methodName,
            Class<?>[] paramsArray, final Object... args) {
        Class<?> cls = classForName(className);
        // The explicit type argument carries the caller's T through to invokeMethod.
        return cls == null ? null : ReflectUtils.<T>invokeMethod(cls, methodName, paramsArray, args);
    }

    /**
     * A new object of the named class through the constructor with exactly these parameter
     * types; null when the class, the constructor or the call fails.
     */
    public static Object newInstance(final String className, final Class<?>[] paramsArray, final Object... args) {
        Class<?> cls = classForName(className);
        if (cls == null) {
            return null;
        }
        try {
            // getDeclaredConstructor finds any visibility, and setAccessible allows calling a
            // private one. Errors, unlike exceptions, still propagate.
            java.lang.reflect.Constructor<?> constructor = cls.getDeclaredConstructor(paramsArray);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (Exception e) {
            return null;
        }
    }
}
