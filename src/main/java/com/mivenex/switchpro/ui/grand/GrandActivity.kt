/*
 * Lets the user build a list of Grand steps by tapping keys and moving an on-screen joystick. A
 * click on a view with a String tag appends a step for that key in the current action, followed by
 * a 50 ms delay step. Untagged views pick the action, pick the stick side or open the drawer. The
 * joystick listener keeps the latest scaled position in moveX/moveY, and addStick copies it into a
 * stick step. The adapter holds the same grands list, so each append calls notifyDataSetChanged to
 * refresh the ListView.
 */
package com.mivenex.switchpro.ui.grand

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.mivenex.switchpro.R
import com.mivenex.switchpro.config.AppConstant.MOVE
import com.mivenex.switchpro.config.AppConstant.PRESS
import com.mivenex.switchpro.config.AppConstant.TIME
import com.mivenex.switchpro.config.AppConstant.UP
import io.github.controlwear.virtual.joystick.android.JoystickView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class GrandActivity:AppCompatActivity(),View.OnClickListener {
    /**
     * Action code stamped on new steps; it stays 0 until changeAction stores PRESS, UP or MOVE.
     */
    var action = 0
    var strength = 0
    var angle = 0
    var moveX = 0
    var moveY = 0
    /**
     * Passed by reference to GrandListAdapter, which reads this same list without copying it.
     */
    var grands = ArrayList<Grand>()
    var isLeftStick = true
    lateinit var adapter:GrandListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grand)

        findViewById<ImageView>(R.id.img_menu).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.btn_add).setOnClickListener(this)
        findViewById<Button>(R.id.btn_add_strick).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_left_strick).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_right_strick).setOnClickListener(this)

        val navDrawer = findViewById<NavigationView>(R.id.navigation_view)
        // Every leaf view inside the navigation drawer gets this activity as its click listener,
        // so tagged drawer items act as key inputs.
        setOnClick(navDrawer)

        adapter = GrandListAdapter(this,grands)
        findViewById<ListView>(R.id.ls_grand).adapter = adapter

        // 设置摇杆
        findViewById<JoystickView>(R.id.stick).setOnMoveListener(stickMoveListener)
        // Locked closed, so the user cannot swipe it open; openDrawer from img_menu or btn_add
        // still opens it from code.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    private val stickMoveListener= JoystickView.OnMoveListener{ angle, strength ->
        if(angle==0) return@OnMoveListener

        // Maps strength 0..100 to a radius of 0..2048 around the centre 2048. For example,
        // strength 50 at angle 90 gives radius 1024, newX 2048 and newY 3072.
        val radius = (strength*2048/100.0)
        val radian = (angle.toDouble()/180)*PI
        val newX = (cos(radian)*radius).toInt()+2048
        val newY = (radius*sin(radian)).toInt()+2048

        // Scale the offset from the stick centre down by 1.3
        moveX=((newX-2048)/1.3+2048).toInt()
        moveY=((newY-2048)/1.3+2048).toInt()
        // The qualified this is needed because the lambda parameters angle and strength shadow the
        // fields.
        this@GrandActivity.angle=angle
        this@GrandActivity.strength=strength

        findViewById<TextView>(R.id.tv_angle).text="Angle $angle"
        findViewById<TextView>(R.id.tv_strength).text="Strength $strength"
    }

    /**
     * Each key entry is followed by a 50 ms delay entry (action TIME).
     */
    private fun addGrand(action: Int, key: String) {
        var g = Grand(action)
        g.key = key
        grands.add(g)
        g = Grand(TIME)
        g.time = 50
        grands.add(g)
        adapter.notifyDataSetChanged()
    }

    /**
     * Recurses through ViewGroups and attaches the listener only to non-group views; the groups
     * themselves get none.
     */
    private fun setOnClick(parent: View) {
        if (parent is ViewGroup) {
            for (child in parent.children) {
                setOnClick(child)
            }
        } else {
            parent.setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        // Tagged views take priority over the id checks below. Their tags must be Strings, or the
        // cast throws.
        if (v?.tag !=null) {
            addGrand(this.action,v.tag as String)
        } else {
            when(v?.id){
                R.id.img_menu->
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
                R.id.btn_add->findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
                R.id.btn_add_strick->addStick()
                R.id.tv_press->changeAction(PRESS)
                R.id.tv_up->changeAction(UP)
                R.id.tv_move->changeAction(MOVE)
                R.id.tv_left_strick->isLeftStick = true
                R.id.tv_right_strick->isLeftStick = false
            }
        }
    }

    /**
     * Unlike addGrand, no delay step follows. If the joystick has not been moved yet, movex and
     * movey are both 0.
     */
    fun addStick(){
        val g = Grand(this.action)
        g.key = if(this.isLeftStick) "stick_left" else "stick_right"
        g.movex = this@GrandActivity.moveX
        g.movey = this@GrandActivity.moveY
        grands.add(g)
        adapter.notifyDataSetChanged()
    }

    private fun changeAction(action: Int) {
        // Both panels are first made visible and all three tabs reset to white. The selected case
        // then hides one panel and highlights its tab. Any other value leaves both panels shown
        // and no tab highlighted.
        val table = findViewById<TableLayout>(R.id.table)
        table.visibility = View.VISIBLE
        val stick = findViewById<LinearLayout>(R.id.lin_move)
        stick.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_press).setBackgroundColor(Color.parseColor("#FFFFFF"))
        findViewById<TextView>(R.id.tv_move).setBackgroundColor(Color.parseColor("#FFFFFF"))
        findViewById<TextView>(R.id.tv_up).setBackgroundColor(Color.parseColor("#FFFFFF"))
        when (action) {
            PRESS -> {
                stick.visibility = View.GONE
                findViewById<TextView>(R.id.tv_press).setBackgroundColor(Color.parseColor("#ccddcc"))
            }
            UP -> {
                stick.visibility = View.GONE
                findViewById<TextView>(R.id.tv_up).setBackgroundColor(Color.parseColor("#ccddcc"))
            }
            MOVE -> {
                table.visibility = View.GONE
                findViewById<TextView>(R.id.tv_move).setBackgroundColor(Color.parseColor("#ccddcc"))
            }
        }
        // Stored last; later addGrand and addStick calls pick it up.
        this@GrandActivity.action = action
    }
}
