/*
 * Singleton of app-wide mutable state shared across screens: recording and reconnect flags, the
 * current theme colour, controller settings and console items.
 */
package com.mivenex.switchpro.config

import com.mivenex.switchpro.R
import com.mumumusuc.droidpro.eventbus.ConsoleItem

object AppConstant {
    var isRecording: Boolean = false

    var currentThemeColor: Int = R.color.bg_green
    var currentThemeColorStr = ""

    var needReConnect = true

    const val PRESS = 0
    const val UP = 1
    const val MOVE = 2
    const val TIME = 3

    var controllerType = 3
    var consoleItems=ArrayList<ConsoleItem>()


    /**
     * Keys are lowercase colour names, and values are colour resource IDs, not colour values.
     */
    var themeColors = mapOf(
        "green" to R.color.bg_green,
        "red" to R.color.red,
        "blue" to R.color.blue,
        "yellow" to R.color.yellow,
        "purple" to R.color.puple,
        "grey" to R.color.grey,
        "brown" to R.color.brown,
        "black" to R.color.black
    )

}
