package com.valvirix.sactin.Attendance

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One cell per date of the month grid. Each date is keyed as "yyyy-MM-dd", the format of
 * attendance_date, in the shown month's time zone, so the cells and the events map agree on days.
 * Days outside the shown month are greyed; days with a record are coloured by its code.
 */
class CalendarAdapter(
    private val cells: ArrayList<Date>,
    private val mCalendar: Calendar,
    private val events: HashMap<String, AttendanceResultModel>,
    private val mListener: AttendanceViewActivity.OnListClickListener?
) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {

    private val keyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = mCalendar.timeZone }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_calendar_day, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val day = Calendar.getInstance(mCalendar.timeZone, Locale.ENGLISH)
        day.time = cells[position]
        val date = keyFormat.format(day.time)
        val attendanceData = events[date]
        val context = holder.itemView.context

        holder.textViewDay.text = day.get(Calendar.DAY_OF_MONTH).toString()
        // Both branches set text and background, because a recycled cell keeps its old ones.
        if (day.get(Calendar.MONTH) != mCalendar.get(Calendar.MONTH)) {
            holder.textViewDay.setTextColor(ContextCompat.getColor(context, R.color.att_day_outside))
            holder.textViewDay.setBackgroundColor(Color.TRANSPARENT)
        } else if (attendanceData != null) {
            holder.textViewDay.setTextColor(Color.WHITE)
            holder.textViewDay.setBackgroundColor(ContextCompat.getColor(context, colorOf(attendanceData.attendance_type_code)))
        } else {
            holder.textViewDay.setTextColor(Color.BLACK)
            holder.textViewDay.setBackgroundColor(Color.TRANSPARENT)
        }

        holder.itemView.setOnClickListener { mListener?.onListClick(date, attendanceData) }
    }

    /**
     * The same colours as the activity's day toast; "H" and unknown codes share grey.
     */
    private fun colorOf(code: String?): Int = when (code) {
        "P" -> R.color.green_present
        "A" -> R.color.red_absent
        "F" -> R.color.yellow_late
        "E" -> R.color.blue_late_with_excuse
        "HF" -> R.color.violet_halfday
        else -> R.color.grey_default
    }

    override fun getItemCount(): Int = cells.size

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val textViewDay: TextView = mView.findViewById(R.id.textViewDay)
    }
}
