// Stand-in for the controller link (com.mumumusuc.droidpro.JoyconProxy): the Bluetooth HID device that
// reports to the console. No console or HID stack is here, so it keeps the controller state it would
// send and logs each report under the tag "JoyconProxy".
package com.mumumusuc.droidpro

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mumumusuc.droidpro.eventbus.JcButtonEvent
import com.mumumusuc.droidpro.eventbus.JcConnectEvent
import com.mumumusuc.droidpro.eventbus.JcConnectStatus
import com.mumumusuc.droidpro.eventbus.JcInputEvent
import com.mumumusuc.droidpro.eventbus.JcPlayerChangeEvent
import com.mumumusuc.droidpro.eventbus.JcStickEvent
import com.mumumusuc.joycon.Joycon
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class JoyconProxy private constructor() {
    @Volatile private var registered = false
    private var status = JcConnectStatus.DISCONNECTED
    private var paused = false
    private var deviceType = 3
    private var inputMode = 0
    private val buttons = sortedSetOf<Joycon.NsButton>()
    private var left = Pair(2048, 2048)
    private var right = Pair(2048, 2048)

    fun init() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun release() {
        disconnect()
        registered = false
    }

    /** Registers the HID application with the Bluetooth stack. */
    fun register() {
        registered = true
    }

    @SuppressLint("MissingPermission")
    fun checkPair(): Boolean = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.isNotEmpty() == true

    @Synchronized
    fun connect(): Boolean {
        if (!registered || !checkPair()) return false
        paused = false
        setStatus(JcConnectStatus.CONNECTING)
        setStatus(JcConnectStatus.CONNECTED)
        return true
    }

    @Synchronized
    fun disconnect() {
        if (status != JcConnectStatus.CONNECTED) return
        setStatus(JcConnectStatus.DISCONNECTING)
        setStatus(JcConnectStatus.DISCONNECTED)
        buttons.clear()
        inputMode = 0
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    /** Motion sensors are not reported by this stand-in. */
    fun registerSensor() {}

    fun setDeviceType(type: Int) {
        deviceType = type
    }

    /** Status changes reach the app on the main thread, after the call that caused them. */
    private fun setStatus(next: JcConnectStatus) {
        if (status == next) return
        status = next
        Handler(Looper.getMainLooper()).post { EventBus.getDefault().post(JcConnectEvent(next)) }
    }

    @Subscribe
    fun onButton(ev: JcButtonEvent) = report { if (ev.pressed) buttons.add(ev.button) else buttons.remove(ev.button) }

    @Subscribe
    fun onStick(ev: JcStickEvent) = report {
        ev.left?.let { left = it }
        ev.right?.let { right = it }
    }

    @Subscribe
    fun onInput(ev: JcInputEvent) {
        report { inputMode = ev.mode }
        // The console answers full-report mode by lighting player 1's light.
        if (ev.mode == 0x30 && status == JcConnectStatus.CONNECTED) EventBus.getDefault().post(JcPlayerChangeEvent(1))
    }

    @Synchronized
    private fun report(change: () -> Unit) {
        if (status != JcConnectStatus.CONNECTED || paused) return
        change()
        Log.i("JoyconProxy", "type=$deviceType mode=0x${inputMode.toString(16)} buttons=$buttons left=$left right=$right")
    }

    companion object {
        private val instance by lazy { JoyconProxy() }

        @JvmStatic
        fun getInstance(context: Context): JoyconProxy = instance
    }
}
