/*
 * Checks the connect screen: that it is the first launcher entry, what a card tap does with and
 * without a bonded device, how connect status events show and hide its loading dialog, and where
 * the help link leads. Taps start background work, so these tests poll with waitFor for its toast
 * or started activity.
 */
package com.mivenex.switchpro

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.mivenex.switchpro.ui.connection.ConnectionActivity
import com.mivenex.switchpro.ui.main.MainActivity
import com.mivenex.switchpro.ui.question.QuestionActivity
import com.mumumusuc.droidpro.eventbus.JcConnectEvent
import com.mumumusuc.droidpro.eventbus.JcConnectStatus
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ConnectionTest : AppTest() {
    @Test
    fun launcherOpensConnectScreenThroughMyApplication() {
        // The launcher is expected to open ConnectionActivity first, under MyApplication, with the
        // card visible and the help text shown.
        assertEquals(ConnectionActivity::class.java.name, launchers().first())
        assertTrue(app is MyApplication)
        val activity = start<ConnectionActivity>()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardView).visibility)
        assertEquals(app.getString(R.string.help), activity.findViewById<TextView>(R.id.tv_question).text)
    }

    @Test
    fun cardTapWithoutPairedConsoleSaysNoPair() {
        val activity = start<ConnectionActivity>()
        // Bluetooth is turned off before the tap; the next assertion expects the tap to have
        // turned it back on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        activity.findViewById<View>(R.id.cardView).performClick()
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        assertTrue(activity.loadingDialog!!.isShowing)
        // Only after the background check toasts no_pair is the dialog expected to be hidden, with
        // no activity started.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.no_pair), ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.loadingDialog!!.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cardTapWithPairedConsoleOpensPad() {
        bond()
        val activity = start<ConnectionActivity>()
        activity.findViewById<View>(R.id.cardView).performClick()
        var next: Intent? = null
        // next is assigned inside the lambda because waitFor returns nothing.
        waitFor { next = shadowOf(activity).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun statusEventsShowAndHideTheLoadingDialog() {
        val activity = start<ConnectionActivity>()
        EventBus.getDefault().post(JcConnectEvent(JcConnectStatus.CONNECTING))
        assertTrue(activity.loadingDialog!!.isShowing)
        EventBus.getDefault().post(JcConnectEvent(JcConnectStatus.CONNECTED))
        assertFalse(activity.loadingDialog!!.isShowing)
        // A tap's dialog is closed too when CONNECTING shows another before CONNECTED.
        activity.findViewById<View>(R.id.cardView).performClick()
        // The tap's dialog is kept here, because the CONNECTING event that follows may put a
        // different dialog in loadingDialog.
        val tapped = activity.loadingDialog!!
        EventBus.getDefault().post(JcConnectEvent(JcConnectStatus.CONNECTING))
        EventBus.getDefault().post(JcConnectEvent(JcConnectStatus.CONNECTED))
        assertFalse(tapped.isShowing)
        // Lets the tap's pending work run up to its toast before resetProcess runs.
        waitFor { ShadowToast.getLatestToast() != null }
    }

    @Test
    fun helpLinkOpensQuestions() {
        val activity = start<ConnectionActivity>()
        activity.findViewById<View>(R.id.tv_question).performClick()
        assertEquals(QuestionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
