/*
 * Lazily builds an event bus with exception and missing-subscriber logging switched off. postEvent
 * drops events until getEventBus has created the bus, so a subclass must call getEventBus first.
 */
package com.ucweb.union.data;

import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.EventBusBuilder;

public abstract class EventSource {

	protected EventBus eventBus;

	public final EventBus getEventBus() {
		if (eventBus == null) {
			final EventBusBuilder builder = EventBus.builder();
			builder.logExceptions = false;
			builder.logMissingSubscribers = false;
			eventBus = builder.build();
		}
		return eventBus;
	}

	protected final void postEvent(final DataEvent event) {
		if (eventBus != null) {
			eventBus.post(event);
		}
	}
}
