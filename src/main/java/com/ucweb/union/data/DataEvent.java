/*
 * Value handed from a poster to whoever handles it; all fields are final and set once, and data is
 * stored as the reference given.
 */
package com.ucweb.union.data;

import com.ucweb.union.base.collection.ObjectSparseArray;

/**
 * Posted by an EventSource about its data; code says what happened, data may be null.
 */
public final class DataEvent {

    public final Object source;
    public final int code;
    public final ObjectSparseArray data;

    public DataEvent(final Object source, final int code, final ObjectSparseArray data) {
        this.source = source;
        this.code = code;
        this.data = data;
    }
}
