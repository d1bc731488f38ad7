/*
 * Shows notices in a RecyclerView and picks one of three row layouts from the type of each
 * notice's first attachment. The list is sorted once, when the adapter is built. getItemViewType
 * parses the item's attachment_link as a JSON array of URL strings and maps the first URL's MIME
 * major type to a layout code. onCreateViewHolder inflates the layout for that code, and
 * onBindViewHolder repeats the same parse to fill in the text and show the matching image or icon.
 * A row click hands its item to the optional listener passed in by the fragment.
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

class NotificationNewListAdapter(
        mValues: List<NewNoticeModel>,
        private val mListener: NotificationNewListFragment.OnListClickListener?
) : RecyclerView.Adapter<NotificationNewListAdapter.ViewHolder>() {


    /**
     * Sorting uses the string form, so the order is lexicographic, newest first; it matches time
     * order only when every created_at value has the same fixed-width format.
     */
    private var mValues: List<NewNoticeModel> = mValues.sortedByDescending{ it.created_at.toString() }

    /**
     * Codes: 1 means the first attachment is an image, 3 means a video, and 2 covers every other
     * MIME type, an empty array and unparseable JSON.
     */
    override fun getItemViewType(position: Int): Int {
        val gson = Gson()
        val type = object : TypeToken<ArrayList<String>>() {

        }.type
        // Any parse exception becomes an empty list, so a malformed attachment_link gets the
        // document layout instead of crashing the list.
        val attachments: ArrayList<String> = try {
            gson.fromJson<ArrayList<String>>(mValues.get(position).attachment_link, type)
        } catch (e: Exception) {

            ArrayList<String>()
        }
        if(attachments.size>0) {
            val url = attachments.get(0)
            val mime = SMSUtils.getMimeType(url)
            // For example, "image/jpeg" splits into ["image", "jpeg"], so the check sees "image"
            // and returns 1.
            val mimes = mime.split("/")
            if (mimes[0] == "image")
                return 1
            else if (mimes[0] == "video") {
                return 3
            }
        }
        return 2
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The codes match getItemViewType; anything unknown falls back to the document layout.
        val view = when (viewType) {
            1-> LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new, parent, false)
            2-> LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_document, parent, false)
            3-> LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_video, parent, false)
            else-> LayoutInflater.from(parent.context).inflate(R.layout.list_item_notice_new_document, parent, false)
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues.get(position)
        holder.textViewTitle.text = item.title
        // datetime must follow "yyyy-MM-dd HH:mm:ss"; the time shows as 12-hour with an AM/PM
        // marker and the date as the short month name and the day.
        if (item.datetime != null) {
            // The !! needs every row layout to contain both date and time TextViews.
            holder.textViewTimeNotice!!.text = SMSUtils.changeDateFormat("yyyy-MM-dd HH:mm:ss", "hh:mm a", item.datetime)
            holder.textViewDateNotice!!.text = SMSUtils.changeDateFormat("yyyy-MM-dd HH:mm:ss", "MMM dd", item.datetime)

        } else {
            holder.textViewTimeNotice!!.text = ""
            holder.textViewDateNotice!!.text = ""
        }
        val attachment_link=item.attachment_link
        // No attachment string at all hides all three attachment views.
        if(attachment_link.isNullOrEmpty()){
            holder.imageView?.visibility = View.GONE
            holder.imageViewPdf?.visibility = View.GONE
            holder.imageViewVideo?.visibility = View.GONE
        }
        else {
            val gson = Gson()
            val type = object : TypeToken<ArrayList<String>>() {

            }.type
            // The parse is the same as in getItemViewType, so the branch taken here matches the
            // layout inflated for this row.
            val attachments: ArrayList<String> = try {
                gson.fromJson<ArrayList<String>>(item.attachment_link, type)
            } catch (e: Exception) {

                ArrayList<String>()
            }
            if (attachments.size > 0) {
                val url = attachments.get(0)
                val mime = SMSUtils.getMimeType(url)
                val mimes = mime.split("/")
                if (mimes[0] == "image") {
                    // Glide loads the first URL asynchronously into the image view; the !! needs
                    // the image layout to contain imageView.
                    Glide.with(holder.itemView.context).load(attachments[0]).into(holder.imageView!!)
                    holder.imageView?.visibility = View.VISIBLE
                    holder.viewBottom?.visibility = View.VISIBLE
                } else if (mimes[0] == "video") {
                    holder.imageViewVideo?.visibility = View.VISIBLE
                } else {
                    holder.imageViewPdf?.visibility = View.VISIBLE
                }
            } else {

                holder.imageView?.visibility = View.GONE
                holder.imageViewPdf?.visibility = View.GONE
                holder.imageViewVideo?.visibility = View.GONE
            }
        }



        // The item is stored as the row's tag and captured by the click lambda, so the listener
        // gets the notice bound at this position.
        with(holder.itemView) {
            tag = item
            setOnClickListener {
                // Notify the listener that an item has been selected.
                mListener?.onListClick(item)
            }
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Views are looked up once per holder. Most are nullable because each of the three layouts
     * holds only some of them; the safe calls in onBindViewHolder skip views that are absent.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        var context: Context
        var textViewTitle = itemView.findViewById<TextView>(com.valvirix.sactin.lfskpuram.R.id.textViewTitle)
        var textViewDateNotice = itemView.findViewById<TextView>(R.id.textViewDateNotice)
        var textViewTimeNotice: TextView? = itemView.findViewById(R.id.textViewTimeNotice)
        var imageView: ImageView? = itemView.findViewById(com.valvirix.sactin.lfskpuram.R.id.imageView)
        var imageViewPdf: ImageView? = itemView.findViewById(R.id.imageViewPdf)
        var imageViewVideo: ImageView? = itemView.findViewById(com.valvirix.sactin.lfskpuram.R.id.imageViewVideo)
        var viewBottom: View? = itemView.findViewById(R.id.viewBottom)

        init {
            context = itemView.context


        }
    }
}
