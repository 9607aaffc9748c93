/*
 * Builds a device id by joining the Android id, the platform device id and the MAC address with
 * its colons removed, using hyphens between them. It returns the decimal string of their hash.
 */
package com.ucweb.union.ads.common.util;

import android.provider.Settings;

import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.util.DeviceInfo;
import com.ucweb.union.base.util.Strings;

public final class DeviceIdentity {
    public static String getDeviceId() {
        // getMacAddress must return a non-null value, because replace runs on it before any blank
        // check.
        String[] parts = new String[]{Settings.Secure.getString(ContextHolder.context.getContentResolver(), "android_id"), DeviceInfo.getDeviceId(), DeviceInfo.getMacAddress().replace(":", "")};
        StringBuilder builder = new StringBuilder();
        int index = 0;
        while (index < parts.length) {
            String component = parts[index];
            if (builder.length() != 0) {
                builder.append("-");
            }
            // A blank part becomes N/A, so every part keeps its slot, e.g. ab, blank and 0011 join
            // to ab-N/A-0011.
            if (Strings.isBlank(component)) {
                component = "N/A";
            }
            builder.append(component);
            index++;
        }
        return String.valueOf(Strings.javaHashCode(builder.toString()));
    }
}
