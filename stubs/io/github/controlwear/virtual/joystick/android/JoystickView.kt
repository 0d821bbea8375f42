// Stand-in for the virtual joystick widget (io.github.controlwear.virtual.joystick.android), which no
// registry serves: a ring with a knob that reports the touch as an angle and a strength.
package io.github.controlwear.virtual.joystick.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Turns each touch into an angle and a strength for the listener and draws the knob clamped inside
 * the ring; here attrs are never read and the colors are fixed grays, unlike the library view,
 * which styles itself from XML attributes.
 */
class JoystickView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : View(context, attrs) {
    fun interface OnMoveListener {
        /** angle: 0..359 degrees counter-clockwise from the right, up = 90; strength: 0..100. */
        fun onMove(angle: Int, strength: Int)
    }

    private var listener: OnMoveListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var knobX = 0f
    private var knobY = 0f

    fun setOnMoveListener(listener: OnMoveListener?) {
        this.listener = listener
    }

    private val radius get() = min(width, height) / 2f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var dx = event.x - width / 2f
        var dy = event.y - height / 2f
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            dx = 0f
            dy = 0f
        }
        val distance = hypot(dx, dy)
        val strength = if (distance == 0f) 0 else min(100, (distance / radius * 100).toInt())
        val angle = if (distance == 0f) 0 else (Math.toDegrees(atan2(-dy, dx).toDouble()).toInt() + 360) % 360
        val scale = if (distance > radius) radius / distance else 1f
        knobX = dx * scale
        knobY = dy * scale
        invalidate()
        listener?.onMove(angle, strength)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 10
        paint.color = Color.LTGRAY
        canvas.drawCircle(width / 2f, height / 2f, radius * 0.95f, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.DKGRAY
        canvas.drawCircle(width / 2f + knobX, height / 2f + knobY, radius / 3, paint)
    }
}
