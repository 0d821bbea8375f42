/*
 * Builds a popup menu on BasePopupWindow and turns taps into calls on an optional MenuListener.
 * Menu items call the listener and hide the theme row. The theme item shows that row instead. Any
 * other view that uses this class as its click listener (the children of the theme row) counts as
 * a colour swatch: it sets the app-wide theme colour and closes the popup. Every dismissal also
 * notifies the listener.
 */
package com.mivenex.switchpro.ui.widgets

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.children
import com.mivenex.switchpro.MenuListener
import com.mivenex.switchpro.R
import com.mivenex.switchpro.config.AppConstant
import razerdp.basepopup.BasePopupWindow

class MenuPopup(private val context: Context) : BasePopupWindow(context), View.OnClickListener {
  var linTheme: LinearLayout? = null

  /** 最后一次选择的颜色 */
  var lastSelectorView: View? = null

  override fun onCreateContentView(): View {
    val view = createPopupById(R.layout.menu_popur)
    view.findViewById<TextDrawable>(R.id.tv_reconnect).setOnClickListener(this)
    view.findViewById<TextDrawable>(R.id.tv_theme).setOnClickListener(this)
    view.findViewById<TextDrawable>(R.id.tv_about).setOnClickListener(this)
    view.findViewById<TextDrawable>(R.id.tv_disconnect).setOnClickListener(this)
    view.findViewById<TextDrawable>(R.id.tv_repeating).setOnClickListener(this)
    view.findViewById<TextDrawable>(R.id.tv_longpress).setOnClickListener(this)
    view.findViewById<TextDrawable>(R.id.tv_device_type).setOnClickListener(this)
    view.findViewById<TextDrawable>(R.id.tv_diy).setOnClickListener(this)
    view.findViewById<TextDrawable>(R.id.tv_macro).setOnClickListener(this)
    view.findViewById<RelativeLayout>(R.id.re_).setOnClickListener(this)

    linTheme = view.findViewById(R.id.lin_theme)
    // Every child of lin_theme gets this listener, so swatch taps fall through to the else branch
    // of onClick. The !! throws if the layout has no lin_theme.
    linTheme!!.children.forEach {
      it.setOnClickListener(this)
    }
    return view
  }

  var menuListener: MenuListener? = null

  override fun onClick(v: View) {
    // Each item branch calls the listener first and then collapses the theme row, so the row stays
    // visible only until another item is tapped.
    when (v.id) {
      R.id.tv_longpress -> {
        menuListener?.onLongPress();linTheme?.visibility = View.GONE
      }

      R.id.tv_reconnect -> {
        menuListener?.onReConnect();linTheme?.visibility = View.GONE
      }

      R.id.tv_theme -> {
        linTheme?.visibility = View.VISIBLE
      }

      R.id.tv_about -> {
        menuListener?.onAbout();linTheme?.visibility = View.GONE
      }

      R.id.tv_disconnect -> {
        menuListener?.onDisConnect();linTheme?.visibility = View.GONE
      }

      R.id.tv_repeating -> {
        menuListener?.onRepeating();linTheme?.visibility = View.GONE
      }

      R.id.tv_device_type -> {
        menuListener?.onDeviceTypeTap();linTheme?.visibility = View.GONE
      }

      R.id.tv_diy -> {
        menuListener?.diy();linTheme?.visibility = View.GONE
      }

      R.id.tv_macro -> {
        menuListener?.onMacro();linTheme?.visibility = View.GONE
      }

      R.id.re_ -> dismiss()

      else -> {
        // Each swatch's tag must be a String key of themeColors. A non-String tag or an unknown
        // key throws here.
        AppConstant.currentThemeColorStr = v.tag as String
        AppConstant.currentThemeColor = AppConstant.themeColors[v.tag as String]!!
        // Reset the old swatch to 1F before growing the new one to 1.2F, so at most one swatch
        // looks selected. Tapping the same swatch twice leaves it at 1.2F.
        lastSelectorView?.scaleX = 1F
        lastSelectorView?.scaleY = 1F
        v.scaleX = 1.2F
        v.scaleY = 1.2F
        lastSelectorView = v
        dismiss()
      }
    }
  }

  override fun getContext(): Context {
    return context
  }

  /**
   * Both the re_ tap and swatch selection close through here, so the listener hears of dismissal
   * after the window itself has closed.
   */
  override fun dismiss() {
    super.dismiss()
    menuListener?.dismiss()
  }
}
