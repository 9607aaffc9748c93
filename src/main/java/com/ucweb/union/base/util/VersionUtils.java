package com.ucweb.union.base.util;

import com.ucweb.union.base.BuildInfo;

/**
 * A utility class for encapsulated version and compatibilities.
 */
public final class VersionUtils {

    /**
     * Inclusive: sdkVersion 21 with api 21 returns true.
     */
    public static boolean isSdkVersionAtLeast(final int api) {
        return BuildInfo.SDK_VERSION >= api;
    }

}
