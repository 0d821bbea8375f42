/*
 * Converts dp to pixels by density: 50 dp at 2.75 → 138.
 */
package com.mivenex.switchpro.util

import android.content.Context

object DipPxUtils {
    fun dip2px(context: Context?, dpValue: Float): Int = (dpValue * context!!.resources.displayMetrics.density + 0.5f).toInt()
}
