/*
 * Keeps two User-Agent strings as shared static state. The first is a fixed default that
 * refreshUserAgent replaces with the system WebView's own UA. The second is built once, on the
 * first getDeviceUserAgent call, from build, app, locale and screen data. refreshUserAgent needs
 * ContextHolder.context to be set and works through up to three lookups in order. If every lookup
 * fails, the earlier value stays in place.
 */
package com.ucweb.union.net.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ucweb.union.base.BuildInfo;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.base.util.VersionUtils;

import java.lang.reflect.Constructor;
import java.util.Locale;

public final class WebUserAgent {

  /** 标准的webview的ua。 */
  private static String userAgent =
      "Mozilla/5.0 (Linux; U; Android 4.4.2; de-de; Nexus 5 Build/KOT49H) AppleWebKit/537.16 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.16";

  /** 根据设备信息拼成的ua。 */
  private static String deviceUserAgent = null;

  /**
   * 刷新系统WebView的ua。
   */
  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  public static void refreshUserAgent() {
    AppInfo.isMainThread();
    final Context context = ContextHolder.context;

    // On API 17 and above, the static default-UA call needs no WebView instance.
    if (VersionUtils.isSdkVersionAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
      userAgent = WebSettings.getDefaultUserAgent(context);
      return;
    }

    // 低版本系统通过反射构造WebSettings获取ua
    try {
      // Below API 17, this reflects on WebSettings' hidden (Context, WebView) constructor to read
      // the UA without building a view.
      Constructor<WebSettings> constructor =
          WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);

      constructor.setAccessible(true);

      try {
        // A null WebView is passed; only the settings object's UA string is read from it.
        WebSettings settings = constructor.newInstance(context, null);
        userAgent = settings.getUserAgentString();

      } finally {
        // Accessibility is reset even when newInstance throws.
        constructor.setAccessible(false);
      }

    } catch (Throwable e) {

      // Any reflection failure falls back to creating a real WebView. If that throws too,
      // userAgent keeps its previous value.
      try {
        // 反射失败时，通过WebView获取ua
        userAgent = new WebView(context).getSettings().getUserAgentString();
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * 获取通用的UserAgent(与手机系统规格相关，标准的ua)。
   */
  public static String getUserAgent() {
    // Returns the built-in default until a refreshUserAgent call succeeds.
    return userAgent;
  }

  /**
   * 获取根据设备信息拼成的UserAgent(自拟ua)。
   */
  public static String getDeviceUserAgent() {

    // Built on the first call and then returned as is, so later locale or screen changes are not
    // reflected.
    if (deviceUserAgent == null) {
      final Resources resources = ContextHolder.context.getResources();

      final DisplayMetrics displayMetrics = resources.getDisplayMetrics();

      final Configuration configuration = resources.getConfiguration();
      final Locale locale = configuration.locale;
      // The layout bits are read twice, through SIZE_MASK for size class and through LONG_MASK for
      // aspect.
      final int screenConfig = configuration.screenLayout;

      // Tokens are joined with single spaces. SMALL or NORMAL size maps to "phone", LARGE or
      // XLARGE to "tablet", and any other size class to "unknown". Density under 140 dpi is "low",
      // over 200 is "high", and 0 is "unknown". For example, 160 gives "medium" and 240 gives
      // "high". A blank language or country becomes "zz".
      deviceUserAgent =
          TextUtils.join(
              " ",
              new String[] {
                  "Mozilla/5.0 (Linux; U; Android ",
                  Strings.defaultIfBlank(String.valueOf(BuildInfo.SDK_VERSION), "unknown"), // sdk version, unknown
                  Strings.defaultIfBlank(AppInfo.getPackageName(), "unknown"), // android package name, unknown
                  Strings.defaultIfBlank(AppInfo.getVersionName(), "unknown"), // app's version name, unknown

                  // choose value between "phone", "tablet" and "unknown".
                  (screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                      Configuration.SCREENLAYOUT_SIZE_SMALL ||
                      (screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                          Configuration.SCREENLAYOUT_SIZE_NORMAL ? "phone" :
                      (screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                          Configuration.SCREENLAYOUT_SIZE_LARGE ||
                          (screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                              Configuration.SCREENLAYOUT_SIZE_XLARGE ? "tablet" : "unknown",

                  Strings.defaultIfBlank(Build.MODEL, "unknown"), // device model name, unknown
                  Strings.defaultIfBlank(locale.getLanguage(), "zz"), // device language code, zz
                  Strings.defaultIfBlank(locale.getCountry(), "zz"), // device country or region code, zz

                  // choose value between "small", "normal", "large", "xlarge" and "unknown".
                  (screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                      Configuration.SCREENLAYOUT_SIZE_SMALL ? "small" :
                      (screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                          Configuration.SCREENLAYOUT_SIZE_NORMAL ? "normal" :
                          (screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                              Configuration.SCREENLAYOUT_SIZE_LARGE ? "large" :
                              (screenConfig & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                                  Configuration.SCREENLAYOUT_SIZE_XLARGE ? "xlarge" : "unknown",

                  // choose value between "normal", "long" and "unknown".
                  (screenConfig & Configuration.SCREENLAYOUT_LONG_MASK) ==
                      Configuration.SCREENLAYOUT_LONG_NO ? "normal" :
                      (screenConfig & Configuration.SCREENLAYOUT_LONG_MASK) ==
                          Configuration.SCREENLAYOUT_LONG_YES ? "long" : "unknown",

                  // choose value between "low", "medium", "high" and "unknown".
                  (displayMetrics.densityDpi == 0 ? "unknown" :
                      displayMetrics.densityDpi < 140 ? "low" :
                          displayMetrics.densityDpi > 200 ? "high" : "medium"),

                  Strings.defaultIfBlank(String.valueOf(displayMetrics.widthPixels), "unknown"), // resolution width, unknown
                  Strings.defaultIfBlank(String.valueOf(displayMetrics.heightPixels), "unknown"), // resolution height, unknown

                  ") AppleWebKit (KHTML, like Gecko) Version/4.0 Mobile Safari; "
              });
    }

    return deviceUserAgent;
  }
}
