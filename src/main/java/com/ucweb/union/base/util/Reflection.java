/*
 * Wraps Java reflection so callers can build objects and call methods, including private ones, by
 * class or by name. Failures are reported through Assertions, or printed in newInstanceByName, and
 * turned into a null result. invokeStatic resolves the class by name and goes through
 * invokeStaticMethod to invokeMethod with a null target.
 */
package com.ucweb.union.base.util;

import com.ucweb.union.base.debug.Assertions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class Reflection {

    public static <T> T newInstance(final Class<T> clazz, final Class<?>[] constructorParamsType, final Object... args) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(constructorParamsType);
            // setAccessible lets private constructors be used; args must match
            // constructorParamsType in order.
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (final Throwable e) { Assertions.reportError(e); }
        return null;
    }

    public static Object invokeStatic(final String className, final String method,
        final Class<?>[] params, final Object... args) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
            // Failures further down are already caught and reported there, so this catch mainly
            // covers Class.forName.
            return invokeStaticMethod(clazz, method, params, args);
        } catch (final Throwable e) {
            Assertions.reportError(e);
            return null;
        }
    }

    private static Object invokeStaticMethod(final Class<?> clazz, final String method,
        final Class<?>[] params, final Object... args) {
        try {
            return invokeMethod(null, clazz, method, params, args);
        } catch (final Throwable e) {
            Assertions.reportError(e);
            return null;
        }
    }

    public static Object invokeMethod(final Object target, final Class<?> clazz, final String method,
       final Class<?>[] params, final Object... args) {
        try {
            // getDeclaredMethod finds only methods declared on clazz itself, not inherited ones.
            final Method m = clazz.getDeclaredMethod(method, params);
            m.setAccessible(true);
            // A null target works only for static methods, and void methods also return null, so a
            // null result alone does not signal failure.
            return m.invoke(target, args);
        } catch (final Throwable e) {
            Assertions.reportError(e);
            return null;
        }
    }

    public static Object newInstanceByName(String className, Object... params) {
        Object instance = null;
        try {
            Class<?> clazz = Class.forName(className);
            Constructor c = clazz.getConstructor();
            c.setAccessible(true);
            instance = c.newInstance(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

}
