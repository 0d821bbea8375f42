/*
 * Opens the first MAIN/LAUNCHER activity, whatever class the manifest names, and prints every
 * visible view that has an app id or text.
 */
package com.mivenex.switchpro

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric

/** The start: opens the manifest's MAIN/LAUNCHER entry and prints what its screen shows. */
class Launcher : AppTest() {
    @Test
    fun launch() {
        val entry = launchers().first()
        // The class comes from the manifest name at run time, so this works for whichever activity
        // is listed first.
        val activity = Robolectric.buildActivity(Class.forName(entry).asSubclass(android.app.Activity::class.java)).setup().get()
        println("Started $entry in ${activity.application.javaClass.name}")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        // Returning here also skips all children, so a hidden group hides its whole subtree.
        if (v.visibility != View.VISIBLE) return
        // Only app resource ids, whose top byte is 0x7f, are named; framework ids and NO_ID are
        // left blank.
        val id = if (v.id > 0 && (v.id ushr 24) == 0x7f) v.resources.getResourceEntryName(v.id) else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }
        if (id != null || text != null) println("  ${v.javaClass.simpleName} ${id ?: ""} ${text?.let { "\"$it\"" } ?: ""}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
