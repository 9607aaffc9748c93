/*
 * Starts the push daemon by sending DaemonService an intent that names the daemon class and
 * carries the command codes. The one-argument start passes -1 as the default show time.
 */
package com.ucweb.union.ads;

import android.content.Context;
import android.content.Intent;

import com.ucweb.union.ads.common.daemon.DaemonService;

public class Push {

    /**
     * Starts the push daemon service.
     */
    public static void start(Context context) {
        start(context, -1);
    }

    public static void start(Context context, int defaultShowTime) {
        Intent daemon = new Intent(context, DaemonService.class);
        daemon.putExtra("DAEMON_CLASS_NAME", "com.ucweb.union.ads.push.PushDaemon");
        daemon.putExtra("DAEMON_SERVICE_COMMAND", 2001);
        daemon.putExtra("DAEMON_DAEMON_COMMAND", 100);
        daemon.putExtra("DAEMON_DAEMON_COMMAND_ARG", defaultShowTime);
        context.startService(daemon);
    }
}
