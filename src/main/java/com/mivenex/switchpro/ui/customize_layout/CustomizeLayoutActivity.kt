/*
 * Lets the user place any number of buttons on a blank area and store them as one more numbered
 * pad layout. The add button opens a dialog over tags, addButton puts a square view for the picked
 * tag into area, and onTouch drags it. The drag keeps its finger offset in dx and dy between DOWN
 * and MOVE. save turns every child of area into a PadButton with its tag, width and position,
 * writes the list as JSON under the next model number and closes the screen.
 */
package com.mivenex.switchpro.ui.customize_layout

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.google.gson.Gson
import com.mivenex.switchpro.R
import com.mivenex.switchpro.domain.PadButton
import com.mivenex.switchpro.util.DipPxUtils.dip2px

/**
 * Builds a new pad layout: buttons are added by the tags GamePadFragment draws, dragged into place
 * and saved as the next "model<n>".
 */
class CustomizeLayoutActivity : AppCompatActivity(), View.OnTouchListener {
    /**
     * The dialog lists these in this order, so the picked index maps straight to its tag; for
     * example, index 18 is "A".
     */
    private val tags = arrayOf(
        "stick_left", "stick_right", "L", "R", "ZL", "ZR", "LSL", "LSR", "RSL", "RSR", "UP", "DOWN", "LEFT",
        "RIGHT", "LS", "RS", "X", "Y", "A", "B", "+", "-", "HOME", "CAP", "key1", "key2", "key3"
    )
    private lateinit var area: RelativeLayout
    /**
     * Offset from the finger's raw position to the dragged view's corner, set on DOWN and reused
     * by every MOVE that follows. All views share it, which works because only one view is dragged
     * at a time.
     */
    private var dx = 0f
    private var dy = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customize_layout)
        area = findViewById(R.id.area)
        findViewById<Button>(R.id.btn_add).setOnClickListener {
            AlertDialog.Builder(this).setItems(tags) { _, which -> addButton(tags[which]) }.create().show()
        }
        findViewById<Button>(R.id.btn_save).setOnClickListener { save() }
    }

    private fun addButton(tag: String) {
        // Sticks get a 150 dp square and every other tag gets 50 dp, converted to pixels.
        val size = dip2px(this, if (tag.startsWith("stick")) 150f else 50f)
        val view = TextView(this)
        view.text = tag
        view.tag = tag
        view.gravity = Gravity.CENTER
        view.setBackgroundResource(R.drawable.button)
        view.setOnTouchListener(this)
        // The size serves as both width and height; save later records only the width.
        area.addView(view, size, size)
    }

    /**
     * Worked drag: a view at x 0 pressed at raw x 0 gives dx 0, so a MOVE to raw x 300 puts it at
     * x 300. Returning true on DOWN is what makes the view receive the following MOVE events.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dx = v.x - event.rawX
                dy = v.y - event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                v.x = event.rawX + dx
                v.y = event.rawY + dy
            }
        }
        return true
    }

    private fun save() {
        val sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE)
        // An unset count reads as 3, so the first saved layout is stored as "model4" and the count
        // becomes 4.
        val model = sharedPreferences.getInt("Model Count", 3) + 1
        val buttons = area.children.map {
            val tag = it.tag as String
            // The last flag is false only for the LEFT and RIGHT tags. Each child's tag is a
            // String because addButton set it.
            PadButton(tag, it.layoutParams.width, it.x, it.y, tag != "LEFT" && tag != "RIGHT")
        }.toList()
        sharedPreferences.edit()
            .putString("model$model", Gson().toJson(buttons))
            .putInt("Model Count", model)
            .apply()
        finish()
    }
}
