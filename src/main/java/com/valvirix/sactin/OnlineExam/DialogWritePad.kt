/*
 * Adds a PadView into layoutPad. PadView collects every stroke into one Path and redraws it on
 * each touch. On Done, the dialog checks that something is drawn and that the view has a size,
 * renders the view into a bitmap, and calls the target fragment's onActivityResult directly before
 * dismissing. The Path belongs to the PadView created with each view, so a recreated dialog starts
 * blank.
 */
package com.valvirix.sactin.OnlineExam

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.valvirix.sactin.R

/**
 * A pad to write or draw a question by hand. Done hands the drawing as a Bitmap extra "drawing"
 * to the target fragment's onActivityResult with the target request code; nothing drawn, or
 * Cancel, just closes it.
 */
class DialogWritePad : DialogFragment() {

    private var padView: PadView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_write_pad, container, false)
        // The inflater's context is used so that the pad picks up the dialog's theme.
        padView = PadView(inflater.context)
        view.findViewById<FrameLayout>(R.id.layoutPad).addView(padView)
        view.findViewById<Button>(R.id.buttonClear).setOnClickListener { padView?.clear() }
        view.findViewById<Button>(R.id.buttonCancel).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.buttonDone).setOnClickListener {
            val pad = padView
            // An empty path sends nothing back. A zero width or height would make
            // Bitmap.createBitmap throw, so that case is skipped too.
            if (pad != null && !pad.path.isEmpty && pad.width > 0 && pad.height > 0) {
                val intent = Intent().putExtra("drawing", pad.getBitmap())
                // This is a direct method call, so the Intent and its bitmap reach the target
                // without being parceled; with no target fragment, the drawing is simply
                // discarded.
                targetFragment?.onActivityResult(targetRequestCode, RESULT_OK, intent)
            }
            dismiss()
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // The size is set in onStart, once the dialog's window exists: full width, with the height
        // of the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Draws the finger's strokes in black on white.
     */
    class PadView(context: Context) : View(context) {
        /**
         * path is public so that Done can test whether anything was drawn.
         */
        val path = Path()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            // The stroke is 4 dp; for example, a density of 2.0 gives 8 px.
            strokeWidth = 4 * context.resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            // The white fill is painted here rather than as a background, so getBitmap's output is
            // white where nothing is drawn instead of transparent.
            canvas.drawColor(Color.WHITE)
            canvas.drawPath(path, paint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                // Each finger-down starts a new subpath, so separate strokes are not joined
                // together; other actions, such as a cancel, add no point.
                MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> path.lineTo(event.x, event.y)
            }
            invalidate()
            // Returning true claims the gesture, so the later move and up events reach this view.
            return true
        }

        fun clear() {
            path.reset()
            invalidate()
        }

        fun getBitmap(): Bitmap {
            // The bitmap matches the view's current size, and draw runs onDraw onto it.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            return bitmap
        }
    }
}
