/*
 * Binds RemarksModel rows into list_item_remark views, reformatting each stored date for display
 * and showing the remark text as it is. The adapter keeps the caller's list itself, so a change to
 * that list shows only after a notify call.
 */
package com.valvirix.sactin.Attendance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R

/**
 * Rows of date and remark, e.g. "05 Mar, 2024" over "Came late after the assembly".
 */
class RemarksAdapter(private val mValues: ArrayList<RemarksModel>) :
    RecyclerView.Adapter<RemarksAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_remark, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // changeDateFormat returns "" for a date that does not parse, so a bad attendance_date
        // leaves the date line empty; "2024-03-05" becomes "05 Mar, 2024".
        holder.textViewDate.text = SMSUtils.changeDateFormat("yyyy-MM-dd", "dd MMM, yyyy", item.attendance_date)
        // A null remark shows as an empty line.
        holder.textViewRemark.text = item.remarks
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val textViewDate: TextView = mView.findViewById(R.id.textViewDate)
        val textViewRemark: TextView = mView.findViewById(R.id.textViewRemark)
    }
}
