/*
 * Captures the device model, the OS release and the SDK version at construction, and renders them
 * as key=value pairs joined by backticks; StatRecord appends this text to every record.
 */
package com.ucweb.union.ads.common.statistic.impl;

import android.os.Build;

import com.ucweb.union.base.BuildInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DeviceInfo {
    /**
     * Because this is a HashMap, the three pairs come out in no guaranteed order, e.g.
     * model=X`sys_ve=Y`sys_sdk=Z or any other ordering.
     */
    private final Map<String, String> info = new HashMap<>();

    public DeviceInfo() {
        this.info.put("model", Build.MODEL);
        this.info.put("sys_ve", Build.VERSION.RELEASE);
        this.info.put("sys_sdk", String.valueOf(BuildInfo.SDK_VERSION));
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = this.info.entrySet().iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (first) {
                first = false;
            } else {
                builder.append('`');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }
}
