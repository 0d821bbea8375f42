// Stand-in for billing: no store is here, so the user is always unpaid.
package com.mivenex.switchpro.util

import android.content.Context

object Pay {
    fun init(context: Context) {
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isPlus", false).apply()
    }
}
