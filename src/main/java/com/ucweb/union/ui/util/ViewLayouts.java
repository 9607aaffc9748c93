/*
 * Offers ready-made layout params constants and helpers that set frame params or margins on a
 * child view. Each constant is a single shared object, so views given the same constant share one
 * params instance. Changing fields on it affects all those views.
 */
package com.ucweb.union.ui.util;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** 此类定义常用的布局参数。 */
public final class ViewLayouts {

  /** WRAP_CONTENT, WRAP_CONTENT */
  public static final ViewGroup.LayoutParams wrapContentParams =
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

  /** MATCH_PARENT, MATCH_PARENT */
  public static final ViewGroup.LayoutParams matchParentParams =
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

  /** WRAP_CONTENT, WRAP_CONTENT, TOP | START */
  public static final FrameLayout.LayoutParams wrapContentTopStartParams =
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                  Gravity.TOP | Gravity.START);

  /** MATCH_PARENT, MATCH_PARENT, FILL */
  public static final FrameLayout.LayoutParams matchParentFillParams =
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                  Gravity.FILL);

  /**
   * Always installs a fresh FrameLayout.LayoutParams, so any margins set earlier are dropped.
   */
  public static void setFrameParams(final View child, final int width, final int height, final int gravity) {
    child.setLayoutParams(new FrameLayout.LayoutParams(width, height, gravity));
  }

  /**
   * Takes margins in left, top, right, bottom order and needs at least four values. The view's
   * current params must be MarginLayoutParams, or the cast throws. The fields are written in place
   * on the existing params object, with no setLayoutParams call afterwards.
   */
  public static void setMargins(final View child, final int... margins) {
    final ViewGroup.MarginLayoutParams layoutParams =
        (ViewGroup.MarginLayoutParams) child.getLayoutParams();
    layoutParams.bottomMargin = margins[3];
    layoutParams.rightMargin = margins[2];
    layoutParams.topMargin = margins[1];
    layoutParams.leftMargin = margins[0];
  }

}
