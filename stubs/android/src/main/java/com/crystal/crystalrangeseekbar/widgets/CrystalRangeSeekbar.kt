// Stand-in for Crystal Range Seekbar's CrystalRangeSeekbar: a plain bar with two draggable thumbs.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener

/**
 * Draws a grey bar with a teal span and two round thumbs between the values given to setMinValue
 * and setMaxValue. apply() clamps the start values into that range and reports them to the
 * listener. A touch moves the nearer thumb, never past the other one, and reports each move.
 * Attributes in XML are not read here, unlike the library's widget, which takes its values and
 * colours from them.
 */
class CrystalRangeSeekbar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val thumbRadius = 12 * resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = thumbRadius / 3 }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 150, 136); strokeWidth = thumbRadius / 3 }
    private var absoluteMin = 0f
    private var absoluteMax = 100f
    private var minStart = 0f
    private var maxStart = 100f
    private var selectedMin = 0f
    private var selectedMax = 100f
    private var draggingMin: Boolean? = null
    private var listener: OnRangeSeekbarChangeListener? = null

    val selectedMinValue: Number get() = selectedMin
    val selectedMaxValue: Number get() = selectedMax

    fun setMinValue(minValue: Float): CrystalRangeSeekbar {
        absoluteMin = minValue
        return this
    }

    fun setMaxValue(maxValue: Float): CrystalRangeSeekbar {
        absoluteMax = maxValue
        return this
    }

    fun setMinStartValue(minStartValue: Float): CrystalRangeSeekbar {
        minStart = minStartValue
        return this
    }

    fun setMaxStartValue(maxStartValue: Float): CrystalRangeSeekbar {
        maxStart = maxStartValue
        return this
    }

    fun apply() {
        selectedMin = minStart.coerceIn(absoluteMin, absoluteMax)
        selectedMax = maxStart.coerceIn(selectedMin, absoluteMax)
        notifyChanged()
    }

    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener) {
        this.listener = listener
    }

    private fun notifyChanged() {
        listener?.valueChanged(selectedMin, selectedMax)
        invalidate()
    }

    private fun xOf(value: Float): Float =
        thumbRadius + (width - 2 * thumbRadius) * (value - absoluteMin) / (absoluteMax - absoluteMin)

    private fun valueOf(x: Float): Float =
        (absoluteMin + (x - thumbRadius) / (width - 2 * thumbRadius) * (absoluteMax - absoluteMin)).coerceIn(absoluteMin, absoluteMax)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((4 * thumbRadius).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(thumbRadius, y, width - thumbRadius, y, barPaint)
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, rangePaint)
        canvas.drawCircle(xOf(selectedMin), y, thumbRadius, rangePaint)
        canvas.drawCircle(xOf(selectedMax), y, thumbRadius, rangePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val toMin = Math.abs(event.x - xOf(selectedMin))
                val toMax = Math.abs(event.x - xOf(selectedMax))
                draggingMin = toMin < toMax || (toMin == toMax && event.x < xOf(selectedMin))
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val value = valueOf(event.x)
                when (draggingMin) {
                    true -> selectedMin = value.coerceAtMost(selectedMax)
                    false -> selectedMax = value.coerceAtLeast(selectedMin)
                    null -> return true
                }
                notifyChanged()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> draggingMin = null
        }
        return true
    }
}
