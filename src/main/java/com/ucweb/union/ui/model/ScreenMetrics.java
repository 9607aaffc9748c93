/*
 * Supplies display facts to views. Density, densityDpi and orientation are read once when the
 * object is built. Pixel size and diagonal inches are worked out only on the first getShortSide or
 * getLongSide call, then cached. The size comes from the current activity's display, with
 * DisplayMetrics as the fallback. The dpi used for inches is picked by comparing densityDpi, xdpi
 * and ydpi against standard density buckets.
 */
package com.ucweb.union.ui.model;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.util.VersionUtils;
import com.ucweb.union.data.EventSource;

/** 为各类视图提供分辨率信息。 */
public class ScreenMetrics extends EventSource {

  /** 屏幕设备的显示规格。 */
  private final DisplayMetrics displayMetrics = ContextHolder.context.getResources().getDisplayMetrics();

  /**
   * 根据密度等比缩放的系数。
   * <PRE>
   *   像素点(px) = 单位(dp) * 密度缩放(density)
   * </PRE>
   */
  public final float density;

  /** 屏幕设备显示规格的dpi。 */
  private final float densityDpi;

  /** 屏幕方向。 */
  public int orientation;

  private boolean pendingFlag = false;

  private int lastWidth = 0;

  private int lastHeight = 0;

  /**
   * 屏幕大小：
   * x-宽度，y-高度。
   */
  private Point screenSize;

  /** 屏幕的实际大小（英寸，对角线）。 */
  private double diagonalInches;

  /** 标准密度值(dpi)。 */
  private static final int[] densityBuckets = {120, 160, 240, 320, 480};

  /** 与各标准密度值相应的容差。 */
  private static final int[] densityTolerances = {10, 20, 40, 40, 60};

  /**
   * Reads the display fields once. orientation is public and mutable, so it holds the launch value
   * unless a caller updates it.
   */
  protected ScreenMetrics() {

    // 针对屏幕设备，获取指定显示尺寸的等比缩放系数
    this.density = displayMetrics.density;

    // 屏幕设备显示规格上的dpi
    this.densityDpi = this.displayMetrics.densityDpi;

    // 屏幕方向
    this.orientation = ContextHolder.context.getResources().getConfiguration().orientation;
  }

  /**
   * 返回屏幕短边的像素大小。
   */
  public final int getShortSide() {
    // computeDiagonal guarantees screenSize is set. For a 1080x1920 screen this returns 1080.
    computeDiagonal();
    return Math.min(screenSize.x, screenSize.y);
  }

  /**
   * 返回屏幕长边的像素大小。
   */
  public final int getLongSide() {
    // For the same 1080x1920 screen this returns 1920.
    computeDiagonal();
    return Math.max(screenSize.x, screenSize.y);
  }

  /**
   * 首次调用时计算屏幕像素大小及对角线尺寸（英寸）。
   */
  private void computeDiagonal() {
    // A non-null screenSize marks the work as done, so the size and diagonal are fixed after the
    // first call.
    if (screenSize != null) {
      return;
    }

    /*
     * 设备屏幕的像素大小（单位：px）。
     */
    screenSize = ScreenMetrics.getRealScreenSize();

    final DisplayMetrics metrics = ContextHolder.context.getResources().getDisplayMetrics();
    final float dpi = metrics.densityDpi;
    final float xdpi = metrics.xdpi;
    final float ydpi = metrics.ydpi;
    final boolean xDpiIsReasonable = ScreenMetrics.isStandardDensity(xdpi);
    final boolean yDpiIsReasonable = ScreenMetrics.isStandardDensity(ydpi);

    // 选出用于估算实际尺寸的dpi
    final float chosenDpi;
    // If densityDpi is near a bucket, xdpi or ydpi is chosen only when the two lie within 20 of
    // each other and the chosen one is off-bucket but within 120..480. If densityDpi is
    // off-bucket, an on-bucket xdpi or ydpi is preferred. Otherwise densityDpi is used.
    if (ScreenMetrics.isStandardDensity(dpi)) {
      // Only use the X or Y DPI if they are similar enough
      if (Math.abs(xdpi - ydpi) < 20) {
        if (!xDpiIsReasonable && !ScreenMetrics.isOutsideStandardRange(xdpi)) {
          chosenDpi = xdpi;

        } else if (!yDpiIsReasonable && !ScreenMetrics.isOutsideStandardRange(ydpi)) {
          chosenDpi = ydpi;

        } else {
          chosenDpi = dpi;
        }

      } else {
        chosenDpi = dpi;
      }
    } else if (xDpiIsReasonable) {
      chosenDpi = xdpi;

    } else if (yDpiIsReasonable) {
      chosenDpi = ydpi;

    } else {
      chosenDpi = dpi;
    }

    // Example: densityDpi 480 with xdpi = ydpi = 403.4 picks 403.4. Then 1080x1920 gives 2.68 by
    // 4.76 inches and a diagonal of about 5.46.
    final double xSize = screenSize.x / chosenDpi;
    final double ySize = screenSize.y / chosenDpi;
    diagonalInches = Math.sqrt(xSize * xSize + ySize * ySize);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private static Point getRealScreenSize() {
    final Point point;

    point = new Point();

    // Without an activity, only the DisplayMetrics fallback below is available.
    if (ContextHolder.activity != null) {
      final Display display = ContextHolder.activity.getWindowManager().getDefaultDisplay();

      // API 17 and above use getRealSize. API 13 to 16 reflect the getRawWidth and getRawHeight
      // methods. Any failure leaves the point at zero.
      if (VersionUtils.isSdkVersionAtLeast(Build.VERSION_CODES.HONEYCOMB_MR2)) {

        try {
          if (VersionUtils.isSdkVersionAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            display.getRealSize(point);

          } else {
            point.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            point.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
          }

        } catch (Exception e) {
          // Ignored, we'll fall back on the DisplayMetrics size below
        }
      }
    }

    // A zero or negative side from any path falls back to the resource DisplayMetrics pixel size.
    if (point.x <= 0 || point.y <= 0) {
      final DisplayMetrics metrics = ContextHolder.context.getResources().getDisplayMetrics();
      point.x = metrics.widthPixels;
      point.y = metrics.heightPixels;
    }

    return point;
  }

  /**
   * 是否接近某个标准密度。
   */
  private static boolean isStandardDensity(float dpi) {
    int i = 0;

    for (; i < densityBuckets.length; ++i) {
      // Tolerance is strict. For example, 140 is 20 from 160 and is not under 20, so it is not
      // standard.
      if (Math.abs(dpi - densityBuckets[i]) < densityTolerances[i]) {
        return true;
      }
    }

    return false;
  }

  /**
   * 是否是超出标准密度范围的密度。
   */
  private static boolean isOutsideStandardRange(float dpi) {
    // Values from 120 to 480 inclusive count as inside the range.
    return dpi < densityBuckets[0] || dpi > densityBuckets[densityBuckets.length - 1];
  }

}
