/*
 * Immutable event addressed to one receiver by reference, carrying two ints whose meaning is
 * agreed between sender and receiver.
 */
package com.ucweb.union.base.event.events;

/**
 * A step for one receiver: what is the step, arg its argument. Handlers on a shared bus ignore
 * events not meant for them with isFor.
 */
public final class TargetedEvent {

    private final Object target;
    public final int what;
    public final int arg;

    public TargetedEvent(final Object target, final int what, final int arg) {
        this.target = target;
        this.what = what;
        this.arg = arg;
    }

    /** True only for the very object the event was made for. */
    public boolean isFor(final Object receiver) {
        // Reference comparison, so an equal but distinct object is not the target, and a null
        // target matches only null.
        return target == receiver;
    }
}
