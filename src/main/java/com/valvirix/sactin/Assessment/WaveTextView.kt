package com.valvirix.sactin.Assessment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StyleRes

/**
 * A help bubble shown under an anchor view: the text, then the final text, in a TextView styled
 * by style. offset is the gap below the anchor in dp. Tapping the text calls the listener set with
 * setOnTapTextClickListener.
 */
class WaveTextView(
    context: Context,
    private val anchor: View?,
    private val offset: Int,
    private val text: String,
    @StyleRes style: Int
) {
    private val textView = TextView(context, null, 0, style)
    private val popupWindow = PopupWindow(
        textView,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    init {
        textView.text = text
    }

    fun setFinalText(finalText: String) {
        textView.text = text + "\n" + finalText
    }

    fun setOnTapTextClickListener(listener: View.OnClickListener) {
        textView.setOnClickListener(listener)
    }

    fun show() {
        if (anchor != null) {
            val dp = anchor.resources.displayMetrics.density
            popupWindow.showAsDropDown(anchor, 0, (offset * dp).toInt())
        }
    }

    fun hide() {
        popupWindow.dismiss()
    }
}
