package com.valvirix.sactin.Attendance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R

/**
 * Rows of attendance type name and its count for the month. The counts are written into the models
 * by the activity, which then notifies this adapter.
 */
class AttendanceTypesAdapter(private val mValues: ArrayList<AttendanceTypeModel>) :
    RecyclerView.Adapter<AttendanceTypesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_attendance_type, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.textViewType.text = item.attendance_type
        holder.textViewCount.text = item.total_count.toString()
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val textViewType: TextView = mView.findViewById(R.id.textViewType)
        val textViewCount: TextView = mView.findViewById(R.id.textViewCount)
    }
}
