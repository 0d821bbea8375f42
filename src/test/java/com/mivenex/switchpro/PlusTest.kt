/*
 * Checks the paid features: the locked entries and the trial dialog, the device type switch,
 * layouts from the editor, and recorded macros played from the menu and from a hot key. pad()
 * writes an unlock time before MainActivity starts and then records events. Dialog buttons and
 * list picks go through the AppTest helpers, with a looper run after each button.
 */
package com.mivenex.switchpro

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mivenex.switchpro.config.AppConstant
import com.mivenex.switchpro.ui.customize_layout.CustomizeLayoutActivity
import com.mivenex.switchpro.ui.gamepad.GamePadFragment
import com.mivenex.switchpro.ui.main.MainActivity
import com.mumumusuc.joycon.Joycon.NsButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class PlusTest : AppTest() {
    private fun pad(): MainActivity {
        unlock()
        return start<MainActivity>().also { record() }
    }

    /**
     * This is the fragment's body, which carries the alternative layouts drawn by the device type
     * and DIY entries.
     */
    private fun body(a: MainActivity) = (a.supportFragmentManager.findFragmentById(R.id.gamepad_fragment) as GamePadFragment).body

    private fun button(id: Int) {
        dialog().getButton(id).performClick()
        // Runs what the click posted, such as the dialog closing or the next dialog opening.
        idle()
    }

    @Test
    fun lockedPlusEntriesOfferTheTrialAndNothingUnlocks() {
        val a = start<MainActivity>()
        idle()
        for (entry in listOf(R.id.tv_device_type, R.id.tv_diy, R.id.tv_macro)) {
            menu(a, entry)
            // Without unlock, each entry is expected to open the dialog with the
            // puls_dialog_content message.
            assertEquals(app.getString(R.string.puls_dialog_content), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        }
        a.findViewById<View>(R.id.root).findViewWithTag<View>("key1").performClick()
        button(BUTTON_NEGATIVE)
        // The negative button is expected to end in the try_again toast without writing
        // plus_end_time.
        assertEquals(app.getString(R.string.try_again), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("plus_end_time"))
    }

    @Test
    fun deviceTypeJoyconLeftDrawsModel2() {
        val a = pad()
        menu(a, R.id.tv_device_type)
        // Index 1 sets controllerType 1 and shows the body with DOWN and stick_left; index 0 sets
        // type 3 and hides the body.
        pick(1)
        assertEquals(1, AppConstant.controllerType)
        assertEquals(View.VISIBLE, body(a).visibility)
        tap(body(a).findViewWithTag(NsButton.DOWN))
        assertEquals(listOf("DOWN true", "DOWN false"), events)
        assertNotNull(body(a).findViewWithTag("stick_left"))
        menu(a, R.id.tv_device_type)
        pick(0)
        assertEquals(3, AppConstant.controllerType)
        assertEquals(View.GONE, body(a).visibility)
    }

    @Test
    fun savedLayoutIsListedAndDrawn() {
        val editor = start<CustomizeLayoutActivity>()
        editor.findViewById<View>(R.id.btn_add).performClick()
        // Index 18 is "A" in the editor's tag list.
        pick(18)
        val a = editor.findViewById<RelativeLayout>(R.id.area).getChildAt(0)
        touch(a, ACTION_DOWN, 0f, 0f)
        // Worked drag: DOWN at raw 0 makes dx equal to the view's x, 0, so a MOVE to 300 places it
        // at x 300.
        touch(a, ACTION_MOVE, 300f, 120f)
        editor.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(editor.isFinishing)
        // The unset count reads as 3, so this first save becomes layout 4.
        assertEquals(4, prefs.getInt("Model Count", 3))

        val pad = pad()
        menu(pad, R.id.tv_diy)
        // The new layout is expected as "Layout 4" at list index 4.
        assertEquals("Layout 4", items()[4])
        pick(4)
        val drawn = body(pad).findViewWithTag<View>(NsButton.A)
        // The drawn A sits inside a parent placed at the saved x of 300.
        assertEquals(300f, (drawn.parent as View).x)
        tap(drawn)
        assertEquals(listOf("A true", "A false"), events)
    }

    @Test
    fun recordedMacroIsSavedPlayedAndDeleted() {
        val a = pad()
        menu(a, R.id.tv_macro)
        button(BUTTON_POSITIVE)
        assertTrue(AppConstant.isRecording)
        val x = a.findViewById<View>(R.id.root).findViewWithTag<View>(NsButton.X)
        touch(x, ACTION_DOWN)
        // The release comes 100 ms of looper time after the press.
        idle(100)
        touch(x, ACTION_UP)
        a.findViewById<View>(R.id.card_recording).performClick()
        assertFalse(AppConstant.isRecording)
        assertEquals(View.GONE, a.findViewById<View>(R.id.card_recording).visibility)
        button(BUTTON_POSITIVE)
        // The second positive button stores the recording, so Macro Count becomes 1.
        assertEquals(1, prefs.getInt("Macro Count", 0))

        events.clear()
        menu(a, R.id.tv_macro)
        assertEquals(listOf("Macro 1"), items())
        pick(0)
        idle(50)
        assertEquals(listOf("X true"), events)
        idle(100)
        // Playback posts the press within 50 ms and the release about 100 ms after it, as
        // recorded.
        assertEquals(listOf("X true", "X false"), events)

        menu(a, R.id.tv_macro)
        button(BUTTON_NEUTRAL)
        // The neutral button leads to a list where picking index 0 deletes the macro, leaving the
        // list empty.
        pick(0)
        menu(a, R.id.tv_macro)
        assertEquals(emptyList<String>(), items())
    }

    @Test
    fun hotKeyPlaysItsMacroOnceOrOverAndOver() {
        // A macro written directly: Y pressed at time 0 and released at time 20.
        prefs.edit().putInt("Macro Count", 1)
            .putString("Macro1", """[{"time":0,"isButtonTap":true,"mask":"Y","value":true},{"time":20,"isButtonTap":true,"mask":"Y","value":false}]""")
            .commit()
        unlock()
        // The controller is kept so the test can later pause, stop and destroy the screen.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = screen.get().also { record() }
        menu(a, R.id.tv_macro)
        button(BUTTON_NEGATIVE)
        pick(0)
        pick(0)
        // The negative button leads through two picks that bind key1 to the macro's key, "Macro1".
        assertEquals("Macro1", prefs.getString("key1", null))

        val key = a.findViewById<View>(R.id.root).findViewWithTag<ImageView>("key1")
        key.performClick()
        idle(500)
        // A click plays the macro once: one press and one release.
        assertEquals(listOf("Y true", "Y false"), events)
        events.clear()
        key.performLongClick()
        assertNotNull(key.colorFilter)
        idle(500)
        // A long click sets a colour filter and repeats the macro, with at least three
        // press-release pairs in 500 ms.
        assertTrue(events.size >= 6)
        key.performClick()
        // Another click clears the filter and stops the repeats.
        assertNull(key.colorFilter)
        events.clear()
        idle(500)
        assertEquals(emptyList<String>(), events)
        // Closing the screen stops a repeating macro.
        key.performLongClick()
        screen.pause().stop().destroy()
        events.clear()
        idle(500)
        // Only Y events are checked after the screen is destroyed.
        assertEquals(emptyList<String>(), events.filter { it.startsWith("Y") })
    }
}
