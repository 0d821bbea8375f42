/*
 * Builds an on-screen gamepad from lists of button records stored as JSON in private shared
 * preferences, placing each control at absolute pixel coordinates inside one root RelativeLayout.
 * onCreate must run first to capture the real display size and the preferences; init then seeds
 * default layouts under "model2" and "model3" only when those keys are empty, and changePadModel
 * loads one layout, clears the root and redraws it. drawPadButton sends each record, by tag, to
 * one of four builders that create image, text or joystick views. The builders attach whatever
 * listener fields the host has set, and tag each touchable view so the listeners can tell which
 * button fired.
 */
package com.mivenex.switchpro.ui.gamepad

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivenex.switchpro.R
import com.mivenex.switchpro.domain.PadButton
import com.mivenex.switchpro.util.DipPxUtils.dip2px
import com.mumumusuc.joycon.Joycon
import io.github.controlwear.virtual.joystick.android.JoystickView
import android.content.SharedPreferences
import java.util.Locale

class GamePadFragment : Fragment() {
    private var mParam1: String? = null
    private var mParam2: String? = null
    /**
     * Root container that every generated control is added to. It is assigned in onCreateView, so
     * changePadModel and changeBgColor need the view to exist first.
     */
    lateinit var body: RelativeLayout
    /**
     * Full display size in pixels, filled in onCreate. init multiplies it by fractions to place
     * the defaults; for example, 0.8 of a 2400-pixel width puts a column at x = 1920.
     */
    val outSize = Point()
    /**
     * Working list of button records. init reuses it as scratch space for both default layouts,
     * and changePadModel replaces it with the loaded layout.
     */
    lateinit var padButtons:ArrayList<PadButton>
    lateinit var sharedPreferences: SharedPreferences
    /**
     * These listener fields are read only when a control is built. Setting them after
     * changePadModel has drawn a layout does not change the views already on screen.
     */
    internal var onLeftStickMove: JoystickView.OnMoveListener? = null
    internal var onRightStickMove: JoystickView.OnMoveListener? = null
    internal var onTouchListener: View.OnTouchListener? = null
    internal var onClickListener: View.OnClickListener? = null
    internal var onLongClickListener: View.OnLongClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment is not attached to an activity when it is created.
        val activity = activity!!
        val wm = activity.windowManager
        // Uses the real display size, not the app window size, so positions are fractions of the
        // whole screen.
        wm.defaultDisplay.getRealSize(outSize)
        // The file named "data" holds each layout as a JSON string under the key "model" followed
        // by its index.
        sharedPreferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_game_pad, container, false)
        body = view.findViewById(R.id.root)
        return view
    }


    fun changePadModel(index:Int){
        // Index 1 hides the pad entirely instead of loading a stored layout.
        if(index == 1){
            body.visibility = View.GONE
        }else{
            body.visibility = View.VISIBLE
            padButtons = ArrayList()
            val type = object : TypeToken<ArrayList<PadButton>>() {}.type
            val gson = Gson()
            // Expects a layout to have been saved under this index already; init does that for 2
            // and 3.
            padButtons = gson.fromJson(sharedPreferences.getString("model$index", ""), type)
            // Old controls are removed first, so switching layouts does not stack one layout on
            // another.
            body.removeAllViews()
            drawPadButton()
        }

    }

    fun init(){
        padButtons = arrayListOf()

        val padModel2 = sharedPreferences.getString("model2","")
        // Defaults are written only when the key is missing or empty, so a layout that is already
        // saved is never overwritten.
        if(padModel2!!.isEmpty()){
            // Offsets combine a screen fraction with dip2px amounts. For example, DOWN sits at x =
            // 0.8 × width + dip2px(50) and y = 0.5 × height − dip2px(20); with a height of 1080
            // that is 540 − dip2px(20).
            padButtons.addAll(arrayOf(
                    PadButton("DOWN",dip2px(activity, 50f),(outSize.x * 0.8).toFloat()+dip2px(activity, 50f),(outSize.y*0.5).toFloat()-dip2px(activity, 20f),false),
                    PadButton("RIGHT",dip2px(activity, 50f),(outSize.x * 0.8).toFloat(), (outSize.y*0.5).toFloat()-dip2px(activity, 90f),true),
                    PadButton("LEFT",dip2px(activity, 50f),(outSize.x * 0.8).toFloat(),(outSize.y*0.5).toFloat()+dip2px(activity, 30f),true),
                    PadButton("UP",dip2px(activity, 50f),(outSize.x * 0.8).toFloat()-dip2px(activity, 70f),(outSize.y*0.5).toFloat()-dip2px(activity, 20f),false),
                    PadButton("stick_left",dip2px(activity, 150f),(outSize.x * 0.1).toFloat(),(outSize.y*0.5).toFloat()-dip2px(activity, 60f)),
                    PadButton("LS",dip2px(activity, 45f),(outSize.x * 0.05).toFloat(),(outSize.y*0.9).toFloat()-dip2px(activity, 60f)),
                    PadButton("LSL",dip2px(activity, 64f),(outSize.x * 0.1).toFloat(),dip2px(activity, 10f).toFloat()),
                    PadButton("LSR",dip2px(activity, 64f),(outSize.x * 0.9).toFloat()-dip2px(activity, 147.2f),dip2px(activity, 10f).toFloat()),
                    PadButton("-",dip2px(activity, 45f),(outSize.x * 0.5).toFloat()-dip2px(activity, 90f),(outSize.y*0.5).toFloat()+dip2px(activity, 60f)),
                    PadButton("CAP",dip2px(activity, 45f),(outSize.x * 0.5).toFloat()+dip2px(activity, 45f),(outSize.y*0.5).toFloat()+dip2px(activity, 60f))
            ))
            // Saves the default layout as a JSON array, which changePadModel later reads back with
            // the matching TypeToken.
            val editor1 = sharedPreferences.edit()
            val gson = Gson()
            val json = gson.toJson(padButtons)
            editor1.putString("model2", json).apply()
        }

        // Clearing stops the model3 defaults from also containing the model2 buttons.
        padButtons.clear()
        val padModel3 = sharedPreferences.getString("model3","")
        if(padModel3!!.isEmpty()){
            padButtons.addAll(arrayOf(
                    PadButton("X",dip2px(activity, 60f),(outSize.x * 0.8).toFloat()+dip2px(activity, 60f),(outSize.y*0.5).toFloat()-dip2px(activity, 30f)),
                    PadButton("Y",dip2px(activity, 60f),(outSize.x * 0.8).toFloat(), (outSize.y*0.5).toFloat()-dip2px(activity, 90f)),
                    PadButton("A",dip2px(activity, 60f),(outSize.x * 0.8).toFloat(),(outSize.y*0.5).toFloat()+dip2px(activity, 30f)),
                    PadButton("B",dip2px(activity, 60f),(outSize.x * 0.8).toFloat()-dip2px(activity, 60f),(outSize.y*0.5).toFloat()-dip2px(activity, 30f)),
                    PadButton("stick_right",dip2px(activity, 150f),(outSize.x * 0.1).toFloat(),(outSize.y*0.5).toFloat()-dip2px(activity, 60f)),
                    PadButton("RS",dip2px(activity, 45f),(outSize.x * 0.05).toFloat(),(outSize.y*0.9).toFloat()-dip2px(activity, 60f)),
                    PadButton("RSL",dip2px(activity, 64f),(outSize.x * 0.1).toFloat(),dip2px(activity, 10f).toFloat()),
                    PadButton("RSR",dip2px(activity, 64f),(outSize.x * 0.9).toFloat()-dip2px(activity, 147.2f),dip2px(activity, 10f).toFloat()),
                    PadButton("+",dip2px(activity, 45f),(outSize.x * 0.5).toFloat()-dip2px(activity, 90f),(outSize.y*0.5).toFloat()+dip2px(activity, 60f)),
                    PadButton("HOME",dip2px(activity, 45f),(outSize.x * 0.5).toFloat()+dip2px(activity, 45f),(outSize.y*0.5).toFloat()+dip2px(activity, 60f))
            ))
            val editor1 = sharedPreferences.edit()
            val gson = Gson()
            val json = gson.toJson(padButtons)
            editor1.putString("model3", json).apply()
        }


    }


    fun changeBgColor(@ColorRes color:Int){
        // Takes a color resource id, not a packed ARGB value.
        body.setBackgroundColor(resources.getColor(color))
    }

    private fun drawPadButton(){
        // List order is the order of addView, so later entries are drawn above earlier ones where
        // they overlap.
        for (item in padButtons){
            // Tags with no branch here are skipped without any view being created.
            when(item.getTag()) {
                "stick_left"-> addStick("stick_left", true, item.getSize(), item.getX(), item.getY())
                "stick_right"-> addStick("stick_right", false, item.getSize(), item.getX(), item.getY())
                "L"->addRectButtonWithText(item.getTag(), item.getSize(),item.getX(),item.getY())
                "R"->addRectButtonWithText(item.getTag(), item.getSize(),item.getX(),item.getY())
                "ZL"->addRectButtonWithText(item.getTag(), item.getSize(),item.getX(),item.getY())
                "ZR"->addRectButtonWithText(item.getTag(), item.getSize(),item.getX(),item.getY())
                "LSL"->addRectButtonWithText(item.getTag(), item.getSize(),item.getX(),item.getY())
                "LSR"->addRectButtonWithText(item.getTag(), item.getSize(),item.getX(),item.getY())
                "RSL"->addRectButtonWithText(item.getTag(), item.getSize(),item.getX(),item.getY())
                "RSR"->addRectButtonWithText(item.getTag(), item.getSize(),item.getX(),item.getY())
                "UP"->addRectButton(item.getTag(), item.isVertical(), item.getSize(), item.getX(),item.getY())
                "DOWN"->addRectButton(item.getTag(), item.isVertical(), item.getSize(),item.getX(),item.getY())
                "LEFT"->addRectButton(item.getTag(), item.isVertical(), item.getSize(), item.getX(),item.getY())
                "RIGHT"->addRectButton(item.getTag(), item.isVertical(), item.getSize(),item.getX(),item.getY())
                "LS"->addCircleButtonWithText(item.getTag(), R.color.button_green, item.getSize(), item.getX(), item.getY())
                "RS"->addCircleButtonWithText(item.getTag(), R.color.button_green, item.getSize(), item.getX(), item.getY())
                "X"->addCircleButtonWithText(item.getTag(), R.color.button_green, item.getSize(), item.getX(), item.getY())
                "Y"->addCircleButtonWithText(item.getTag(), R.color.button_green, item.getSize(), item.getX(), item.getY())
                "A"->addCircleButtonWithText(item.getTag(), R.color.button_green, item.getSize(), item.getX(), item.getY())
                "B"->addCircleButtonWithText(item.getTag(), R.color.button_green, item.getSize(), item.getX(), item.getY())
                "+"->addCircleButtonWithText(item.getTag(), R.color.white, item.getSize(), item.getX(), item.getY())
                "-"->addCircleButtonWithText(item.getTag(), R.color.white, item.getSize(), item.getX(), item.getY())
                "HOME"->addCircleButtonWithIcon(item.getTag(), R.drawable.home, item.getSize(), item.getX(), item.getY())
                "CAP"->addCircleButtonWithIcon(item.getTag(), R.drawable.point, item.getSize(), item.getX(), item.getY())
                "key1"->addCircleButtonWithText(item.getTag(), R.color.bg_green, item.getSize(), item.getX(), item.getY())
                "key2"->addCircleButtonWithText(item.getTag(), R.color.bg_green, item.getSize(), item.getX(), item.getY())
                "key3"->addCircleButtonWithText(item.getTag(), R.color.bg_green, item.getSize(), item.getX(), item.getY())
            }
        }
    }

    /**
     * Builds a round button: a background image with a centered label in its text color. Non-"key"
     * tags are wired as touch-driven buttons, and "key" tags are wired for click and long click.
     */
    private fun addCircleButtonWithText(tag: String, @ColorRes color: Int,  size: Int, x: Float, y: Float) {
        val frameLayout = RelativeLayout(activity)
        val imageView = ImageView(activity)
        val textView = TextView(activity)
        textView.text = tag
        // Labels for "key" buttons drop the prefix, so "key1" shows "1".
        if(tag.startsWith("key")){
            textView.text = tag.replace("key","")
        }

        imageView.setImageDrawable(resources.getDrawable(R.drawable.button))
        frameLayout.addView(imageView)
        frameLayout.addView(textView)
        body.addView(frameLayout)

        //布局属性
        val imGp = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(imageView.layoutParams))
        imGp.width = size
        imGp.height = size
        imageView.layoutParams = imGp //改变大小

        //文字部分的属性
        val tvGp = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(textView.layoutParams))
        tvGp.addRule(RelativeLayout.CENTER_IN_PARENT)
        textView.layoutParams = tvGp //居中
        textView.textSize = dip2px(activity, 6f).toFloat()
        textView.setTextColor(resources.getColor(color))

        // Non-key tags must match a Joycon.NsButton name, or valueOf throws. "-" and "+" are
        // mapped to MINUS and PLUS because their tags are symbols.
        if(!tag.startsWith("key")){
            when(tag){
                "-"->imageView.tag = Joycon.NsButton.valueOf("MINUS")
                "+"->imageView.tag = Joycon.NsButton.valueOf("PLUS")
                else->imageView.tag = Joycon.NsButton.valueOf(tag)
            }
            imageView.setOnTouchListener(onTouchListener)


        }else{
            // Key buttons keep their plain string tag, so the click handlers see the tag rather
            // than an NsButton.
            imageView.tag=tag;
            imageView.setOnClickListener (onClickListener)
            imageView.setOnLongClickListener (onLongClickListener)
        }

        // The wrapper layout is moved, not the image, so the background and the label stay
        // together. Children of a RelativeLayout start at the top-left, so x and y act as absolute
        // coordinates.
        frameLayout.x = x //改变位置
        frameLayout.y = y
    }

    private fun addRectButtonWithText(tag: String, size: Int, x: Float, y: Float) {
        val frameLayout = RelativeLayout(activity)
        val imageView = ImageView(activity)
        val textView = TextView(activity)
        // Labels are shown in uppercase, while the original tag is still used for the NsButton
        // lookup.
        textView.text = tag.uppercase(Locale.getDefault())
        imageView.setImageDrawable(resources.getDrawable(R.drawable.zl_bg))
        frameLayout.addView(imageView)
        frameLayout.addView(textView)

        //布局属性
        val imGp = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(imageView.layoutParams))
        // The width is 2.3 times the height. A size of dip2px(64) therefore gives about
        // dip2px(147.2) wide, the same amount init subtracts to place LSR and RSR near 0.9 of the
        // screen width.
        imGp.width = (size * 2.3).toInt()
        imGp.height = size
        imageView.layoutParams = imGp //改变大小

        //文字部分的属性
        val tvGp = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(textView.layoutParams))
        tvGp.addRule(RelativeLayout.CENTER_IN_PARENT)
        textView.layoutParams = tvGp //居中
        textView.textSize = dip2px(activity, 6f).toFloat()
        textView.setTextColor(resources.getColor(R.color.button_green))
        body.addView(frameLayout)
        imageView.setOnTouchListener(onTouchListener)
        frameLayout.x = x //改变位置
        frameLayout.y = y
        // The tag must name an NsButton, or valueOf throws.
        imageView.tag = Joycon.NsButton.valueOf(tag)
    }

    private fun addRectButton(tag: String, isVertical: Boolean, size: Int, x: Float, y: Float) {
        val imageView = ImageView(activity)
        // The default layout marks LEFT and RIGHT as vertical and UP and DOWN as horizontal.
        imageView.setImageDrawable(resources.getDrawable(if(isVertical) R.drawable.box_button_vertical else R.drawable.box_button))
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        // Looks up the root by its id through requireView instead of using body.
        requireView().findViewById<RelativeLayout>(R.id.root).addView(imageView)

        //布局属性
        val imGp = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(imageView.layoutParams))
        // The long side is 1.4 times size. For a size of 50, a vertical button is 50 wide and 70
        // tall, and a horizontal one is 70 wide and 50 tall.
        imGp.width = if(isVertical) size else (size * 1.4).toInt()
        imGp.height = if(isVertical) (size * 1.4).toInt() else size
        imageView.layoutParams = imGp //改变大小
        imageView.setOnTouchListener(onTouchListener)
        imageView.tag = Joycon.NsButton.valueOf(tag)
        // There is no wrapper here, so the ImageView itself is positioned.
        imageView.x = x //改变位置
        imageView.y = y
    }

    private fun addStick(tag: String, isLeft: Boolean, size: Int, x: Float, y: Float) {
        val stick = JoystickView(activity)
        // The padding is in raw pixels, not dip.
        stick.setPadding(5, 5, 5, 5)
        stick.background = resources.getDrawable(R.drawable.button)
        body.addView(stick)

        //布局属性
        val imGp = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(stick.layoutParams))
        imGp.width = size
        imGp.height = size
        stick.layoutParams = imGp //改变大小

        // Left and right sticks report through separate listeners, chosen by isLeft.
        if(isLeft){
            stick.setOnMoveListener(onLeftStickMove)
        }else{
            stick.setOnMoveListener(onRightStickMove)
        }

        // Sticks keep their string tag; they are not mapped to an NsButton.
        stick.tag = tag
        stick.x = x //改变位置
        stick.y = y
    }

    private fun addCircleButtonWithIcon(tag: String, @DrawableRes drawableId: Int, size: Int, x: Float, y: Float) {
        val frameLayout = RelativeLayout(activity)
        val icon = ImageView(activity)
        val imageView = ImageView(activity)
        icon.setImageDrawable(resources.getDrawable(drawableId))
        // Tints the icon light gray so it stands out on the button background.
        icon.setColorFilter(Color.parseColor("#dcdcdc"))
        imageView.setImageDrawable(resources.getDrawable(R.drawable.button))
        frameLayout.addView(imageView)
        frameLayout.addView(icon)

        //布局属性
        val imGp = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(imageView.layoutParams))
        imGp.width = size
        imGp.height = size
        imageView.layoutParams = imGp //改变大小

        //图标部分的属性
        val ivGp = RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams(icon.layoutParams))
        ivGp.addRule(RelativeLayout.CENTER_IN_PARENT)
        // The icon stays 20 dip square at any button size.
        ivGp.width = dip2px(activity, 20f)
        ivGp.height = dip2px(activity, 20f)
        icon.layoutParams = ivGp //居中
        body.addView(frameLayout)
        imageView.setOnTouchListener(onTouchListener)
        // HOME and CAP rely on NsButton having entries with exactly these names.
        imageView.tag = Joycon.NsButton.valueOf(tag)
        frameLayout.x = x //改变位置
        frameLayout.y = y
    }


}
