/*
 * Turns user input and saved macros into controller events for a connected controller. Button
 * presses and releases from the view are posted as JcButtonEvent on the default EventBus.
 * startMacro replays a JSON list of timed button and stick items through the CountDownTimer held
 * in timer, which stopMacro cancels. Connection status events drive the reconnect path: a
 * disconnect sets AppConstant.needReConnect, and the next A press or a later CONNECTED status
 * sends a delayed input event and an A release. Changing the controller type restarts the proxy
 * through reConnect.
 */
package com.mivenex.switchpro.ui.main

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Vibrator
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivenex.switchpro.config.AppConstant
import com.mumumusuc.droidpro.JoyconProxy
import com.mumumusuc.droidpro.eventbus.ConsoleItem
import com.mumumusuc.droidpro.eventbus.JcButtonEvent
import com.mumumusuc.droidpro.eventbus.JcConnectEvent
import com.mumumusuc.droidpro.eventbus.JcConnectStatus
import com.mumumusuc.droidpro.eventbus.JcInputEvent
import com.mumumusuc.droidpro.eventbus.JcPlayerChangeEvent
import com.mumumusuc.droidpro.eventbus.JcStickEvent
import com.mumumusuc.joycon.Joycon

import org.greenrobot.eventbus.EventBus

class MainPresenter(private val view: MainView) {
    /**
     * Resolved on first use, so the view must already return a usable Activity by then.
     */
    private val jcProxy by lazy { JoyconProxy.getInstance(view.getContext()) }
    private val vibrator by lazy { view.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    /**
     * Only one macro runs at a time: startMacro cancels and replaces this timer, and stopMacro
     * cancels it.
     */
    var timer: CountDownTimer? = null
    /**
     * Cleared on DISCONNECTED and set again on CONNECTED in onConnectStatus.
     */
    var connected = true

    var gson = Gson()
    /**
     * Holds the last parsed macro in full; startMacro consumes a copy, so this list keeps every
     * item.
     */
    var consoleItems: ArrayList<ConsoleItem> = ArrayList()


    /**
     * Waits 2000 ms using a Handler made on the UI thread, then posts a JcInputEvent with 0x30
     * followed by an A release.
     */
    fun connect() {
        view.getContext().runOnUiThread {
            Handler().postDelayed({
                EventBus.getDefault().post(JcInputEvent(0x30))
                EventBus.getDefault().post(
                    JcButtonEvent(Joycon.NsButton.A, false)
                )
            }, 2000)
        }
    }

    /**
     * Releases and re-initialises the proxy, then connects 1000 ms later; Handler() binds to the
     * calling thread's Looper, so the caller needs one.
     */
    fun reConnect() {
        JoyconProxy.getInstance(view.getContext()).release()
        JoyconProxy.getInstance(view.getContext()).init()
        Handler().postDelayed({ JoyconProxy.getInstance(view.getContext()).connect() }, 1000)

    }

    fun onPause() = jcProxy.pause()

    fun onResume() = jcProxy.resume()

    fun onDestroy() = jcProxy.release()


    /**
     * Posts the same two events as connect, but at once and from the calling thread.
     */
    fun lr() {
        EventBus.getDefault().post(JcInputEvent(0x30))
        EventBus.getDefault().post(
            JcButtonEvent(Joycon.NsButton.A, false)
        )
    }

    fun onButtonClickDown(button: Joycon.NsButton, needVibrator: Boolean) {
        if (needVibrator) vibrator.vibrate(10)
        // After a disconnect, the first A press also runs connect and clears the flag, so later
        // presses skip it.
        if (button == Joycon.NsButton.A && AppConstant.needReConnect) {
            connect()
            AppConstant.needReConnect = false
        }
        Log.e("sss", button.name)

        EventBus.getDefault().post(
            JcButtonEvent(
                button, true
            )
        )
    }

    fun onButtonClickUp(button: Joycon.NsButton) {

        EventBus.getDefault().post(
            JcButtonEvent(
                button, false
            )
        )
    }


    /**
     * Type 0 is stored as 3; any other value is stored as given, then passed to the proxy before
     * it restarts.
     */
    fun changeControllerType(type: Int) {
        AppConstant.controllerType = type
        if (type == 0) AppConstant.controllerType = 3
        jcProxy.setDeviceType(AppConstant.controllerType)
        reConnect()

    }

    fun stopMacro() {
        timer?.cancel()
    }

    /**
     * content must hold at least one item, since last() throws on an empty list. The duration is
     * the last item's time plus 50 ms: a last time of 1000 gives 1050, and at millisUntilFinished
     * 550 the elapsed time is 500, so every remaining item up to 500 fires.
     */
    fun startMacro(content: String, repeat: Boolean) {
        Log.e("startMacrooo", content)

        vibrator.vibrate(10)
        consoleItems = gson.fromJson(
            content,
            object : TypeToken<ArrayList<ConsoleItem?>?>() {

            }.type

        )
        val list = consoleItems.clone() as ArrayList<ConsoleItem>
        val duration = consoleItems.last().time + 50
        // Cancels any running macro before its replacement starts.
        timer?.cancel()
        timer = object : CountDownTimer(duration, 1) {
            override fun onTick(millisUntilFinished: Long) {
                // Every item whose time has elapsed fires on this tick. Items must be in time
                // order, or later ones are held back.
                while (list.isNotEmpty() && list.first().time <= duration - millisUntilFinished) {
                    //触发
                    Log.e(
                        "startMacro", gson.toJson(list.first()) + list.size + "   " + (
                                duration - millisUntilFinished
                                )
                    )
                    val item = list.first()
                    // mask must name an NsButton constant, and value gives pressed or released.
                    if (item.isButtonTap) {
                        EventBus.getDefault().post(
                            JcButtonEvent(
                                button = Joycon.NsButton.valueOf(item.mask!!),
                                pressed = item.value!!
                            )
                        )
                    } else {
                        // A non-null lsx selects the left stick; otherwise the right stick pair is
                        // sent.
                        EventBus.getDefault().post(
                            if (item.lsx != null) JcStickEvent(
                                Pair(
                                    item.lsx!!, item.lsy!!
                                ), null
                            ) else JcStickEvent(
                                null, Pair(
                                    item.rsx!!, item.rsy!!
                                )
                            )
                        )
                    }
                    // Removing the fired item lets the loop reach the next one and keeps any item
                    // from firing twice.
                    list.removeAt(0)
                }
            }

            override fun onFinish() {
                // With repeat, content is parsed again and the macro starts over, replacing timer,
                // until stopMacro cancels it.
                if (repeat)
                    startMacro(content, true)
            }
        }
        timer?.start()

    }

    fun onConnectStatus(ev: JcConnectEvent) {
        when (ev.status) {
            JcConnectStatus.CONNECTING -> {
                Log.e("connectStae", "CONNECTING")
                view.showToast("CONNECTING")

            }
            JcConnectStatus.CONNECTED -> {
                Log.e("connectStae", "CONNECTED")

                connected = true
                connect()
                view.showToast("CONNECTED")
            }
            JcConnectStatus.DISCONNECTING -> {
                view.showToast("DISCONNECTING")

            }
            JcConnectStatus.DISCONNECTED -> {
                // Arms the A-press reconnect in onButtonClickDown.
                AppConstant.needReConnect = true
                EventBus.getDefault().post(
                    JcPlayerChangeEvent(
                        status = 0
                    )
                )
                connected = false
                jcProxy.disconnect()
            }
            JcConnectStatus.REQUEST -> jcProxy.connect()
        }
    }


}
