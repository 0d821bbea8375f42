// Stand-in for razerdp.basepopup.BasePopupWindow 2.x (the served 3.x has another API): a full-window
// android.widget.PopupWindow whose content the subclass builds when it is first shown.
package razerdp.basepopup

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

abstract class BasePopupWindow(private val context: Context) {
    private val window = PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    private var gravity = Gravity.CENTER

    abstract fun onCreateContentView(): View

    fun createPopupById(layoutId: Int): View = LayoutInflater.from(getContext()).inflate(layoutId, null)

    /** The stand-in draws no blur. */
    fun setBlurBackgroundEnable(enable: Boolean): BasePopupWindow = this

    fun setPopupGravity(gravity: Int): BasePopupWindow = apply { this.gravity = gravity }

    fun setOnDismissListener(listener: OnDismissListener?): BasePopupWindow = apply { window.setOnDismissListener(listener) }

    fun showPopupWindow(anchor: View) {
        if (window.contentView == null) window.contentView = onCreateContentView()
        window.showAtLocation(anchor, gravity, 0, 0)
    }

    open fun getContext(): Context = context

    open fun dismiss() = window.dismiss()

    abstract class OnDismissListener : PopupWindow.OnDismissListener
}
