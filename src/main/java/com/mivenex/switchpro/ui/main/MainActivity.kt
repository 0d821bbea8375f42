/*
 * Turns the screen into a touch gamepad: touches on tagged button views become press and release
 * calls on MainPresenter, stick drags become JcStickEvent posts on EventBus, and three key views
 * start stored macros. While isRecording is set, button and stick events that come back through
 * EventBus are added to consoleItems with times measured from recordStart, and a finished
 * recording is saved as JSON under numbered "Macro" keys in SharedPreferences. Macros, layouts,
 * keys and controller type are open only while a timed unlock stored as "plus_end_time" is in the
 * future, and a rewarded ad can extend it. onResume registers with EventBus, starts the repeat
 * timer and reconnects; onPause undoes this and tears the presenter down, so each resume starts
 * from scratch.
 */
package com.mivenex.switchpro.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.gson.Gson
import com.mivenex.switchpro.MenuListener
import com.mivenex.switchpro.R
import com.mivenex.switchpro.config.AppConstant.consoleItems
import com.mivenex.switchpro.config.AppConstant.controllerType
import com.mivenex.switchpro.config.AppConstant.currentThemeColor
import com.mivenex.switchpro.config.AppConstant.currentThemeColorStr
import com.mivenex.switchpro.config.AppConstant.isRecording
import com.mivenex.switchpro.config.AppConstant.needReConnect
import com.mivenex.switchpro.config.AppConstant.themeColors
import com.mivenex.switchpro.domain.ConsoleEvent
import com.mivenex.switchpro.ui.about.AboutActivity
import com.mivenex.switchpro.ui.connection.ConnectionActivity
import com.mivenex.switchpro.ui.customize_layout.CustomizeLayoutActivity
import com.mivenex.switchpro.ui.gamepad.GamePadFragment
import com.mivenex.switchpro.ui.widgets.MenuPopup
import com.mumumusuc.droidpro.BtHidClient
import com.mumumusuc.droidpro.JoyconProxy
import com.mumumusuc.droidpro.eventbus.ConsoleItem
import com.mumumusuc.droidpro.eventbus.JcButtonEvent
import com.mumumusuc.droidpro.eventbus.JcConnectEvent
import com.mumumusuc.droidpro.eventbus.JcPlayerChangeEvent
import com.mumumusuc.droidpro.eventbus.JcStickEvent
import com.mumumusuc.joycon.Joycon.NsButton

import io.github.controlwear.virtual.joystick.android.JoystickView

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import razerdp.basepopup.BasePopupWindow

/**
 * Acts as the presenter's view and as the touch, click, long-click and menu listener for both its
 * own layout and the GamePadFragment.
 */
class MainActivity : AppCompatActivity(), MainView, View.OnTouchListener, View.OnClickListener,
    View.OnLongClickListener, MenuListener {
    private val presenter by lazy { MainPresenter(this) }
    private var lastClickButton: NsButton? = null
    /**
     * Buttons held down with no finger on them; the next press on such a button releases it.
     */
    private val lockButton = HashSet<NsButton>()
    /**
     * Buttons the repeat timer presses and releases in turn; a second press on one removes it.
     */
    private var repeatingButton = HashSet<NsButton>()
    /**
     * Every key view clicked so far, kept so that all their red tints can be cleared together.
     */
    private val keyViews = HashSet<View>()
    var menuPopup: MenuPopup? = null
    /**
     * Press position per button while a plain press is held, used on ACTION_UP to tell a tap from
     * a drag; only x and y of these events are read.
     */
    private val clickEvent = HashMap<NsButton, MotionEvent>()
    private var lastDownTime: Long? = null
    /**
     * True until the first onPause, and it decides whether onResume reconnects.
     */
    private var isFirst = true
    /**
     * One-shot mode armed from the menu: the next pressed button becomes repeating, then the flag
     * clears.
     */
    private var repeatingMode = false
    /**
     * One-shot mode armed from the menu: the next pressed button becomes locked, then the flag
     * clears.
     */
    private var longPressMode = false
    private var repeatingDown = true
    /**
     * Cancelled in onPause and replaced in onResume, because a cancelled Timer cannot take new
     * tasks.
     */
    private var repeatingTimer: Timer = Timer()
    private var adTimer: Timer? = null
    private var gson = Gson()
    private lateinit var gamePadFragment: GamePadFragment
    lateinit var sharedPreferences: SharedPreferences
    private lateinit var rewardedAd: RewardedAd
    /**
     * Once set, the unlock dialog grants the unlock directly instead of showing an ad.
     */
    private var errorAd = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status and navigation bars; the same flags are set again in onResume and after
        // each dialog choice.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        setContentView(R.layout.activity_main)
        image_view_menu.setOnClickListener(this)
        card_recording.setOnClickListener(this)
        // Has to run after setContentView, because it walks the children of root.
        setOnTouchListener()
        sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE)
        // The cast throws if the layout's gamepad_fragment is not a GamePadFragment.
        gamePadFragment =
            supportFragmentManager.findFragmentById(R.id.gamepad_fragment) as GamePadFragment
        // The fragment's views go to the same handlers as the activity's own views, and all five
        // are assigned before init() is called.
        gamePadFragment.onClickListener = this
        gamePadFragment.onTouchListener = this
        gamePadFragment.onLongClickListener = this
        gamePadFragment.onLeftStickMove = stickLeftMoveListener
        gamePadFragment.onRightStickMove = stickRightMoveListener
        gamePadFragment.init()
    }

    /**
     * Builds a new RewardedAd each time and starts loading it. The body runs on the UI thread
     * because this is also called from the adTimer thread.
     */
    fun createAndLoadRewardedAd() {
        runOnUiThread {
            rewardedAd = RewardedAd(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            val adLoadCallback = object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                }

                override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                    Log.e("LoadAdError", "${adError.code}  ${adError.message}")
                    // Once the unlock is active, a failed load is not retried.
                    if (isPlus()) return
                    // Failures other than a hostname lookup failure set errorAd, which later lets
                    // the unlock dialog skip the ad.
                    if (!errorAd && !adError.message.contains("No address associated with hostname")) {
                        errorAd = true
                    }
                    // A failed load retries every 15 seconds while resumed, until the unlock is active.
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
                    // Each failure makes a new Timer; only the latest is kept in adTimer, and that
                    // one is cancelled in onPause.
                    adTimer = Timer()
                    adTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            createAndLoadRewardedAd()
                        }
                    }, 15000)
                }
            }
            rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        }
    }

    /**
     * Gives the presenter this activity as its Context.
     */
    override fun getContext(): Activity = this

    /**
     * Sorts the direct children of root. A String tag that does not start with "key" is replaced
     * by the NsButton of that name; valueOf throws if no constant matches. Such views get the
     * touch handler, and so do untagged ones such as the stick areas. A tag like "key2" sends the
     * view to the click and long-click path instead.
     */
    private fun setOnTouchListener() {
        for (i in 0 until root.childCount) {
            val childAt: View = root.getChildAt(i)
            if (childAt.tag !is String || !(childAt.tag as String).startsWith("key")) {
                if (childAt.tag is String)
                    childAt.tag = NsButton.valueOf(childAt.tag as String)
                childAt.setOnTouchListener(this)
            } else {
                childAt.setOnLongClickListener(this)
                childAt.setOnClickListener(this)
            }
        }
        // The on-screen sticks report through the same listeners as the fragment's sticks.
        stick_left.setOnMoveListener(stickLeftMoveListener)
        stick_right.setOnMoveListener(stickRightMoveListener)
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Matched by unregister in onPause; EventBus throws if the same subscriber is registered
        // twice, so the two calls must stay paired.
        EventBus.getDefault().register(this)
        // A new ad starts loading on every resume.
        createAndLoadRewardedAd()
        JoyconProxy.getInstance(this).registerSensor()
        val s =
            sharedPreferences.getString(
                "color",
                "green"
            ) as String
        // A saved color name missing from themeColors makes !! throw; with nothing saved, "green"
        // is used.
        currentThemeColor = themeColors[s]!!
        root.setBackgroundColor(resources.getColor(currentThemeColor))
        gamePadFragment.changeBgColor(currentThemeColor)
        // On the first resume, a reconnect happens only when BtHidClient.isFirstBoned is set, and
        // the flag is then cleared. Every later resume always reconnects.
        if (isFirst) {
            if (BtHidClient.isFirstBoned) {
                reConnect()
                BtHidClient.isFirstBoned = false
            }
        } else {
            reConnect()
        }
        // Connects right away; a successful reConnect calls connect again later.
        presenter.connect()
        // Replaces the timer cancelled in onPause. The task first runs at once, then every 200 ms.
        repeatingTimer = Timer()
        // Alternately presses and releases every repeating button
        repeatingTimer.schedule(object : TimerTask() {
            override fun run() = runOnUiThread {
                repeatingButton.forEach {
                    if (repeatingDown) presenter.onButtonClickDown(it, false)
                    else presenter.onButtonClickUp(it)
                }
                // One shared phase drives all repeating buttons, so each one is held for 200 ms
                // and released for 200 ms, a 400 ms cycle. A button added mid-cycle joins the
                // current phase. It runs on the UI thread, where touches change repeatingButton.
                repeatingDown = !repeatingDown
            }
        }, 0, 200)
    }

    /**
     * Tears the presenter down on every pause, and clears isFirst so the next resume always
     * reconnects.
     */
    override fun onPause() {
        super.onPause()
        presenter.onPause()
        presenter.onDestroy()
        isFirst = false
        EventBus.getDefault().unregister(this)
        repeatingTimer.cancel()
        adTimer?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any running macro.
        presenter.stopMacro()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectStatus(ev: JcConnectEvent) = presenter.onConnectStatus(ev)

    /**
     * Uptime when the current recording started; recorded items store their offset from it.
     */
    private var recordStart = 0L

    /**
     * ConsoleEvent(0) starts a recording into consoleItems, ConsoleEvent(1) ends it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConsoleEvent(ev: ConsoleEvent) {
        // Code 0 empties consoleItems and restarts the clock; isRecording is set true by onMacro.
        // Any other code ends recording.
        if (ev.code == 0) {
            consoleItems.clear()
            recordStart = SystemClock.uptimeMillis()
        } else isRecording = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onButtonEvent(ev: JcButtonEvent) {
        // The offset is measured from recordStart, so a press 1500 ms after the start is stored
        // with 1500. The true here and the false in onStickEvent tell button items from stick
        // items.
        if (isRecording) consoleItems.add(
            ConsoleItem(SystemClock.uptimeMillis() - recordStart, true, ev.button.name, ev.pressed)
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStickEvent(ev: JcStickEvent) {
        // Each stick listener posts only one side, so the other side's two fields are stored as
        // null.
        if (isRecording) consoleItems.add(
            ConsoleItem(
                SystemClock.uptimeMillis() - recordStart, false,
                lsx = ev.left?.first, lsy = ev.left?.second, rsx = ev.right?.first, rsy = ev.right?.second
            )
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayerChangeEvent(ev: JcPlayerChangeEvent) {
        val list = arrayListOf(
            R.drawable.group0,
            R.drawable.group1,
            R.drawable.group2,
            R.drawable.group3,
            R.drawable.group4
        )
        // ev.player indexes five drawables; a value outside 0..4 throws IndexOutOfBoundsException.
        imageView18.setImageResource(list[ev.player])
    }

    /**
     * Views without an NsButton tag are the two stick areas and image_view_lr; image_view_lr calls
     * presenter.lr() on every touch action, not only on down. Anything else gets its own default
     * handling.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.tag !is NsButton) {
            if (v.id == R.id.view_left) return onViewLeftTouch(event)
            if (v.id == R.id.view_right) return onViewRightTouch(event)
            if (v.id == R.id.image_view_lr) {
                presenter.lr()
                return true
            }
            return v.onTouchEvent(event)
        }
        val button = v.tag as NsButton
        when (event.action) {
            // A press is handled in this order: an armed repeat mode, releasing a repeating
            // button, releasing a locked button, an armed lock mode, and finally a plain press.
            // For example, after onRepeating a press on a button adds it in yellow, and the next
            // press on it removes it and sends its release.
            MotionEvent.ACTION_DOWN -> {
                // No press is sent here; the repeat timer sends the presses and releases.
                if (repeatingMode) {
                    repeatingButton.add(button)
                    v.setBackgroundColor(Color.YELLOW)
                    repeatingMode = false
                } else if (repeatingButton.contains(button)) {
                    repeatingButton.remove(button)
                    v.setBackgroundColor(Color.TRANSPARENT)
                    // Sends a release because the timer may have left the button pressed.
                    presenter.onButtonClickUp(button)
                } else if (lockButton.contains(button)) {
                    lockButton.remove(button)
                    if (v is ImageView) v.clearColorFilter()
                    else v.setBackgroundColor(Color.TRANSPARENT)
                    presenter.onButtonClickUp(button)
                } else {
                    if (longPressMode) {
                        lockButton.add(button)
                        if (v is ImageView) v.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
                        else v.setBackgroundColor(Color.RED)
                        longPressMode = false
                        // Touch presses pass true as the second argument, and the repeat timer
                        // passes false.
                        presenter.onButtonClickDown(button, true)
                    } else {
                        lastClickButton = button
                        lastDownTime = event.downTime
                        // Only the position of this copy is used, and only by the ACTION_UP check
                        // below.
                        clickEvent[button] = MotionEvent.obtain(
                            0L,
                            0L,
                            event.action,
                            event.x,
                            event.y,
                            0
                        )
                        presenter.onButtonClickDown(button, true)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // Repeating and locked presses never add to clickEvent, so their ACTION_UP does
                // nothing.
                if (clickEvent[button] != null) {
                    // Releasing far from the press point keeps the button locked down
                    if (abs(clickEvent[button]!!.x - event.x) > 100 || abs(clickEvent[button]!!.y - event.y) > 100) {
                        lockButton.add(button)
                        if (v is ImageView) v.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
                        else v.setBackgroundColor(Color.RED)
                    } else {
                        presenter.onButtonClickUp(button)
                    }
                }
                // Clears the entry, so a later press starts a fresh tap-or-drag check.
                clickEvent.remove(button)
            }
        }
        // Returns true for every action so that this view keeps getting the rest of the gesture.
        return true
    }

    /**
     * Home positions of the two sticks, saved on press and restored on release.
     */
    private var stickLeftX = 0f
    private var stickLeftY = 0f
    private var stickRightX = 0f
    private var stickRightY = 0f
    /**
     * On press, moves stick_left so its center is under the finger, then passes it a new event
     * relative to its new position. With a 200 px stick and a touch at (300, 400), the stick moves
     * to (200, 300) and gets (100, 100), which is its center. On release the stick goes home
     * before the event is passed on, so the release is measured from the home position.
     */
    private fun onViewLeftTouch(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            stickLeftX = stick_left.x
            stickLeftY = stick_left.y
            stick_left.x = ev.x - stick_left.width / 2
            stick_left.y = ev.y - stick_left.height / 2
        } else if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            stick_left.x = stickLeftX
            stick_left.y = stickLeftY
        }
        stick_left.onTouchEvent(
            MotionEvent.obtain(
                0L,
                0L,
                ev.action,
                ev.x - stick_left.x,
                ev.y - stick_left.y,
                0
            )
        )
        return true
    }

    private fun onViewRightTouch(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            stickRightX = stick_right.x
            stickRightY = stick_right.y
            // Same as the left area, but view_right.width is added to x. With a 500 px area, a 200
            // px stick and a touch at (100, 400), the stick moves to (500, 300) and gets (100,
            // 100).
            stick_right.x = ev.x + view_right.width - stick_right.width / 2
            stick_right.y = ev.y - stick_right.height / 2
        } else if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            stick_right.x = stickRightX
            stick_right.y = stickRightY
        }
        stick_right.onTouchEvent(
            MotionEvent.obtain(
                0L,
                0L,
                ev.action,
                ev.x + view_right.width - stick_right.x,
                ev.y - stick_right.y,
                0
            )
        )
        return true
    }

    override fun onClick(v: View) {
        // Builds a new popup on each tap. When it closes, it saves the chosen theme name if there
        // is one and repaints both backgrounds with currentThemeColor.
        if (v.id == R.id.image_view_menu) {
            menuPopup = MenuPopup(this)
            menuPopup?.menuListener = this
            menuPopup!!.setBlurBackgroundEnable(true).setPopupGravity(Gravity.BOTTOM)
                .setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
                    override fun onDismiss() {
                        if (currentThemeColorStr.isNotEmpty()) {
                            sharedPreferences.edit()
                                .putString("color", currentThemeColorStr)
                                .apply()
                        }
                        root.setBackgroundColor(resources.getColor(currentThemeColor))
                        gamePadFragment.changeBgColor(currentThemeColor)
                    }
                })
            menuPopup?.showPopupWindow(v)
        } else if (v.id == R.id.card_recording) {
            showSaveMacroDialog()
        } else if (v.tag is String && (v.tag as String).startsWith("key")) {
            onKeyClick(v, v.tag as String, false)
        }
    }

    /**
     * Lists only numbers whose macro is not empty, so there can be gaps: with a count of 3 and
     * Macro2 cleared, only 1 and 3 are shown. Picking a label ending in " 3" stores "Macro3" under
     * the key, which assumes the macro string has no space so that index 1 of the split is the
     * number.
     */
    private fun selectKey(key: String) {
        val macroCount =
            sharedPreferences.getInt("Macro Count", 0)
        val list = ArrayList<String>()
        for (m in 1..macroCount) {
            val macro = sharedPreferences.getString("Macro$m", "")
            if (macro != null && macro.isNotEmpty()) list.add("${resources.getString(R.string.macro)} $m")
        }
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.macro))
            .apply {
                setItems(list.toTypedArray()) { _, which ->
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    sharedPreferences.edit()
                        .putString(key, "Macro${list[which].split(" ")[1]}")
                        .apply()
                }
            }.create().show()
    }

    /**
     * Registers on a background thread, waits 1 s, then connects on the UI thread. If that fails,
     * shows a toast and closes the activity; if it works, connects the presenter again.
     */
    private fun reConnect() {
        Thread {
            JoyconProxy.getInstance(this).register()
            Thread.sleep(1000)
            runOnUiThread {
                if (!JoyconProxy.getInstance(this).connect()) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.connect_fail),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                } else {
                    presenter.connect()
                }
            }
        }.start()
    }

    /**
     * Tears the presenter down before reconnecting, just as onPause does.
     */
    override fun onReConnect() {
        needReConnect = true
        menuPopup?.dismiss()
        presenter.onPause()
        presenter.onDestroy()
        reConnect()
    }

    override fun onDisConnect() {
        menuPopup?.dismiss()
        presenter.onDestroy()
        // Clears the task, so Back cannot return to this activity.
        startActivity(
            Intent(this, ConnectionActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    }

    override fun onAbout() {
        menuPopup?.dismiss()
        startActivity(Intent(this, AboutActivity::class.java))
    }

    override fun onRepeating() {
        // Arms repeat mode for the next button press; see onTouch.
        repeatingMode = true
        menuPopup?.dismiss()
    }

    override fun onLongPress() {
        // Arms lock mode for the next button press; see onTouch.
        longPressMode = true
        menuPopup?.dismiss()
    }

    override fun showToast(content: String) = Toast.makeText(this, content, Toast.LENGTH_SHORT).show()

    override fun onDeviceTypeTap() {
        menuPopup?.dismiss()
        // The list shows controllerType 3 as choice 0. The choice index 0..2 goes to the
        // presenter, and that index plus 1 goes to the pad layout: picking the second entry sets
        // type 1 and layout 2.
        if (checkIsPlus()) AlertDialog.Builder(this).setSingleChoiceItems(
            arrayOf("Switch pro", "Joycon Left", "Joycon Right"),
            if (controllerType == 3) 0 else controllerType
        ) { dialog, which ->
            runOnUiThread {
                dialog?.dismiss()
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                presenter.changeControllerType(which)
                gamePadFragment.changePadModel(which + 1)
            }
        }.create().show()
    }

    /**
     * Called by the menu popup to hide the system bars again.
     */
    override fun dismiss() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun diy() {
        menuPopup?.dismiss()
        // Opens the layout list only while the unlock is active.
        if (checkIsPlus()) showList()
    }

    override fun onMacro() {
        menuPopup?.dismiss()
        if (!checkIsPlus()) return
        // While a recording is running, this menu entry ends it and offers to save it.
        if (isRecording) {
            showSaveMacroDialog()
            return
        }
        val macroCount =
            sharedPreferences.getInt("Macro Count", 0)
        val list = ArrayList<String>()
        for (m in 1..macroCount) {
            val macro = sharedPreferences.getString("Macro$m", "")
            if (macro != null && macro.isNotEmpty()) list.add("${resources.getString(R.string.macro)} $m")
        }
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.macro))
            .setPositiveButton(resources.getString(R.string.add_macro)) { _, _ ->
                EventBus.getDefault().post(ConsoleEvent(0))
                isRecording = true
                card_recording.visibility = View.VISIBLE
            }
            .setNeutralButton(resources.getString(R.string.delete)) { _, _ ->
                showDeleteMacroDialog()
            }
            .setNegativeButton(resources.getString(R.string.hot_key)) { _, _ ->
                showKeyMapDialog()
            }.apply {
                setItems(list.toTypedArray()) { _, which ->
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Plays the picked macro's JSON without lock mode; getString with a "" default
                    // returns non-null here.
                    presenter.startMacro(
                        sharedPreferences.getString("Macro${list[which].split(" ")[1]}", "")!!, false
                    )
                }
            }.create().show()
    }

    private fun showKeyMapDialog() {
        val list = ArrayList<String>()
        // Always offers three keys, named "key1" to "key3" to match the key view tags and
        // onLongClick.
        for (m in 1..3) {
            list.add("${resources.getString(R.string.key)} $m")
        }
        AlertDialog.Builder(this)
            .apply {
                setItems(list.toTypedArray()) { _, which ->
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    selectKey("key${which + 1}")
                }
            }.create().show()
    }

    private fun showList() {
        // Three layouts are assumed when "Model Count" was never saved. Entry 0 opens the layout
        // editor, and entry n selects layout n.
        val count = sharedPreferences.getInt("Model Count", 3)
        val list = ArrayList<String>()
        list.add(resources.getString(R.string.add_layout))
        for (c in 1..count) list.add("${resources.getString(R.string.layout)} $c")
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.select_layout))
            .apply {
                setItems(list.toTypedArray()) { _, which ->
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    if (which == 0) {
                        startActivity(Intent(this@MainActivity, CustomizeLayoutActivity::class.java))
                    } else
                        gamePadFragment.changePadModel(which)
                }
            }.create().show()
    }

    private fun showSaveMacroDialog() {
        // Ends recording before deciding anything, so closing the dialog without saving still
        // stops it. An empty recording shows no dialog.
        EventBus.getDefault().post(ConsoleEvent(1))
        card_recording.visibility = View.GONE
        if (consoleItems.isEmpty()) return
        AlertDialog.Builder(this).setMessage(R.string.save_macro)
            .setPositiveButton(R.string.save) { _, _ ->
                val macroCount =
                    sharedPreferences.getInt("Macro Count", 0)
                // With a count of 2, the JSON goes under "Macro3" and the count becomes 3; the
                // count only changes on save.
                sharedPreferences.edit()
                    .putString("Macro${macroCount + 1}", gson.toJson(consoleItems)).apply()
                sharedPreferences.edit()
                    .putInt("Macro Count", macroCount + 1).apply()
            }
            .setNeutralButton(R.string.cancel) { dialog, _ -> dialog?.dismiss() }
            .create().show()
    }

    private fun showDeleteMacroDialog() {
        val macroCount =
            sharedPreferences.getInt("Macro Count", 0)
        val list = ArrayList<String>()
        for (m in 1..macroCount) {
            val macro = sharedPreferences.getString("Macro$m", "")
            if (macro != null && macro.isNotEmpty()) list.add("${resources.getString(R.string.macro)} $m")
        }
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.macro))
            .apply {
                setItems(list.toTypedArray()) { _, which ->
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    Log.e("showDeleteMacroDialog", "${list[which]}")
                    // Writes an empty string instead of removing the key, so the count stays the
                    // same, the number is not reused, and the lists skip it.
                    sharedPreferences.edit()
                        .putString("Macro${list[which].split(" ")[1]}", "").apply()
                }
            }.create().show()
    }

    private fun showPlusDialog() {
        AlertDialog.Builder(this).setMessage(R.string.puls_dialog_content)
            .setNegativeButton(R.string.try_aday) { _, _ ->
                if (errorAd) addHardHourPermission()
                else showAD()
            }
            .setNeutralButton(R.string.cancel) { dialog, _ -> dialog?.dismiss() }
            .create().show()
    }

    private fun showAD() {
        // If no ad has loaded yet, only a retry toast is shown.
        if (rewardedAd.isLoaded) {
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    // Starts loading the next ad as soon as this one opens, or when it fails to
                    // show.
                    createAndLoadRewardedAd()
                }

                override fun onRewardedAdClosed() {
                }

                override fun onUserEarnedReward(reward: RewardItem) {
                    // The unlock is granted only on the reward callback; closing the ad early
                    // grants nothing.
                    addHardHourPermission()
                }

                override fun onRewardedAdFailedToShow(adError: AdError) {
                    createAndLoadRewardedAd()
                }
            }
            rewardedAd.show(this, adCallback)
        } else {
            showToast(resources.getText(R.string.try_again).toString())
        }
    }

    private fun checkIsPlus(): Boolean {
        if (!isPlus()) {
            // Shows the unlock offer whenever it returns false.
            showPlusDialog()
            return false
        }
        return true
    }

    fun addHardHourPermission() {
        sharedPreferences.edit()
            .putLong("plus_end_time", Date().time + 1000 * 60 * 30)
            .apply()
        Toast.makeText(this, R.string.unlock, Toast.LENGTH_LONG).show()
    }

    /**
     * Nothing saved reads as 0, which is false; it is still true at the exact end time.
     */
    internal fun isPlus(): Boolean = sharedPreferences.getLong("plus_end_time", 0) >= Date().time

    override fun onLongClick(v: View): Boolean {
        // Only key views get a long-click handler, so their tags are Strings. Returning true also
        // stops the normal click from firing after a long press.
        when (v.tag as String) {
            "key1" -> onKeyClick(v, "key1", true)
            "key2" -> onKeyClick(v, "key2", true)
            "key3" -> onKeyClick(v, "key3", true)
        }
        return true
    }

    /**
     * Each call first stops any running macro and clears all key tints. If this key was tinted,
     * that acts as the toggle off and nothing more happens. Otherwise the key name leads to a
     * "MacroN" name and then to its JSON; if either is empty, the selection dialog opens instead.
     * For example, key1 mapped to a cleared Macro2 opens the picker.
     */
    private fun onKeyClick(v: View, key: String, isLockMode: Boolean) {
        if (!checkIsPlus()) return
        keyViews.add(v)
        // Key views are assumed to be ImageViews; the cast throws otherwise.
        var has = (v as ImageView).colorFilter != null
        keyViews.forEach {
            (it as ImageView).clearColorFilter()
        }
        presenter.stopMacro()
        if (has) return
        val keyName = sharedPreferences.getString(key, "")
        if (keyName == null || keyName.isEmpty()) {
            selectKey(key)
            return
        }
        val macro =
            sharedPreferences.getString(keyName, "")
        if (macro == null || macro.isEmpty()) {
            selectKey(key)
            return
        }
        // Only lock mode tints the key, so the next click or long click stops it.
        if (isLockMode) v.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY)
        presenter.startMacro(macro, isLockMode)
    }

    private val stickRightMoveListener: JoystickView.OnMoveListener =
        JoystickView.OnMoveListener { direction, power ->
            var angle = direction
            // Controller type 2 turns the right stick by 90°: 300° becomes 390 % 360 = 30°.
            if (controllerType == 2) angle = (angle + 90) % 360
            // Power 0..100 becomes a radius up to 2048 around a center of 2048. At angle 0 and
            // power 100, x = 4096 and y = 2048. Dividing the offset by 1.3 gives 2048 + 1575.38,
            // so x = 3623; full left gives 472.
            val d = power * 2048 / 100.0
            val rad = angle / 180.0 * PI
            val x = (d * cos(rad)).toInt() + 2048
            val y = (d * sin(rad)).toInt() + 2048
            EventBus.getDefault().post(
                JcStickEvent(
                    null,
                    Pair(
                        (2048 + (x - 2048) / 1.3).toInt(),
                        (2048 + (y - 2048) / 1.3).toInt()
                    )
                )
            )
        }
    private val stickLeftMoveListener: JoystickView.OnMoveListener =
        JoystickView.OnMoveListener { direction, power ->
            var angle = direction
            // Controller type 1 turns the left stick by −90°. Kotlin's % keeps the sign, so 30°
            // becomes −60°, which cos and sin treat the same as 300°.
            if (controllerType == 1) angle = (angle - 90) % 360
            val d = power * 2048 / 100.0
            val rad = angle / 180.0 * PI
            val x = (d * cos(rad)).toInt() + 2048
            // At 90° and power 50, d = 1024, so x stays 2048 and y = 3072, which scales to 2048 +
            // 787.69 = 2835.
            val y = (d * sin(rad)).toInt() + 2048
            // Posts only the left pair, so onStickEvent records null for the right stick.
            EventBus.getDefault().post(
                JcStickEvent(
                    Pair(
                        (2048 + (x - 2048) / 1.3).toInt(),
                        (2048 + (y - 2048) / 1.3).toInt()
                    ),
                    null
                )
            )
        }
}
