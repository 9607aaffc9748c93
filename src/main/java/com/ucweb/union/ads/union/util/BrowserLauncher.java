package com.ucweb.union.ads.union.util;

import android.content.Intent;
import android.net.Uri;

import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.util.PackageUtils;

/**
 * Helper class to launch browser based on Intent. The first installed browser
 * from the priority list is used.
 */
public class BrowserLauncher {
  /**
   * The first installed package in BROWSER_PACKAGES wins; if none is installed, the intent has no
   * package and the system picks a handler.
   */
  private static final String TAG = BrowserLauncher.class.getSimpleName();

  // Global browser packages in priority.
  private static final String[] BROWSER_PACKAGES = new String[]{
      "com.UCMobile.intl",
      "com.android.chrome", // Google Chrome
      "com.android.browser" // Android default browser
  };

  // Launch url in specified in destination package. Always create new task.
  public static void openInBrowser(String url) {
    // Every Throwable is swallowed, so callers never see a failure.
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      for (String packageName : BROWSER_PACKAGES) {
        if (PackageUtils.isPackageInstalled(packageName)) {
          intent.setPackage(packageName);
          break;
        }
      }
      ContextHolder.context.startActivity(intent);
    } catch (Throwable it) {
      // Ignore
    }
  }
}
