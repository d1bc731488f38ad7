/*
 * Binds each StudentModel to a read-only row with the name, the roll number and an attendance
 * badge. The badge label comes from a string array and its style follows the type code. A row tap
 * reports the holder's current adapter position rather than the student, so the listener looks the
 * student up in its own list.
 */
package com.valvirix.sactin.Dailyschedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.StudentModel

/**
 * Read-only rows of a schedule's attendance: the student and the label of the type marked.
 */
class DailyAttendanceViewAdapter(
    private val studentList: ArrayList<StudentModel>, private val mListener: OnListClickListener
) : RecyclerView.Adapter<DailyAttendanceViewAdapter.ViewHolder>() {

    interface OnListClickListener {
        fun onStudentClicked(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_daily_attendance_view, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = studentList[position]
        holder.textViewStudentName.text = item.student_name
        holder.textViewRollNumber.text = item.roll_number

        // Types 1 to 4 name the entries of daily_attendance_types; any other type shows no label.
        val types = holder.itemView.resources.getStringArray(R.array.daily_attendance_types)
        // getOrElse keeps an unset type from throwing: type 0 gives index -1, which falls back to
        // "".
        holder.textViewAttendanceType.text = types.getOrElse(item.daily_attendance_type - 1) { "" }
        // The badge looks as in the schedule rows: 3 and 4 share the late style.
        when (item.daily_attendance_type) {
            // Every branch resets the background because rows are recycled; otherwise a row would
            // keep the badge of the student it showed before.
            1 -> setBadge(holder.textViewAttendanceType, R.drawable.green_stroke_rounded_rect_present, R.color.green_present)
            2 -> setBadge(holder.textViewAttendanceType, R.drawable.red_stroke_rounded_rect_absent, R.color.red_absent)
            3, 4 -> setBadge(holder.textViewAttendanceType, R.drawable.yellow_stroke_rounded_rect_late, R.color.yellow_late)
            else -> holder.textViewAttendanceType.background = null
        }

        holder.itemView.setOnClickListener {
            // adapterPosition is read when the click happens, not captured at bind time, so it
            // stays correct after items move. It is RecyclerView.NO_POSITION (-1) while the row is
            // being removed.
            mListener.onStudentClicked(holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int = studentList.size

    private fun setBadge(textView: TextView, background: Int, color: Int) {
        // background is a drawable resource id. color is a color resource id, resolved through the
        // view's context before it is applied.
        textView.setBackgroundResource(background)
        textView.setTextColor(ContextCompat.getColor(textView.context, color))
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val textViewStudentName: TextView = mView.findViewById(R.id.textViewStudentName)
        val textViewRollNumber: TextView = mView.findViewById(R.id.textViewRollNumber)
        val textViewAttendanceType: TextView = mView.findViewById(R.id.textViewAttendanceType)
    }
}
