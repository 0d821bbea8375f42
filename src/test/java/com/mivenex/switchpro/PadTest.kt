/*
 * Checks the main pad's touch handling and its connect state. The tests cover button press and
 * release, held buttons, stick positions scaled to report values, stick axes per controller type,
 * the L+R button, and the player lights. pad() runs two seconds of startup work before recording,
 * so only events from the test's own touches are compared.
 */
package com.mivenex.switchpro

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.ImageView
import com.mivenex.switchpro.config.AppConstant
import com.mivenex.switchpro.ui.main.MainActivity
import com.mumumusuc.droidpro.JoyconProxy
import com.mumumusuc.droidpro.eventbus.JcConnectEvent
import com.mumumusuc.droidpro.eventbus.JcConnectStatus
import com.mumumusuc.droidpro.eventbus.JcPlayerChangeEvent
import com.mumumusuc.joycon.Joycon.NsButton
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PadTest : AppTest() {
    /**
     * idle(2000) runs the delayed startup tasks before record(), so their events are not
     * collected.
     */
    private fun pad(): MainActivity = start<MainActivity>().also { idle(2000); record() }

    private fun MainActivity.button(name: NsButton) = findViewById<View>(R.id.root).findViewWithTag<View>(name)

    /**
     * Gives the resource id that the lights image's drawable was created from.
     */
    private fun lights(a: MainActivity) = shadowOf(a.findViewById<ImageView>(R.id.imageView18).drawable).createdFromResId

    @Test
    fun buttonTouchPostsPressAndRelease() {
        tap(pad().button(NsButton.B))
        assertEquals(listOf("B true", "B false"), events)
    }

    @Test
    fun releaseMoreThan100pxAwayKeepsButtonHeldUntilTouchedAgain() {
        val b = pad().button(NsButton.B)
        touch(b, ACTION_DOWN, 10f, 10f)
        // A release 100 px from the press point still lets go.
        touch(b, ACTION_UP, 10f, 110f)
        assertEquals(listOf("B true", "B false"), events)
        touch(b, ACTION_DOWN, 10f, 10f)
        // A release 101 px away leaves B pressed and red with no release event; the next DOWN
        // releases it.
        touch(b, ACTION_UP, 111f, 10f)
        assertEquals(Color.RED, (b.background as ColorDrawable).color)
        assertEquals(listOf("B true", "B false", "B true"), events)
        touch(b, ACTION_DOWN)
        assertEquals(Color.TRANSPARENT, (b.background as ColorDrawable).color)
        assertEquals("B false", events.last())
    }

    @Test
    fun sticksPostScaledPositions() {
        val a = pad()
        val stick = a.findViewById<View>(R.id.stick_right)
        // A touch at the right edge and vertical middle is expected to report x 3623, y 2048 for
        // the right stick, and release to report 2048, 2048.
        touch(stick, ACTION_DOWN, stick.width.toFloat(), stick.height / 2f)
        touch(stick, ACTION_UP)
        assertEquals(listOf("stick null (3623, 2048)", "stick null (2048, 2048)"), events)
        // The floating area moves the stick under the finger and back on release.
        events.clear()
        val area = a.findViewById<View>(R.id.view_right)
        val home = stick.x
        touch(area, ACTION_DOWN, 50f, 50f)
        // Pressing the floating area at x 50 moves the stick to 50 + area width − half the stick
        // width (integer half).
        assertEquals(50f + area.width - stick.width / 2, stick.x)
        // Moving half a stick width to the right reaches the stick's full-right value, 3623.
        touch(area, ACTION_MOVE, 50f + stick.width / 2, 50f)
        touch(area, ACTION_UP, 50f + stick.width / 2, 50f)
        assertEquals(home, stick.x)
        // DOWN posts the centre first, then the move, then the centre again on release.
        assertEquals(listOf("stick null (2048, 2048)", "stick null (3623, 2048)", "stick null (2048, 2048)"), events)
    }

    @Test
    fun joyconTypesTurnTheirStick() {
        val a = pad()
        val left = a.findViewById<View>(R.id.stick_left)
        val right = a.findViewById<View>(R.id.stick_right)
        // Set after pad() so it applies only to the touches below.
        AppConstant.controllerType = 1
        touch(left, ACTION_DOWN, left.width / 2f, 0f)
        AppConstant.controllerType = 2
        touch(right, ACTION_DOWN, 0f, right.height / 2f)
        // With type 1 a top-centre touch on the left stick reads as x 3623. With type 2 a
        // left-middle touch on the right stick reads as y 472. Each type therefore turns the
        // stick's axes.
        assertEquals(listOf("stick (3623, 2048) null", "stick null (2048, 472)"), events)
    }

    @Test
    fun lrPostsFullReportModeAndARelease() {
        touch(pad().findViewById(R.id.image_view_lr), ACTION_DOWN)
        // One DOWN on the L+R button posts input mode 48 and then an A release.
        assertEquals(listOf("input 48", "A false"), events)
    }

    @Test
    fun connectedConsoleLightsPlayerOne() {
        bond()
        val a = pad()
        JoyconProxy.getInstance(a).register()
        JoyconProxy.getInstance(a).connect()
        idle(2000)
        assertEquals("CONNECTED", ShadowToast.getTextOfLatestToast())
        // After connecting, the lights show group1.
        assertEquals(R.drawable.group1, lights(a))
    }

    @Test
    fun disconnectResetsLightsAndNextAPressReconnects() {
        val a = pad()
        EventBus.getDefault().post(JcConnectEvent(JcConnectStatus.CONNECTING))
        assertEquals("CONNECTING", ShadowToast.getTextOfLatestToast())
        EventBus.getDefault().post(JcPlayerChangeEvent(1))
        // resetProcess sets this back to true after the test.
        AppConstant.needReConnect = false
        EventBus.getDefault().post(JcConnectEvent(JcConnectStatus.DISCONNECTED))
        // DISCONNECTED resets the lights to group0.
        assertEquals(R.drawable.group0, lights(a))
        tap(a.button(NsButton.A))
        tap(a.button(NsButton.A))
        idle(2000)
        // Both taps post normally. After two seconds of looper time, the same "input 48" and "A
        // false" pair as the L+R button follows.
        assertEquals(listOf("A true", "A false", "A true", "A false", "input 48", "A false"), events)
    }
}
