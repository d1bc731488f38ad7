package com.valvirix.sactin.Attendance

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.valvirix.sactin.R

/**
 * A horizontal bar split into present, late and absent segments, in that order from the left, each
 * as wide as its share of the total. What is left of the total stays grey. Example: total 10,
 * present 6, late 1, absent 3 fills 60%, 10% and 30%.
 */
class StackedProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var total = 0
    private var present = 0
    private var late = 0
    private var absent = 0
    private val paint = Paint()

    fun setTotal_Progress(value: Int) { total = value; invalidate() }
    fun setPresent_progress(value: Int) { present = value; invalidate() }
    fun setLate_progress(value: Int) { late = value; invalidate() }
    fun setAbsent_progress(value: Int) { absent = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawSegment(canvas, 0f, width.toFloat(), R.color.grey_default)
        if (total <= 0) return
        var left = drawSegment(canvas, 0f, width.toFloat() * present / total, R.color.green_present)
        left = drawSegment(canvas, left, width.toFloat() * late / total, R.color.yellow_late)
        drawSegment(canvas, left, width.toFloat() * absent / total, R.color.red_absent)
    }

    private fun drawSegment(canvas: Canvas, left: Float, segmentWidth: Float, color: Int): Float {
        paint.color = ContextCompat.getColor(context, color)
        val right = minOf(left + segmentWidth, width.toFloat())
        canvas.drawRect(left, 0f, right, height.toFloat(), paint)
        return right
    }
}
