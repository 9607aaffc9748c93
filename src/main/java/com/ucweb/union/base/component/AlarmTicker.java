/*
 * Schedules one-shot alarms through AlarmManager that broadcast after an interval on the
 * elapsed-realtime clock. A receiver catches the broadcast and unregisters itself before running
 * its alarm code.
 */
package com.ucweb.union.base.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

public final class AlarmTicker {

  public static void schedule(long interval, Intent i, AbstractAlarmReceiver r) {
    Context context = ContextHolder.context;
    // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces its
    // extras with those of i.
    PendingIntent op = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    context.registerReceiver(r, r.filter);
    schedule(interval, op);
  }

  public static void schedule(long interval, PendingIntent op) {
    Context context = ContextHolder.context;
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Cancelling first keeps at most one pending alarm per operation; for example, interval 5000
    // fires about five seconds later, counting sleep, without waking the device.
    mgr.cancel(op);
    mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, op);
  }

  public static abstract class AbstractAlarmReceiver extends BroadcastReceiver {

    final IntentFilter filter = new IntentFilter();

    public AbstractAlarmReceiver(String... action) {
      for (String s : action) {
        filter.addAction(s);
      }
    }

    // One-shot: unregisters itself on the first broadcast
    @Override
    public void onReceive(Context context, Intent intent) {
      context.unregisterReceiver(this);
      onAlarm();
    }

    protected abstract void onAlarm();
  }


}
