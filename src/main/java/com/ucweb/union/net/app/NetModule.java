/*
 * Registers with the default EventBus during init, then posts an InitEvent aimed at itself.
 * Registering first means the module is subscribed when the event is dispatched. The handler
 * refreshes the web user agent once and unregisters, so later InitEvents are not received.
 */
package com.ucweb.union.net.app;

import com.ucweb.union.base.app.LifecycleListener;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.events.InitEvent;
import com.ucweb.union.net.util.WebUserAgent;

/**
 * Initialisation of net module
 *
 */
public final class NetModule implements LifecycleListener {
    @Override
    public final void onInit() {
        EventBus.getDefault().register(this);
        final InitEvent event = new InitEvent(this);
        EventBus.getDefault().post(event);
    }

    @Override
    public final void onStart() {

    }

    // 只需要接收第一次事件，之后并不会产生任何新的事件
    public final void onEventMainThread(final InitEvent event) {
        if (event != null && event.isTarget(this)) {
            WebUserAgent.refreshUserAgent();
            EventBus.getDefault().unregister(this);
        }
    }
}
