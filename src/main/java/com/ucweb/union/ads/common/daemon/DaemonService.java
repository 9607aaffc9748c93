/*
 * Android service that hosts DaemonJob instances and relays commands to them through start
 * intents. onCreate builds a fresh registry and loads the push daemon by reflection;
 * onStartCommand reads an integer command extra and either stops the service or forwards a command
 * and argument to the job named by class name. onDestroy drops the registry, so commands arriving
 * afterwards are ignored.
 */
package com.ucweb.union.ads.common.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ucweb.union.base.util.Reflection;

/**
 * The daemon service
 */
public class DaemonService extends Service {

    private DaemonRegistry registry;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process Daemon service command.
        if(registry != null && intent != null && intent.hasExtra("DAEMON_SERVICE_COMMAND")) {
            switch (intent.getIntExtra("DAEMON_SERVICE_COMMAND", -1)) {
                case 2000: { // Stop the service.
                    stopSelf();
                    break;
                }
                case 2001: { // Forward a command to a registered daemon.
                    String className = intent.getStringExtra("DAEMON_CLASS_NAME");
                    // Missing command or argument extras arrive as -1.
                    int command = intent.getIntExtra("DAEMON_DAEMON_COMMAND", -1);
                    int arg = intent.getIntExtra("DAEMON_DAEMON_COMMAND_ARG", -1);
                    intent.getBundleExtra("DAEMON_DAEMON_COMMAND_BUNDLE");
                    if(registry != null) {
                        if(registry.daemons.containsKey(className)) {
                            registry.daemons.get(className).onCommand(command, arg);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // START_STICKY lets the system restart the service after its process is killed; that
        // restart delivers a null intent, which the check at the top ignores.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.registry = new DaemonRegistry();
        String className = "com.ucweb.union.ads.push.PushDaemon";
        if(!registry.daemons.containsKey(className)) {
            Object daemon;
            // If the class can't be instantiated or isn't a DaemonJob, onCreate returns with an
            // empty registry, so forwarded commands find nothing.
            if((daemon = Reflection.newInstanceByName(className)) == null
                    || !(daemon instanceof DaemonJob)) {
                return;
            }
            registry.daemons.put(className, (DaemonJob)daemon);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.registry = null;
    }
}
