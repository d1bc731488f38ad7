package com.valvirix.sactin.Common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.valvirix.sactin.R

/**
 * Grid lines for a grid of spanCount columns: mode HORIZONTAL (0) draws a line under each cell,
 * mode VERTICAL (1) a line between neighbouring columns.
 */
class DividerGridDecoration(context: Context, private val mode: Int, private val spanCount: Int) :
    RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.divider)
        strokeWidth = context.resources.displayMetrics.density
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (mode == HORIZONTAL) {
                val y = child.bottom.toFloat()
                c.drawLine(child.left.toFloat(), y, child.right.toFloat(), y, paint)
            } else if (parent.getChildAdapterPosition(child) % spanCount != spanCount - 1) {
                // The last column has no neighbour on its right.
                val x = child.right.toFloat()
                c.drawLine(x, child.top.toFloat(), x, child.bottom.toFloat(), paint)
            }
        }
    }

    companion object {
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
