package com.valvirix.sactin.Dailyschedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.StudentModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lets the teacher pick each student's attendance type: 1 present, 2 absent, 3 late, 4 present
 * with cam off. The pick is written into the student's daily_attendance_type.
 */
class DailyAttendanceAdapter(
    private val studentList: ArrayList<StudentModel>, private val mListener: OnListClickListener
) : RecyclerView.Adapter<DailyAttendanceAdapter.ViewHolder>() {

    interface OnListClickListener {
        fun onListClick(item: StudentModel)
        fun onAttendanceTypeChanged(type: Int)
    }

    // Radio button of type n is at index n - 1
    private val typeButtons = intArrayOf(R.id.radioPresent, R.id.radioAbsent, R.id.radioLate, R.id.radioCamOff)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_daily_attendance, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = studentList[position]
        holder.textViewStudentName.text = item.student_name
        holder.textViewRollNumber.text = item.roll_number

        // The listener is removed while the stored type is shown, so showing it is not a change.
        holder.radioGroupAttendance.setOnCheckedChangeListener(null)
        if (item.daily_attendance_type in 1..typeButtons.size) {
            holder.radioGroupAttendance.check(typeButtons[item.daily_attendance_type - 1])
        } else {
            holder.radioGroupAttendance.clearCheck()
        }
        holder.radioGroupAttendance.setOnCheckedChangeListener { _, checkedId ->
            val type = typeButtons.indexOf(checkedId) + 1
            if (type > 0) {
                item.daily_attendance_type = type
                mListener.onAttendanceTypeChanged(type)
            }
        }

        holder.itemView.setOnClickListener {
            mListener.onListClick(item)
        }
    }

    override fun getItemCount(): Int = studentList.size

    /**
     * The marks as the server takes them, e.g. [{"student_id":7,"attendance_type":1}].
     */
    fun getAttendanceMappedJson(): String {
        val array = JSONArray()
        studentList.forEach {
            array.put(JSONObject().put("student_id", it.id).put("attendance_type", it.daily_attendance_type))
        }
        return array.toString()
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val textViewStudentName: TextView = mView.findViewById(R.id.textViewStudentName)
        val textViewRollNumber: TextView = mView.findViewById(R.id.textViewRollNumber)
        val radioGroupAttendance: RadioGroup = mView.findViewById(R.id.radioGroupAttendance)
    }
}
