/*
 * Reads device identifiers from Android system services obtained through ContextHolder. It returns
 * an empty string instead of null when the service is missing, the value is null or the call
 * throws.
 */
package com.ucweb.union.base.util;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.ucweb.union.base.component.ContextHolder;

public final class DeviceInfo {

    public static String getDeviceId() {
        String deviceId = null;
        try {
            final TelephonyManager tm = (TelephonyManager) ContextHolder
                .getSystemService("phone");
            if (tm != null) { deviceId = tm.getDeviceId(); }
        } catch (final Exception e) {
            // Ignored.
        }
        // Any exception leaves deviceId null, so callers get an empty string rather than null.
        return Strings.nullToEmpty(deviceId);
    }

    public static String getMacAddress() {
        String macAddress = null;
        try {
            final WifiManager wifiManager = (WifiManager) ContextHolder
                .getSystemService("wifi");
            if (wifiManager != null) {
                final WifiInfo info = wifiManager.getConnectionInfo();
                macAddress = info.getMacAddress();
            }
        } catch (final Exception e) {
            // Ignored.
        }
        return Strings.nullToEmpty(macAddress);
    }

}
