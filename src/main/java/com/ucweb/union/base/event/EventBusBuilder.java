/*
 * Mutable options object: set the public flags, then build; the bus copies them into final fields,
 * so later changes to the builder do not affect it.
 */
package com.ucweb.union.base.event;

/**
 * Options for a new EventBus; both are on by default.
 */
public final class EventBusBuilder {

    /** Report exceptions thrown by handlers through Assertions.reportError. */
    public boolean logExceptions = true;

    /** Log events that reach no handler. */
    public boolean logMissingSubscribers = true;

    EventBusBuilder() {}

    public EventBus build() {
        return new EventBus(this);
    }
}
