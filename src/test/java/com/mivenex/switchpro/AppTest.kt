/*
 * Base for the app's Robolectric tests. Its helpers start activities, send touches, run the main
 * looper, and reach dialogs, popups and the Bluetooth shadow. The @Subscribe methods turn each
 * posted controller event into a short string in events. Nothing is collected until a test calls
 * record(), so events fired during setup stay out of the list. resetProcess then clears the
 * process-wide state after every test.
 */
package com.mivenex.switchpro

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.mivenex.switchpro.config.AppConstant
import com.mumumusuc.droidpro.JoyconProxy
import com.mumumusuc.droidpro.eventbus.JcButtonEvent
import com.mumumusuc.droidpro.eventbus.JcInputEvent
import com.mumumusuc.droidpro.eventbus.JcStickEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the app under Robolectric and records what reaches EventBus, as the console link would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * This is the same "data" file that the app code reads and writes, for example in
     * CustomizeLayoutActivity.save.
     */
    val prefs get() = app.getSharedPreferences("data", Context.MODE_PRIVATE)
    /**
     * Copy-on-write, because events can be added from whichever thread posts them while the test
     * reads the list.
     */
    val events = CopyOnWriteArrayList<String>()

    /**
     * Button events read "<button> <pressed>", stick events read "stick <left> <right>", and mode
     * events read "input <mode>".
     */
    @Subscribe fun on(ev: JcButtonEvent) { events.add("${ev.button} ${ev.pressed}") }
    @Subscribe fun on(ev: JcStickEvent) { events.add("stick ${ev.left} ${ev.right}") }
    @Subscribe fun on(ev: JcInputEvent) { events.add("input ${ev.mode}") }

    /** The manifest's MAIN/LAUNCHER activities, in manifest order. */
    fun launchers(): List<String> = app.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
    ).map { it.activityInfo.name }

    /**
     * EventBus throws if the same subscriber registers twice, so call this once per test, after
     * the activity is set up.
     */
    fun record() = EventBus.getDefault().register(this)

    inline fun <reified T : Activity> start(): T = Robolectric.buildActivity(T::class.java).setup().get()

    /**
     * These are view-local coordinates; obtain sets the raw position to the same x and y.
     */
    fun touch(v: View, action: Int, x: Float = 10f, y: Float = 10f) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    fun tap(v: View) {
        touch(v, MotionEvent.ACTION_DOWN)
        touch(v, MotionEvent.ACTION_UP)
    }

    /**
     * With 0 it runs only tasks already due; a larger value advances the looper's clock by that
     * many milliseconds and runs what falls due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets background threads run while the main looper keeps going, until done() or 6 s. */
    fun waitFor(done: () -> Boolean) {
        // The wait checks done() before the first sleep. It returns silently on timeout, leaving
        // the caller's next assertion to fail.
        val end = System.currentTimeMillis() + 6000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
    }

    /**
     * This throws if the latest dialog is not an androidx AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks the list row at index with no row view and id 0.
     */
    fun pick(index: Int) = dialog().listView.performItemClick(null, index, 0)

    fun items() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** Opens the pad's menu popup and taps one of its items. */
    fun menu(a: Activity, item: Int): View {
        a.findViewById<View>(R.id.image_view_menu).performClick()
        // The popup is taken from the application shadow, because the menu opens it outside the
        // activity's view tree.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<View>(item).performClick()
        return popup.contentView
    }

    fun bond() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
    }

    /**
     * Sets the end time 600000 ms (10 minutes) ahead. commit writes synchronously, so an activity
     * started afterwards already sees it.
     */
    fun unlock() = prefs.edit().putLong("plus_end_time", System.currentTimeMillis() + 600000).commit()

    @After
    fun resetProcess() {
        // The proxy is released before the bus is dropped, and the static flags go back to the
        // values the tests assume at start.
        JoyconProxy.getInstance(app).release()
        AppConstant.isRecording = false
        AppConstant.controllerType = 3
        AppConstant.needReConnect = true
        AppConstant.consoleItems.clear()
        AppConstant.currentThemeColorStr = ""
        // Clears EventBus's static default instance, so the next getDefault() builds a new bus
        // that keeps no subscribers from this test.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }
}
