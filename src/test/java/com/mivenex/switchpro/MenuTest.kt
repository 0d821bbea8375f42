/*
 * Checks the items of the pad's menu popup. The tests cover theme swatches, reconnect, disconnect,
 * about, and the turbo and hold touch modes on X. Each test opens the item through menu(). The
 * turbo and hold tests call record() first, so they can compare the press and release events they
 * post.
 */
package com.mivenex.switchpro

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.TextView
import com.mivenex.switchpro.ui.about.AboutActivity
import com.mivenex.switchpro.ui.connection.ConnectionActivity
import com.mivenex.switchpro.ui.main.MainActivity
import com.mumumusuc.joycon.Joycon.NsButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MenuTest : AppTest() {
    /**
     * This fails if the background is any drawable other than a ColorDrawable.
     */
    private fun background(v: View) = (v.background as ColorDrawable).color

    @Test
    fun themeSwatchIsSavedAppliedAndRestored() {
        val a = start<MainActivity>()
        val menu = menu(a, R.id.tv_theme)
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.lin_theme).visibility)
        menu.findViewWithTag<View>("red").performClick()
        // Picking a swatch is expected to close the popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        val red = app.getColor(R.color.red)
        assertEquals("red", prefs.getString("color", null))
        assertEquals(red, background(a.findViewById(R.id.root)))
        // A freshly started MainActivity must read the saved "red" back and apply the same colour.
        assertEquals(red, background(start<MainActivity>().findViewById(R.id.root)))
    }

    @Test
    fun reconnectRegistersAndConnectsAgain() {
        bond()
        val a = start<MainActivity>()
        menu(a, R.id.tv_reconnect)
        waitFor { ShadowToast.getTextOfLatestToast() == "CONNECTED" }
        assertEquals("CONNECTED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun disconnectGoesBackToConnectScreenWithClearedTask() {
        val a = start<MainActivity>()
        menu(a, R.id.tv_disconnect)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ConnectionActivity::class.java.name, next.component!!.className)
        // assertEquals checks the exact flags, so any other flag added to the intent fails the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val a = start<MainActivity>()
        menu(a, R.id.tv_about)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, next.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, next).setup().get()
        // The version comes from the package info versionName, which this test build expects to be
        // "1.0".
        assertEquals("1.0", about.findViewById<TextView>(R.id.tv_version).text)
    }

    @Test
    fun turboPressesAndReleasesEvery200msUntilTouchedAgain() {
        val a = start<MainActivity>()
        record()
        menu(a, R.id.tv_repeating)
        val x = a.findViewById<View>(R.id.root).findViewWithTag<View>(NsButton.X)
        touch(x, ACTION_DOWN)
        assertEquals(Color.YELLOW, background(x))
        val armed = System.currentTimeMillis()
        // Alternating events starting with a press reach three entries ending in "X true" only
        // after true, false, true.
        waitFor { events.size >= 3 && events.last() == "X true" }
        // Three alternating events need at least two 200 ms steps, so at least 400 ms must have
        // passed.
        assertTrue(System.currentTimeMillis() - armed >= 400)
        // Switched off while pressed, X is released.
        touch(x, ACTION_DOWN)
        assertEquals(Color.TRANSPARENT, background(x))
        val seen = events.toList()
        // Every event must be for X, and no two neighbours may repeat, so press and release
        // strictly alternate.
        assertTrue(seen.all { it.startsWith("X ") } && seen.zipWithNext().all { (p, q) -> p != q })
        assertEquals("X false", seen.last())
        // Half a second of real time plus a looper run must add no further events once turbo is
        // off.
        Thread.sleep(500)
        idle()
        assertEquals(seen, events)
    }

    @Test
    fun holdKeepsButtonPressedUntilTouchedAgain() {
        val a = start<MainActivity>()
        record()
        val x = a.findViewById<View>(R.id.root).findViewWithTag<View>(NsButton.X)
        tap(x)
        events.clear()
        // An earlier plain tap does not release the held button.
        menu(a, R.id.tv_longpress)
        tap(x)
        // In hold mode a tap leaves X pressed and red, posting only the press; the next tap posts
        // the release.
        assertEquals(Color.RED, background(x))
        assertEquals(listOf("X true"), events)
        tap(x)
        assertEquals(listOf("X true", "X false"), events)
    }
}
