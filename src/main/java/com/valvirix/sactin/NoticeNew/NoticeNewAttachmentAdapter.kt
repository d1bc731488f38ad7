package com.valvirix.sactin.NoticeNew

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R

/**
 * Lists the uploaded attachment URLs of a notice by file name; a tap hands the URL to the listener.
 */
class NoticeNewAttachmentAdapter(
    private val mValues: ArrayList<String>,
    private val mListener: OnListClickListener
) : RecyclerView.Adapter<NoticeNewAttachmentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_notice_new_attachment, parent, false)
        // The layout's root view must be a TextView, or this cast throws.
        return ViewHolder(view as TextView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // For example "https://host/uploads/1/Notifications/NN_1700000000000.pdf" shows
        // "NN_1700000000000.pdf".
        holder.textViewName.text = Uri.parse(item).lastPathSegment ?: item
        // The TextView is the whole row, so a tap anywhere on the row sends the unshortened URL.
        holder.textViewName.setOnClickListener { mListener.onListClick(item) }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val textViewName: TextView) : RecyclerView.ViewHolder(textViewName)

    interface OnListClickListener {
        fun onListClick(item: String)
    }
}
