/*
 * Shows notice records in a RecyclerView and picks one of three row layouts from the first
 * attachment of each record. attachment_link holds a JSON array of strings. getItemViewType and
 * onBindViewHolder each parse it with Gson and take the top-level MIME type of the first entry, so
 * the layout chosen and the icon shown follow the same rule. Binding fills the title, time and
 * date, and passes row taps to the listener given by the fragment. The list is fixed at
 * construction, and the fragment builds a new adapter on each successful fetch.
 */
package com.valvirix.sactin.NoticeNew

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * mListener may be null, and then tapping a row does nothing.
 */
class NoticeNewListAdapter(
    private var mValues: List<NewNoticeModel>,
    private val mListener: NoticeNewListFragment.OnListClickListener?
) :
    RecyclerView.Adapter<NoticeNewListAdapter.ViewHolder>() {

    /**
     * viewType comes from getItemViewType. A value of 1 gives the image layout, 3 gives the video
     * layout, and any other value (2 in practice) gives the document layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        when (viewType) {
            1 -> {
                view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_notice_new, parent, false)
                return ViewHolder(view)
            }
            3 -> {
                view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_notice_new_video, parent, false)
                return ViewHolder(view)
            }
            else -> {
                view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_notice_new_document, parent, false)
                return ViewHolder(view)
            }

        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.textViewTitle.text = item.title

        // The same timestamp string is formatted twice, once to a 12-hour clock time and once to a
        // month-day label. textViewTimeNotice is asserted non-null here, so each of the three
        // layouts must define that id.
        if (item.datetime != null) {
            holder.textViewTimeNotice!!.text =
                SMSUtils.changeDateFormat("yyyy-MM-dd HH:mm:ss", "hh:mm a", item.datetime!!)
            holder.textViewDateNotice.text =
                SMSUtils.changeDateFormat("yyyy-MM-dd HH:mm:ss", "MMM dd", item.datetime!!)
        } else {
            holder.textViewTimeNotice!!.text = ""
            holder.textViewDateNotice.text = ""
        }


        // A null or empty link skips parsing and hides all three attachment views.
        if (item.attachment_link != null && item.attachment_link!!.isNotEmpty()) {
            val gson = Gson()
            // The anonymous TypeToken subclass keeps the generic list type so Gson can build a
            // list of strings.
            val type = object : TypeToken<ArrayList<String?>?>() {}.type
            var jsonArray: ArrayList<String> = ArrayList()
            // Malformed JSON is swallowed, and the empty list then takes the hide-all branch.
            try {
                jsonArray = gson.fromJson(item.attachment_link, type)
            } catch (exception: Exception) {

            }

            if (jsonArray.size > 0) {
                // Only the first entry decides. A MIME string such as video/mp4 splits on the
                // slash to video.
                val extension = SMSUtils.getMimeType(jsonArray.get(0)).split("/")[0]
                // Glide loads the first URL itself into imageView, and the bottom view is shown
                // only for image rows.
                if (extension == "image") {
                    Glide.with(holder.itemView.context)
                        .load(jsonArray.get(0)).into(holder.imageView)
                    holder.imageView?.setVisibility(View.VISIBLE)
                    holder.viewBottom?.setVisibility(View.VISIBLE)
                } else if (extension == "video") {
                    holder.imageViewVideo?.setVisibility(View.VISIBLE)
                } else {
                    holder.imageViewPdf?.setVisibility(View.VISIBLE)
                }
            } else {
                holder.imageView?.setVisibility(View.GONE)
                holder.imageViewPdf?.setVisibility(View.GONE)
                holder.imageViewVideo?.setVisibility(View.GONE)
            }
        } else {
            holder.imageView?.setVisibility(View.GONE)
            holder.imageViewPdf?.setVisibility(View.GONE)
            holder.imageViewVideo?.setVisibility(View.GONE)
        }

        // The item is stored as the row tag and captured by the click lambda, so every bind
        // replaces the handler left by the row's earlier item.
        with(holder.itemView) {
            tag = item
            setOnClickListener { mListener?.onListClick(item) }
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Views are looked up once per holder. The nullable lookups let an id be absent from a layout,
     * and those views are touched only through safe calls.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        var textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
        var textViewDateNotice: TextView = itemView.findViewById(R.id.textViewDateNotice)
        var textViewTimeNotice: TextView? = itemView.findViewById(R.id.textViewTimeNotice)
        var imageView: ImageView? = itemView.findViewById(R.id.imageView)
        var imageViewPdf: ImageView? = itemView.findViewById(R.id.imageViewPdf)
        var imageViewVideo: ImageView? = itemView.findViewById(R.id.imageViewVideo)
        var viewBottom: View? = itemView.findViewById(R.id.viewBottom)
        var context: Context = itemView.context
    }

    /**
     * Uses the same parse as onBindViewHolder, and any parse exception falls through to 2. For
     * example, image/png gives 1, video/mp4 gives 3, and application/pdf or an empty list gives 2.
     */
    override fun getItemViewType(position: Int): Int {
        val gson = Gson()
        val type = object : TypeToken<ArrayList<String?>?>() {}.type
        var jsonArray: ArrayList<String> = ArrayList()
        try {
            jsonArray = gson.fromJson(mValues.get(position).attachment_link, type)
        } catch (exception: Exception) {

        }
        if (jsonArray.size > 0) {
            val extension = SMSUtils.getMimeType(jsonArray.get(0)).split("/")[0]
            if (extension == "image") {
                return 1
            } else if (extension == "video") {
                return 3
            }
        }

        return 2
    }
}
