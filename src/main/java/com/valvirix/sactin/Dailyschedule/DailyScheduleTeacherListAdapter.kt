/*
 * Binds DailyScheduleModel entries to timeline rows built from list_item_daily_schedule_teacher,
 * with the same create-then-bind flow and text fields as the student list. Instead of an
 * attendance badge, it shows one image flag driven by int_attendance_status. Taps pass the row's
 * entry to the optional listener.
 */
package com.valvirix.sactin.Dailyschedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R

class DailyScheduleTeacherListAdapter(
    private var mValues: MutableList<DailyScheduleModel>, private val mListener: OnListClickListener?
) : RecyclerView.Adapter<DailyScheduleTeacherListAdapter.ViewHolder>() {

    interface OnListClickListener {
        fun onListClick(item: DailyScheduleModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_daily_schedule_teacher, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        // Hiding the line on the last row ends the timeline there. The else branch restores the
        // line on recycled rows that were last before.
        if (position == mValues.size - 1) {
            holder.viewLine.visibility = View.GONE
        } else {
            holder.viewLine.visibility = View.VISIBLE
        }

        // Times are passed as 24-hour "HH:mm:ss" and requested as 12-hour "hh:mm a" with an AM/PM
        // marker.
        holder.textViewStartTime.text =
            SMSUtils.changeDateFormat("HH:mm:ss",
                "hh:mm a",
                item.time_start_time)
        holder.textViewEndTime.text =
            SMSUtils.changeDateFormat("HH:mm:ss",
                "hh:mm a",
                item.time_end_time)

        holder.textViewDescription.text = item.vchr_subject_topic
        holder.textViewTeacher.text = item.user.name
        holder.textViewSubject.text = item.subject.subject_name
        holder.textViewClass.text = item.mclass.class_name +" "+ item.division.division_name

        // The image appears only when int_attendance_status is exactly 2; any other value hides
        // it. Both branches are needed because a recycled row may still show the image from an
        // earlier entry.
        if (item.int_attendance_status == 2) {
            holder.imageViewSubject.visibility = View.VISIBLE
        } else {
            holder.imageViewSubject.visibility = View.GONE
        }


        // Tagging the row and capturing item per bind keeps a tap tied to the entry on screen. A
        // null listener makes taps no-ops.
        with(holder.itemView) {
            tag = item
            setOnClickListener {
                mListener?.onListClick(item)
            }
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Caches the row's child views once at inflation so every later bind reuses them.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val viewLine: View = mView.findViewById(R.id.viewLine)
        val textViewStartTime: TextView = mView.findViewById(R.id.textViewStartTime)
        val textViewEndTime: TextView = mView.findViewById(R.id.textViewEndTime)
        val viewCircle: View = mView.findViewById(R.id.viewCircle)
        val textViewSubject: TextView = mView.findViewById(R.id.textViewSubject)
        val textViewTeacher: TextView = mView.findViewById(R.id.textViewTeacher)
        val textViewClass: TextView = mView.findViewById(R.id.textViewClass)
        val textViewDescription: TextView = mView.findViewById(R.id.textViewDescription)
        val imageViewSubject: ImageView = mView.findViewById(R.id.imageViewSubject)
    }
}
