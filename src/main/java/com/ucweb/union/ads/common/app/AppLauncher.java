/*
 * Starts the SDK, asserting it isn't already ready, then registers NetModule ahead of the caller's
 * listeners. It resets Singletons, stores the application context and initializes UiScheduler
 * before calling onInit on each registered listener, so those listeners can use them. initialized
 * is set only after every onInit returns.
 */
package com.ucweb.union.ads.common.app;

import android.content.Context;

import com.ucweb.union.base.app.AppBootstrap;
import com.ucweb.union.base.app.LifecycleListener;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.component.UiScheduler;
import com.ucweb.union.base.debug.Assertions;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.net.app.NetModule;

public final class AppLauncher {

    public static AppBootstrap start(Context context, LifecycleListener... listeners) {
        AppBootstrap bootstrap = AppBootstrap.getInstance();
        Assertions.checkState(!bootstrap.isReady(), "Duplicate start!");

        bootstrap = bootstrap.register(new NetModule()).registerAll(listeners);

        Singletons.clear();
        ContextHolder.context = context.getApplicationContext();
        UiScheduler.init();

        for (LifecycleListener listener : bootstrap.listeners) {
            listener.onInit();
        }
        bootstrap.initialized = true;

        return bootstrap;
    }
}
