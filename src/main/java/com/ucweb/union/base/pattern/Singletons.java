package com.ucweb.union.base.pattern;

import com.ucweb.union.base.debug.Assertions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The singleton pattern that could be used in some similar scenarios and reducing Java codes.
 *
 * <pre class="prettyprint">
 * Toaster toaster = Singletons.get(Toaster.class);
 * toaster.show(...)
 * toaster.showLongly(...);
 * </pre>
 */
public final class Singletons {

    /**
     * The pattern cache: key is the type of singleton class and value is the only instance.
     */
    private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    /**
     * Instances held through weak references; a cleared reference is reported through an assertion.
     */
    private static final Map<Class<?>, WeakReference<Object>> weakInstances = new ConcurrentHashMap<>();

    /**
     * Finds or creates an instance of the given class.
     * <p>
     * This method may blocking the calling thread when need to reflect and create a new instance.
     *
     * @param clazz A class extends {@link Object}.
     * @param <T>   The EXACT same as the class type.
     * @return A new instance or the existing instance.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(final Class<T> clazz) {
        // A wrapper class will be nullable due to weak-referenced, then need assert that...
        Object instance = instances.get(clazz);
        // The weak map is consulted only when the strong map misses. A collected referent fails
        // the check and falls through to creating a new instance.
        if (instance == null) {
            final WeakReference<Object> weakRef = weakInstances.get(clazz);
            if (weakRef != null) {
                instance = weakRef.get();
                Assertions.check(instance != null, "");
            }
        }
        if (instance == null) {
            // The check and put are not atomic: concurrent first calls may each construct, and the
            // last put is what stays cached.
            try {
                // Requires a no-argument constructor. On any failure the error is reported,
                // nothing is cached, null is returned, and the next call tries again.
                final Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true); // Instantiate directly even the access scope is private.
                instance = constructor.newInstance();
                instances.put(clazz, instance);
            } catch (final Throwable e) {
                Assertions.reportError(e);
            }
        }
        return (T) instance;
    }

    /** Removes all cached instances. */
    public static void clear() {
        // Later calls build fresh instances; callers holding old ones keep them.
        instances.clear();
        weakInstances.clear();
    }

}
