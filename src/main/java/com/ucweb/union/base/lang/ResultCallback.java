/*
 * Single-method, so a lambda can serve as the callback; T is the result type.
 */
package com.ucweb.union.base.lang;

/**
 * Receives the result of an asynchronous operation.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
