/*
 * Shows one report row per DailyScheduleReportModel and formats each count through its own string
 * resource. The list is held by reference, so clearData empties the caller's list as well. The
 * listener interface declares no methods, and the adapter never calls back.
 */
package com.valvirix.sactin.Dailyschedule.Reports

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R

/**
 * One row per student of the hourly attendance report: roll number, name and the counts.
 */
class DailyScheduleReportAdapter(
    private var mValues: ArrayList<DailyScheduleReportModel>, private val mListener: OnListClickListener
) : RecyclerView.Adapter<DailyScheduleReportAdapter.ViewHolder>() {

    interface OnListClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_daily_schedule_report, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        val resources = holder.itemView.resources
        holder.textViewRollNumber.text = item.roll_number
        holder.textViewStudentName.text = item.student_name
        // Each count fills its resource's format placeholder; for example, present = 12 puts 12
        // into the daily_report_present text.
        holder.textViewPresent.text = resources.getString(R.string.daily_report_present, item.present)
        holder.textViewAbsent.text = resources.getString(R.string.daily_report_absent, item.absent)
        holder.textViewLate.text = resources.getString(R.string.daily_report_late, item.late)
        // total_attendance is shown as the server sent it and is not summed from the three counts
        // here.
        holder.textViewTotal.text = resources.getString(R.string.daily_report_total, item.total_attendance)
    }

    override fun getItemCount(): Int = mValues.size

    /** Empties the list this adapter shows. */
    fun clearData() {
        // The list is cleared in place. Every row goes at once, so a full notifyDataSetChanged is
        // the matching notification.
        mValues.clear()
        notifyDataSetChanged()
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val textViewRollNumber: TextView = mView.findViewById(R.id.textViewRollNumber)
        val textViewStudentName: TextView = mView.findViewById(R.id.textViewStudentName)
        val textViewPresent: TextView = mView.findViewById(R.id.textViewPresent)
        val textViewAbsent: TextView = mView.findViewById(R.id.textViewAbsent)
        val textViewLate: TextView = mView.findViewById(R.id.textViewLate)
        val textViewTotal: TextView = mView.findViewById(R.id.textViewTotal)
    }
}
