/*
 * Base for one statistics line. The constructor fills in the log type, a formatted creation time
 * and the SDK version fields, and subclasses add more through putField. toString flattens
 * everything into backtick-separated key=value text that ends with the device info. The date
 * format and the DeviceInfo are static: the first record creates them and all later records share
 * them.
 */
package com.ucweb.union.ads.common.statistic.impl;

import com.ucweb.union.base.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class StatRecord {
    private static SimpleDateFormat timeFormat;
    private static DeviceInfo deviceInfo;
    private final Map<String, String> fields;
    public boolean enabled;

    public StatRecord(String logType, String sdkVersion, String sdkCode) {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
        }
        // Insertion order is kept, so lt, tm, sdk_ve and sdk_vc come first. Putting an existing
        // key again replaces its value but keeps its original position.
        this.fields = new LinkedHashMap<>();
        this.fields.put("lt", logType);
        this.fields.put("tm", timeFormat.format(new Date()));
        this.fields.put("sdk_ve", sdkVersion);
        this.fields.put("sdk_vc", sdkCode);
    }

    public final void putField(String key, String value) {
        // A pair with a blank key or a blank value is dropped without any error.
        if (!Strings.isBlank(key) && !Strings.isBlank(value)) {
            this.fields.put(key, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = this.fields.entrySet().iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (first) {
                first = false;
            } else {
                builder.append('`');
            }
            builder.append(entry.getKey()).append('=');
            String value = entry.getValue();
            // A blank value still writes its key, which leaves key= with nothing after it.
            if (!Strings.isBlank(value)) {
                builder.append(value);
            }
        }
        builder.append('`').append(deviceInfo.toString());
        return builder.toString();
    }
}
