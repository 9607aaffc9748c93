/*
 * Keeps a cached connected flag and reports each connectivity check to one optional listener. Once
 * bind registers for connectivity broadcasts, every broadcast runs checkConnectionOnDemand, which
 * queries NetworkUtils, updates the flag read by hasConnection, then calls the matching listener
 * method.
 */
package com.ucweb.union.ads.mediation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ucweb.union.net.android.NetworkUtils;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = BroadcastReceiver.class.getSimpleName();
    /**
     * Stays false until the first check, so hasConnection reports no connection before any
     * broadcast arrives.
     */
    private boolean connected = false;
    private OnNetworkAvailableListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        checkConnectionOnDemand(context);
    }

    public void bind(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (!context.isRestricted()) {
            context.registerReceiver(this, filter);
        }
    }

    public void unbind(Context context) {
        // Uses the same restriction test as bind, so a context that skipped registration also
        // skips unregistering.
        if (!context.isRestricted()) {
            context.unregisterReceiver(this);
        }
    }

    public boolean hasConnection() {
        return this.connected;
    }

    public void setOnNetworkAvailableListener(OnNetworkAvailableListener listener) {
        this.listener = listener;
    }

    /** Updates the cached connection state and notifies the listener, if any. */
    public void checkConnectionOnDemand(Context context) {
        if (NetworkUtils.isConnected(context)) {
            this.connected = true;
            // The listener is called on every check, even when the state has not changed.
            if (this.listener != null) {
                this.listener.onNetworkAvailable();
            }
        } else {
            this.connected = false;
            if (this.listener != null) {
                this.listener.onNetworkUnavailable();
            }
        }
    }

    public interface OnNetworkAvailableListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

}
