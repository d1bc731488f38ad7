/*
 * Binds a list of DailyScheduleModel entries to timeline rows built from
 * list_item_daily_schedule_student, one row per entry in list order. RecyclerView calls
 * onCreateViewHolder to inflate a row and cache its child views in ViewHolder, then calls
 * onBindViewHolder to fill that row with the lesson times, topic, teacher, subject, class with
 * division, and an attendance badge. A tap on a row passes its entry to the optional listener. The
 * adapter reads the caller's list by position and size on every bind, so changes to that list only
 * show after the adapter is notified.
 */
package com.valvirix.sactin.Dailyschedule

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R

class DailyScheduleStudentListAdapter(
    private var mValues: MutableList<DailyScheduleModel>, private val mListener: OnListClickListener?
) : RecyclerView.Adapter<DailyScheduleStudentListAdapter.ViewHolder>() {

    /**
     * Implemented by the screen that owns the list; it receives the entry of the tapped row.
     */
    interface OnListClickListener {
        fun onListClick(item: DailyScheduleModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_daily_schedule_student, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("ResourceAsColor")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        // The last row hides its connecting line so the timeline stops at the final entry. Every
        // other row must set the line visible again, because a recycled holder keeps whatever
        // visibility its previous bind left.
        if (position == mValues.size - 1) {
            holder.viewLine.visibility = View.GONE
        } else {
            holder.viewLine.visibility = View.VISIBLE
        }

        // The pattern strings follow SimpleDateFormat syntax: 24-hour time with seconds goes in,
        // and 12-hour time with an AM/PM marker comes out.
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
        // Class and division names are joined by one space, so "10" and "A" show as "10 A".
        holder.textViewClass.text = item.mclass.class_name +" "+ item.division.division_name

        // attendance_type picks the badge. 1 shows Present in green, 2 shows Absent in red, and 3
        // (Late) and 4 (P/Cam Off) share the yellow style. Any other value hides the badge. Each
        // branch sets visibility itself because a recycled row may have had the badge hidden or
        // shown.
        when (item.attendance_type) {
            1 -> {
                holder.textViewAttendance.visibility = View.VISIBLE
                holder.textViewAttendance.text = "Present"
                holder.textViewAttendance.setBackgroundResource(R.drawable.green_stroke_rounded_rect_present)
                holder.textViewAttendance.setTextColor(holder.context.resources.getColor(R.color.green_present))
            }
            2 -> {
                holder.textViewAttendance.visibility = View.VISIBLE
                holder.textViewAttendance.text = "Absent"
                holder.textViewAttendance.setBackgroundResource(R.drawable.red_stroke_rounded_rect_absent)
                holder.textViewAttendance.setTextColor(holder.context.resources.getColor(R.color.red_absent))
            }
            3 -> {
                holder.textViewAttendance.visibility = View.VISIBLE
                holder.textViewAttendance.text = "Late"
                holder.textViewAttendance.setBackgroundResource(R.drawable.yellow_stroke_rounded_rect_late)
                holder.textViewAttendance.setTextColor(holder.context.resources.getColor(R.color.yellow_late))
            }
            4 -> {
                holder.textViewAttendance.visibility = View.VISIBLE
                holder.textViewAttendance.text = "P/Cam Off"
                holder.textViewAttendance.setBackgroundResource(R.drawable.yellow_stroke_rounded_rect_late)
                holder.textViewAttendance.setTextColor(holder.context.resources.getColor(R.color.yellow_late))
            }
            else -> {
                holder.textViewAttendance.visibility = View.GONE
            }
        }


        // The row stores its entry as its tag, and the click lambda captures this bind's item, so
        // a recycled row reports the entry it currently shows. With a null listener, taps do
        // nothing.
        with(holder.itemView) {
            tag = item
            setOnClickListener {
                mListener?.onListClick(item)
            }
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Finds each child view once per inflated row, so binding does not repeat findViewById. The
     * row's context is kept to resolve the badge colors.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val viewLine: View = mView.findViewById(R.id.viewLine)
        val textViewStartTime: TextView = mView.findViewById(R.id.textViewStartTime)
        val textViewEndTime: TextView = mView.findViewById(R.id.textViewEndTime)
        val viewCircle: View = mView.findViewById(R.id.viewCircle)
        val textViewSubject: TextView = mView.findViewById(R.id.textViewSubject)
        val textViewTeacher: TextView = mView.findViewById(R.id.textViewTeacher)
        val textViewClass: TextView = mView.findViewById(R.id.textViewClass)
        val textViewAttendance: TextView = mView.findViewById(R.id.textViewAttendance)
        val textViewDescription: TextView = mView.findViewById(R.id.textViewDescription)
        val context: Context = itemView.context
    }
}
