/*
 * Binds each student in the given list to one row, putting the name in the text view and loading
 * the photo with Glide from APIClient.BASE_URL joined to the student's server-relative photo path.
 * The empty-profile drawable shows until the image arrives. Each ViewHolder looks up its two views
 * once, and every bind reuses them. The list is read by position and is not copied, so changes the
 * caller makes to it show up only after the adapter is notified.
 */
package com.valvirix.sactin.Parent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Attendance.AttendanceViewActivity
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.StudentModel

/**
 * Rows of student photo and name. A tap hands the student to the listener; with no listener, taps
 * do nothing.
 */
class StudentAdapter(
    private val mValues: ArrayList<StudentModel>,
    private val mListener: AttendanceViewActivity.OnStudentListClickListener?
) : RecyclerView.Adapter<StudentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_student, parent, false)
        return ViewHolder(view)
    }

    /**
     * Rows are recycled, so every bind sets all three parts again: name, photo request and click
     * listener.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.textViewName.text = item.student_name
        Glide.with(holder.itemView.context).load(APIClient.BASE_URL + item.photo)
            .apply(RequestOptions().placeholder(R.drawable.empty_profile)).into(holder.imageViewPhoto)
        // A new listener replaces the one a recycled row had, so a tap always reports the item
        // bound last. A null listener makes the tap a no-op.
        holder.itemView.setOnClickListener { mListener?.onListClick(item) }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val imageViewPhoto: ImageView = mView.findViewById(R.id.imageViewPhoto)
        val textViewName: TextView = mView.findViewById(R.id.textViewName)
    }
}
