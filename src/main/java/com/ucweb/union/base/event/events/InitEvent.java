/*
 * Event carrying the object that finished initialising; receivers on a shared bus compare by
 * identity through isTarget to ignore announcements for other objects.
 */
package com.ucweb.union.base.event.events;

/**
 * Announces that target has initialised.
 */
public final class InitEvent {

    private final Object target;

    public InitEvent(final Object target) {
        this.target = target;
    }

    /** True only for the very object the event was made for. */
    public boolean isTarget(final Object receiver) {
        return target == receiver;
    }
}
