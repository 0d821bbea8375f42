// Stand-in for the controller link's EventBus events (com.mumumusuc.droidpro.eventbus), which no registry serves.
package com.mumumusuc.droidpro.eventbus

import com.mumumusuc.joycon.Joycon

enum class JcConnectStatus { CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, REQUEST }

class JcConnectEvent(val status: JcConnectStatus)

class JcButtonEvent(val button: Joycon.NsButton, val pressed: Boolean)

/** Stick positions on the 0..4095 axes, 2048 at rest; null leaves that stick as it is. */
class JcStickEvent(val left: Pair<Int, Int>?, val right: Pair<Int, Int>?)

/** The console's input report mode, e.g. 0x30 for full reports. */
class JcInputEvent(val mode: Int)

/** status holds the console's player lights, one bit a light; player is how many are lit. */
class JcPlayerChangeEvent(val status: Int) {
    val player: Int get() = Integer.bitCount(status and 0x0F)
}

/** One recorded step of a macro, stored as JSON. */
class ConsoleItem(
    var time: Long = 0,
    var isButtonTap: Boolean = false,
    var mask: String? = null,
    var value: Boolean? = null,
    var lsx: Int? = null,
    var lsy: Int? = null,
    var rsx: Int? = null,
    var rsy: Int? = null
)
