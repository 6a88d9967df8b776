/*
 * Converts dp to pixels by screen density, adding 0.5 so truncation rounds.
 */
package com.miratec.soiree.util;

import android.content.Context;

public class DensityUtils {
  public static float dpToPx(Context ctx,float dp) {
    final float scale = ctx.getResources().getDisplayMetrics().density;
    return (dp * scale + 0.5f);
  }
}
