/*
 * Holds hosted jobs keyed by fully qualified class name; DaemonService fills and reads it.
 */
package com.ucweb.union.ads.common.daemon;

import java.util.HashMap;
import java.util.Map;

/**
 * The job registry.
 */
public final class DaemonRegistry {

    final Map<String, DaemonJob> daemons = new HashMap<>();
}
