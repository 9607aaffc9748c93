/*
 * Collects app-identity key/value pairs through a fluent Builder and serializes them into a query
 * string. Builder setters fill a map that create() hands to StatParams, and build() joins the
 * pairs as key=value separated by '&'. Setters reading AppInfo replace blank values with
 * "unknown", setSubFrom skips blank input, and calling a setter again overwrites its earlier
 * value.
 */
package com.ucweb.union.ads.common;

import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.util.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class StatParams {

    private final Map<String, String> params;

    public static Builder builder() {
        return new Builder();
    }

    private StatParams(Builder builder) {
        // The builder's map is shared, not copied, so setters called on the same builder after
        // create() still change what build() returns.
        this.params = builder.params;
    }

    public final String build() {
        // With no setter called there is nothing to join, and the caller gets null rather than an
        // empty string.
        if (params.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // Pair order follows HashMap iteration, not the order in which setters were called.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey()).append('=');
            switch (entry.getKey()) {
                case "ve":
                case "pn": {
                    try {
                        // Only the package and version name are URL-encoded as UTF-8, so a version
                        // name "1.0 beta" becomes "1.0+beta"; other values go in raw.
                        builder.append(URLEncoder.encode(entry.getValue(), Strings.UTF8.name()));
                    } catch (UnsupportedEncodingException ignored) {}
                    break;
                }
                default: {
                    builder.append(entry.getValue());
                    break;
                }
            }
            builder.append('&');
        }
        // Drops the '&' left after the final pair; the map is non-empty here, so one exists.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    // ---- Builder ----

    public static final class Builder {

        final Map<String, String> params = new HashMap<>();

        private Builder() {}

        public final Builder setFramework() {
            this.params.put("pf", "android");
            return this;
        }

        public final Builder setPackageName() {
            this.params.put("pn", Strings.defaultIfBlank(AppInfo.getPackageName(), "unknown"));
            return this;
        }

        public final Builder setVersionName() {
            this.params.put("ve", Strings.defaultIfBlank(AppInfo.getVersionName(), "unknown"));
            return this;
        }

        public final Builder setVersionCode() {
            this.params.put("vc", String.valueOf(AppInfo.getVersionCode()));
            return this;
        }

        public final Builder setSubFrom(String subFrom) {
            if (!Strings.isBlank(subFrom)) {
                this.params.put("sf", subFrom);
            }
            return this;
        }

        public final StatParams create() {
            return new StatParams(this);
        }
    }
}
