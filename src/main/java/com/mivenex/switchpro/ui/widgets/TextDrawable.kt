package com.mivenex.switchpro.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A menu item: text with optional compound drawables.
 */
class TextDrawable(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
