package com.ucweb.union.stub;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test hook of the Facebook and AdMob SDK stand-ins (stubs/sdk): a load for a placement or ad
 * unit id in {@link #failing} gets no fill.
 */
public final class SdkStubs {

    public static final Set<String> failing = ConcurrentHashMap.newKeySet();

    private SdkStubs() {
    }
}
