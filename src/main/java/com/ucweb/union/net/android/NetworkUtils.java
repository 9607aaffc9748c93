/*
 * Asks the Android ConnectivityManager for the active network and reduces it to a connected flag
 * or a type name. Both public methods share the private lookup, which yields null when the service
 * or an active network is absent.
 */
package com.ucweb.union.net.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * 获取已连接的网络信息
     *
     * @param context context
     * @return 当前已连接网络信息。null或者{@link NetworkInfo#isConnected()}来判断是否存在有效的网络连接
     */
    private static NetworkInfo getNetworkInfo(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    /**
     * 获取当前是否有可用的网络。
     *
     * @param context context
     * @return true：网络通畅，false：网络不可用
     */
    public static boolean isConnected(final Context context) {
        final NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // With no active network this gives "unavailable", otherwise the platform's type name such
        // as "WIFI".
        return info == null ? "unavailable" : info.getTypeName();
    }
}
