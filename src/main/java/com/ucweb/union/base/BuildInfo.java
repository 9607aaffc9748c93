/*
 * Holds the platform's API level as a constant that other code reads directly; the class has no
 * instances.
 */
package com.ucweb.union.base;

import android.os.Build;

public final class BuildInfo {

    /** The platform's API level. */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    private BuildInfo() {}
}
