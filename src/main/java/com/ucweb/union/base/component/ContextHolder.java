/*
 * Static slots for the shared Context and Activity; getSystemService returns null for a null or
 * empty name without touching context.
 */
package com.ucweb.union.base.component;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

public final class ContextHolder {

  public static Context context;
  public static Activity activity;

  public static Object getSystemService(String name) {
    return !TextUtils.isEmpty(name) ? context.getSystemService(name) : null;
  }
}
