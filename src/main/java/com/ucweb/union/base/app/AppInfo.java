/*
 * Looks up app facts through the shared ContextHolder context and caches them: package name,
 * version name and code, and current process name, plus main-process and main-thread checks. Each
 * getter computes its value on the first call and keeps it in a static field. A failed lookup is
 * either cached as a default or retried on the next call.
 */
package com.ucweb.union.base.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.debug.Assertions;
import com.ucweb.union.base.util.Strings;

public final class AppInfo {

  private static String packageName;
  private static String versionName;
  private static String processName;
  /**
   * MIN_VALUE means not loaded yet; it stays when the package lookup fails, so that lookup is
   * retried on every call.
   */
  private static int versionCode = Integer.MIN_VALUE;

  public static String getPackageName() {
    if (packageName == null) {
      packageName = ContextHolder.context.getPackageName();
    }
    return packageName;
  }

  public static String getVersionName() {
    if (versionName == null) {
      String result = null;
      try {
        result = ContextHolder.context.getPackageManager()
            .getPackageInfo(getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
      }
      // A failed lookup caches the empty string, so later calls do not retry.
      versionName = Strings.nullToEmpty(result);
    }
    return versionName;
  }

  public static int getVersionCode() {
    if (versionCode == Integer.MIN_VALUE) {
      try {
        versionCode = ContextHolder.context.getPackageManager()
            .getPackageInfo(getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    return versionCode;
  }

  public static String getProcessName() {
    if (processName == null) {
      int myPid = Process.myPid();
      ActivityManager manager = (ActivityManager) ContextHolder.getSystemService(Context.ACTIVITY_SERVICE);
      // Scans running processes for our pid; if none matches, processName stays null and the scan
      // repeats on the next call.
      for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
        if (processInfo.pid == myPid) {
          processName = processInfo.processName;
          break;
        }
      }
    }
    return processName;
  }

  public static int getPid() {
    return Process.myPid();
  }

  public static boolean isMainProcess() {
    Context context = ContextHolder.context;
    ApplicationInfo appInfo = context.getApplicationInfo();
    String mainProcessName = appInfo == null ? "" : appInfo.processName;
    String processName = getProcessName();
    // A null or blank current process name gives false; otherwise the name must equal the
    // manifest's main process name.
    return !Strings.isBlank(processName) && processName.equals(mainProcessName);
  }

  public static boolean isMainThread() {
    // A thread without a looper gets null from myLooper and so returns false.
    return Looper.getMainLooper() == Looper.myLooper();
  }

  public static Context getContext() {
    return ContextHolder.context;
  }

  /**
   * File work belongs on a background thread: reports, and goes on, when called on the main one.
   */
  public static void checkThread() {
    Assertions.check(!isMainThread(), "Blocking work on the main thread");
  }


}
