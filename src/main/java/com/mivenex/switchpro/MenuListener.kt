/*
 * Callback contract for menu actions: connection, dismissal, feature taps and long press.
 */
package com.mivenex.switchpro

interface MenuListener {
    fun onReConnect()
    fun onDisConnect()
    fun dismiss()

    fun onDeviceTypeTap()
    fun onRepeating()
    fun onMacro()
    fun onAbout()
    fun diy()
    fun onLongPress()
}
