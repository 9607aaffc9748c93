/*
 * Routes each posted event to subscriber methods found by reflection. register scans the
 * subscriber's class once, caching the result in methodCache, and adds one Subscription per
 * handler to a copy-on-write list; post queues the event on the calling thread's PostingState and,
 * unless that thread is already dispatching, drains the queue, matching every active subscription
 * whose parameter type accepts the event's class. Main-thread and async handlers are wrapped in
 * Delivery runnables that invoke the handler and then drain what it posted. unregister clears each
 * subscription's active flag, which dispatch and invoke both check.
 */
package com.ucweb.union.base.event;

import android.os.Handler;
import android.os.Looper;

import com.ucweb.union.base.debug.Assertions;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.thread.WorkerPool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers posted objects to registered subscribers. Handlers are found by name and take exactly
 * one parameter: onEvent runs on the posting thread, onEventMainThread on the main looper (at
 * once when posted there) and onEventAsync on the WorkerPool. A handler gets every event whose
 * class its parameter type accepts. Events posted while a handler runs on the same thread wait
 * until it returns.
 */
public final class EventBus {

    private static final String TAG = "EventBus";

    private static final int MODE_POSTING = 0;
    private static final int MODE_MAIN = 1;
    private static final int MODE_ASYNC = 2;

    /** Handler methods per subscriber class, its superclasses included. */
    private static final Map<Class<?>, List<Method>> methodCache =
            new ConcurrentHashMap<Class<?>, List<Method>>();

    /**
     * volatile so that the double-checked lock in getDefault publishes a fully built bus to
     * threads that skip the lock.
     */
    private static volatile EventBus defaultInstance;

    /**
     * Created lazily and only touched inside the synchronized getMainHandler.
     */
    private static Handler mainHandler;

    private final boolean logExceptions;
    private final boolean logMissingSubscribers;

    /** All live subscriptions in registration order; iterated without locking. */
    private final CopyOnWriteArrayList<Subscription> subscriptions =
            new CopyOnWriteArrayList<Subscription>();

    /** Guarded by itself. Keyed by identity, so equals overrides do not matter. */
    private final Map<Object, List<Subscription>> bySubscriber =
            new IdentityHashMap<Object, List<Subscription>>();

    /**
     * Each thread gets its own queue and dispatching flag, so posts from different threads never
     * share a queue.
     */
    private final ThreadLocal<PostingState> postingState = new ThreadLocal<PostingState>() {
        @Override
        protected PostingState initialValue() {
            return new PostingState();
        }
    };

    EventBus(final EventBusBuilder builder) {
        logExceptions = builder.logExceptions;
        logMissingSubscribers = builder.logMissingSubscribers;
    }

    public static EventBusBuilder builder() {
        return new EventBusBuilder();
    }

    /** The process-wide bus, created on first use with default options. */
    public static EventBus getDefault() {
        // The volatile field is read once into a local, so the common path after creation takes no
        // lock.
        EventBus bus = defaultInstance;
        if (bus == null) {
            synchronized (EventBus.class) {
                bus = defaultInstance;
                if (bus == null) {
                    defaultInstance = bus = new EventBus(new EventBusBuilder());
                }
            }
        }
        return bus;
    }

    /** A second register of the same object does nothing. */
    public void register(final Object subscriber) {
        if (subscriber == null) return;
        // Reflection runs before the lock is taken; the result is cached per class, so registering
        // another object of the same class costs one map lookup.
        final List<Method> methods = findMethods(subscriber.getClass());
        synchronized (bySubscriber) {
            // Checked under the lock, so two threads registering the same object cannot both add
            // its subscriptions.
            if (bySubscriber.containsKey(subscriber)) return;
            final List<Subscription> subs = new ArrayList<Subscription>(methods.size());
            for (final Method method : methods) {
                subs.add(new Subscription(subscriber, method));
            }
            bySubscriber.put(subscriber, subs);
            // Appended at the end of the flat list, so delivery order follows registration order
            // and, within one subscriber, the order findMethods returned.
            subscriptions.addAll(subs);
        }
    }

    /** Main-thread or async deliveries still pending for the subscriber are dropped. */
    public void unregister(final Object subscriber) {
        if (subscriber == null) return;
        synchronized (bySubscriber) {
            final List<Subscription> subs = bySubscriber.remove(subscriber);
            if (subs == null) return;
            for (final Subscription sub : subs) {
                // Cleared so that a dispatch already iterating an older snapshot of subscriptions,
                // or a Delivery waiting on the main looper or the pool, skips this subscriber.
                sub.active = false;
            }
            subscriptions.removeAll(subs);
        }
    }

    public boolean isRegistered(final Object subscriber) {
        synchronized (bySubscriber) {
            return bySubscriber.containsKey(subscriber);
        }
    }

    /** A null event is ignored. Handler exceptions are reported, never thrown from here. */
    public void post(final Object event) {
        if (event == null) return;
        final PostingState state = postingState.get();
        // The event always joins this thread's queue first; the dispatching flag decides whether
        // this call drains it or a call further up the stack will. E.g. a handler for A that posts
        // B: B is queued, the inner post returns at once, and B is dispatched after every handler
        // for A has run.
        state.queue.add(event);
        if (state.dispatching) return;
        state.dispatching = true;
        try {
            drain(state);
        } finally {
            // Reset in finally, so anything thrown out of drain cannot leave this thread queuing
            // events that are never dispatched.
            state.dispatching = false;
        }
    }

    private void drain(final PostingState state) {
        Object event;
        while ((event = state.queue.poll()) != null) {
            dispatch(event);
        }
    }

    private void dispatch(final Object event) {
        final Class<?> type = event.getClass();
        boolean found = false;
        for (final Subscription sub : subscriptions) {
            // isAssignableFrom makes matching polymorphic: a handler taking Object receives every
            // event, and one taking a superclass receives its subclasses.
            if (!sub.active || !sub.eventType.isAssignableFrom(type)) continue;
            found = true;
            switch (sub.mode) {
                case MODE_MAIN:
                    // On the main thread already, the handler runs inline, in order with the
                    // posting-thread handlers.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        invoke(sub, event);
                    } else {
                        // Off the main thread, the handler runs later on the main looper, and its
                        // Delivery then drains any events it posted there.
                        getMainHandler().post(new Delivery(sub, event));
                    }
                    break;
                case MODE_ASYNC:
                    // Each async delivery is a separate task, so two async events may run at the
                    // same time and in either order.
                    WorkerPool.getExecutor().execute(new Delivery(sub, event));
                    break;
                default:
                    invoke(sub, event);
                    break;
            }
        }
        // found counts subscriptions that matched, even if their handler is later skipped or
        // fails.
        if (!found && logMissingSubscribers) {
            Logger.log(TAG, "No subscribers registered for event %s", type.getName());
        }
    }

    private void invoke(final Subscription sub, final Object event) {
        // Checked again at call time because a Delivery can run after unregister.
        if (!sub.active) return;
        try {
            sub.method.invoke(sub.subscriber, event);
        } catch (final InvocationTargetException e) {
            // Reports the handler's own exception rather than the reflection wrapper; with
            // logExceptions off, handler failures are dropped without a trace.
            if (logExceptions) Assertions.reportError(e.getCause() != null ? e.getCause() : e);
        } catch (final Throwable e) {
            if (logExceptions) Assertions.reportError(e);
        }
    }

    /**
     * Synchronized on the class, so only one Handler is ever created across all buses.
     */
    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Walks the class and its superclasses; a method overridden in a subclass is taken once.
     * Platform classes are skipped.
     */
    private static List<Method> findMethods(final Class<?> subscriberClass) {
        List<Method> methods = methodCache.get(subscriberClass);
        // Two threads can miss the cache together and both scan; the later put wins, and both
        // lists hold the same methods.
        if (methods != null) return methods;

        methods = new ArrayList<Method>();
        final Set<String> seen = new HashSet<String>();
        for (Class<?> c = subscriberClass; c != null; c = c.getSuperclass()) {
            final String name = c.getName();
            // Scanning stops at the first platform superclass, so neither it nor anything above
            // it, Object included, is examined.
            if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")) {
                break;
            }
            for (final Method method : c.getDeclaredMethods()) {
                if (modeOf(method) < 0) continue;
                final int modifiers = method.getModifiers();
                // Static handlers are never taken, and skipping bridge and synthetic methods means
                // a generic override is taken once, through its declared method.
                if (Modifier.isStatic(modifiers) || method.isBridge() || method.isSynthetic()) continue;
                if (method.getParameterTypes().length != 1) continue;
                // The key is the name plus the parameter type, and subclasses are walked first, so
                // e.g. onEvent(String) overridden in a subclass is taken from the subclass only,
                // while the superclass's onEvent(Integer) is still added.
                if (!seen.add(method.getName() + '(' + method.getParameterTypes()[0].getName())) continue;
                try {
                    // Lets private and package-private handlers be invoked; a method whose access
                    // cannot be opened is left out instead of failing the register.
                    method.setAccessible(true);
                } catch (final RuntimeException e) {
                    continue;
                }
                methods.add(method);
            }
        }
        // Unmodifiable because one cached list is shared by every subscriber of that class, on
        // every bus.
        methods = Collections.unmodifiableList(methods);
        methodCache.put(subscriberClass, methods);
        return methods;
    }

    /** -1 for a method that is not a handler. */
    private static int modeOf(final Method method) {
        final String name = method.getName();
        if ("onEvent".equals(name)) return MODE_POSTING;
        if ("onEventMainThread".equals(name)) return MODE_MAIN;
        if ("onEventAsync".equals(name)) return MODE_ASYNC;
        return -1;
    }

    private static final class Subscription {
        final Object subscriber;
        final Method method;
        final Class<?> eventType;
        final int mode;
        /**
         * volatile because unregister sets it on one thread while dispatch and Delivery read it on
         * others.
         */
        volatile boolean active = true;

        Subscription(final Object subscriber, final Method method) {
            this.subscriber = subscriber;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
            this.mode = modeOf(method);
        }
    }

    /** Per-thread queue, so events posted from a handler wait until it returns. */
    private static final class PostingState {
        final ArrayDeque<Object> queue = new ArrayDeque<Object>();
        /**
         * True while a post or Delivery on this thread is draining the queue.
         */
        boolean dispatching;
    }

    /** Runs one handler off the posting thread, then drains what it posted on this thread. */
    private final class Delivery implements Runnable {
        private final Subscription sub;
        private final Object event;

        Delivery(final Subscription sub, final Object event) {
            this.sub = sub;
            this.event = event;
        }

        @Override
        public void run() {
            final PostingState state = postingState.get();
            // A Delivery run from inside a drain on the same thread invokes the handler directly
            // and leaves the queued events to the loop already running.
            if (state.dispatching) {
                invoke(sub, event);
                return;
            }
            state.dispatching = true;
            try {
                invoke(sub, event);
                // Events the handler posted were only queued, since dispatching was true; they are
                // drained here before the flag is reset.
                drain(state);
            } finally {
                state.dispatching = false;
            }
        }
    }
}
