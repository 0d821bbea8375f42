/*
 * Renders the shared Grand list as one text row per step. Delay steps use a time layout that shows
 * seconds, and other steps show an action label plus the key name.
 */
package com.mivenex.switchpro.ui.grand

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.mivenex.switchpro.R
import com.mivenex.switchpro.config.AppConstant.TIME

class GrandListAdapter : BaseAdapter {

    private var activity: Activity
    private var items: List<Grand>
    /**
     * Indexed directly by Grand.action, so non-TIME action codes must be 0, 1 or 2, or getView
     * throws.
     */
    val actions = listOf("按下","松开","移动")
    constructor(activity: Activity, items: List<Grand>){
        this.activity = activity
        this.items = items
    }

    override fun getItem(position: Int): Grand {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A new view is inflated on every call and convertView is not reused. Inflating with a null
     * root is the reason the InflateParams lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var g = items[position]
        val layout_id = if(g.action==TIME) R.layout.grand_time_layout else R.layout.grand_action_layout

        val inflater:LayoutInflater = activity.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater

        var view:View = inflater.inflate(layout_id, null)

        if (g.action==TIME) {
            val tvContent: TextView? = view.findViewById(R.id.tv_content)
            if (tvContent != null) {
                // Converts milliseconds to seconds: 50 becomes "0.050s". Formatting uses the
                // default locale, so the separator may be a comma.
                tvContent.text = String.format("%.3f", g.time.toFloat()/1000.0)+"s"
            }
        } else {
            val tvContent: TextView? = view.findViewById(R.id.tv_content)
            if (tvContent != null) {
                // Action 0 with key "A" gives "按下 A 按钮". Stick steps show their stick_left or
                // stick_right key here.
                tvContent.text = actions[g.action] + " " + g.key + " 按钮"
            }
        }

        return view
    }
}
