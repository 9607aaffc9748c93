/*
 * Describes one statistics upload channel. buildUrl makes a signed collection URL that carries the
 * shared client parameters, the app id, a per-install id and a millisecond timestamp. getStore
 * hands out the cache whose content is sent, and isSuccessful reads the server reply to decide
 * whether the upload counted. The per-install id is kept in AppPreferences, so later URLs from the
 * same install reuse it.
 */
package com.ucweb.union.ads.common.statistic.impl;

import com.ucweb.union.ads.common.StatParams;
import com.ucweb.union.ads.common.model.AppPreferences;
import com.ucweb.union.ads.common.statistic.model.StatisticCache;
import com.ucweb.union.ads.common.util.DeviceIdentity;
import com.ucweb.union.base.annotation.TypeMarker;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Hashes;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.Response;

import java.io.IOException;

@TypeMarker
public class AppLogStatistic implements StatisticSender {
    private final String appKey;
    private final String appId;
    private final StatisticCache store;

    public AppLogStatistic(String appKey, String appId, StatisticCache store) {
        this.appKey = appKey;
        this.appId = appId;
        this.store = store;
    }

    @Override
    public final String getAppKey() {
        return this.appKey;
    }

    @Override
    public final String buildUrl() {
        String params = StatParams.builder().setFramework().setPackageName().setVersionName().setVersionCode().setSubFrom(this.appKey).create().build();
        AppPreferences appPrefs = Singletons.get(AppPreferences.class);
        // The id is made only when the stored local_uid is blank, and is written back at once so
        // later calls read the same value.
        String uuid = appPrefs.getString("local_uid", "");
        if (Strings.isBlank(uuid)) {
            // Current millisecond time followed by the device id string, e.g. a clock of 5000 and
            // a device id of -42 give 5000-42.
            uuid = System.currentTimeMillis() + DeviceIdentity.getDeviceId();
            appPrefs.putString("local_uid", uuid);
        }
        // The timestamp is read once so the vno parameter and the checksum input agree. The
        // checksum is the last eight characters of the digest.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String digest = Hashes.hashOrTruncate(this.appId + uuid + timestamp + "<APP_CHECKSUM_SALT>");
        String checksum = digest.substring(digest.length() - 8, digest.length());
        return String.format("http://applog.example/collect?zip=gzip&%s&app=%s&uuid=%s&vno=%s&chk=%s", params, this.appId, uuid, timestamp, checksum);
    }

    @Override
    public final StatisticCache getStore() {
        return this.store;
    }

    @Override
    public final boolean isSuccessful(Response response) {
        // A body that fails to read is treated like a blank one, so the method returns false
        // rather than throwing. Only text that begins with retcode=0 counts as success.
        boolean success = false;
        String responseText = null;
        try {
            responseText = response.body.string();
        } catch (IOException e) {
        }
        if (!Strings.isBlank(responseText)) {
            if (responseText.startsWith("retcode=0")) {
                success = true;
            }
        }
        return success;
    }
}
