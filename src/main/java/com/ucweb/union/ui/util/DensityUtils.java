/*
 * Converts dp to pixels using the density scale that ScreenMetrics reads once.
 */
package com.ucweb.union.ui.util;

import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.ui.model.ScreenMetrics;

/** 公开全局使用的屏幕像素比例缩放相关的工具。 */
public final class DensityUtils {

  /**
   * for {@link #dpToPx(float)}.
   */
  public static final float densityScale = Singletons.get(ScreenMetrics.class).density;

  /** dp转换为px。 */
  public static int dpToPx(final float num) {
    // Rounds to nearest, so 3 dp at 1.5 gives 5 px.
    return Math.round(num * densityScale);
  }
}
