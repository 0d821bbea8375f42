/*
 * Checks the step editor: key steps added from the navigation view, and stick steps recorded for
 * whichever stick is chosen. Results are read from the rendered rows of ls_grand and from grands.
 */
package com.mivenex.switchpro

import android.view.MotionEvent.ACTION_DOWN
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.mivenex.switchpro.ui.grand.GrandActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GrandTest : AppTest() {
    private fun GrandActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Builds each row through adapter.getView with no recycled view, so the check covers the text
     * a row really shows, not just the data.
     */
    private fun GrandActivity.shown() = findViewById<ListView>(R.id.ls_grand).let { list ->
        (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
    }

    @Test
    fun launcherEntryAddsKeyStepsWithDelays() {
        assertTrue(GrandActivity::class.java.name in launchers())
        val a = start<GrandActivity>()
        a.click(R.id.img_menu)
        a.click(R.id.tv_press)
        a.findViewById<View>(R.id.navigation_view).findViewWithTag<View>("A").performClick()
        a.click(R.id.tv_up)
        a.findViewById<View>(R.id.navigation_view).findViewWithTag<View>("B").performClick()
        // Each key step is followed by a delay row of 0.050 s, giving four rows for two key
        // presses.
        assertEquals(listOf("按下 A 按钮", "0.050s", "松开 B 按钮", "0.050s"), a.shown())
    }

    @Test
    fun stickStepsFollowTheChosenStick() {
        val a = start<GrandActivity>()
        a.click(R.id.tv_move)
        // Runs posted work so that the visibility change of table has taken effect.
        idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.table).visibility)
        val stick = a.findViewById<View>(R.id.stick)
        // A touch at the stick's top centre is expected to read as angle 90.
        touch(stick, ACTION_DOWN, stick.width / 2f, 0f)
        assertEquals("Angle 90", a.findViewById<TextView>(R.id.tv_angle).text)
        a.click(R.id.tv_right_strick)
        a.click(R.id.btn_add_strick)
        a.click(R.id.tv_left_strick)
        a.click(R.id.btn_add_strick)
        assertEquals(listOf("移动 stick_right 按钮", "移动 stick_left 按钮"), a.shown())
        // Both sticks store the same top-centre touch as movex 2048 and movey 3623.
        assertEquals(listOf(2048 to 3623, 2048 to 3623), a.grands.map { it.movex to it.movey })
    }
}
