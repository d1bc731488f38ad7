/*
 * Shows a read-only attendance summary for one timetable entry passed in the fragment arguments
 * under "schedule". onActivityCreated fills the header from that entry, then either fetches the
 * class list and attendance records or reuses studentList when it is already filled. The fetch
 * merges each record onto its student and hands the list to initList, which sets the counts and
 * attaches the adapter. Views are bound in onCreateView, so every method that writes to them must
 * run after it.
 */
package com.valvirix.sactin.Dailyschedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.StudentModel

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class DailyAttendanceViewFragment : Fragment() {
    /**
     * Null until a fetch succeeds. Once filled, onActivityCreated rebuilds the list from it
     * without calling the server again.
     */
    var studentList: ArrayList<StudentModel>? = null
    private val attendanceTypes = arrayListOf("Present", "Absent", "Late", "Present With Cam Off")
    lateinit var mSchedule: DailyScheduleModel
    lateinit var viewModel: DailyScheduleTeacherViewModel

    lateinit var textViewSubject: TextView
    lateinit var textViewDate: TextView
    lateinit var textViewTime: TextView
    lateinit var progressBar: ProgressBar
    lateinit var recyclerViewStudents: RecyclerView
    lateinit var textViewNoData: TextView
    lateinit var toolbarLayout: Toolbar
    lateinit var textViewPresentCount: TextView
    lateinit var textViewAbsentCount: TextView
    lateinit var textViewOtherCount: TextView

    lateinit var mAdapter: DailyAttendanceViewAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing "schedule" entry makes getSerializable return null, and the non-null cast
            // then throws.
            mSchedule = it.getSerializable(ARG_SCHEDULE) as DailyScheduleModel
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_shedule_view_attendance, container, false)
        textViewSubject = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewSubject)
        textViewDate = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewDate)
        textViewTime = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewTime)
        progressBar = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.progressBar)
        recyclerViewStudents = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.recyclerViewStudents)
        textViewNoData = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewNoData)
        toolbarLayout = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout)
        textViewPresentCount = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewPresentCount)
        textViewAbsentCount = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewAbsentCount)
        textViewOtherCount = view.findViewById(R.id.textViewOtherCount)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(DailyScheduleTeacherViewModel::class.java)
        // Read again here with requireArguments, which throws when the fragment has no arguments
        // at all, unlike the optional check in onCreate.
        mSchedule= requireArguments().getSerializable(ARG_SCHEDULE) as DailyScheduleModel
        textViewSubject.text = mSchedule.subject.subject_name
        toolbarLayout.subtitle = mSchedule.mclass.class_name + " " + mSchedule.division.division_name
        // Turns 24-hour server times into a 12-hour range, e.g. "14:05:00" and "15:00:00" become
        // "02:05 PM - 03:00 PM".
        textViewTime.text = "${SMSUtils.changeDateFormat("HH:mm:ss", "hh:mm a", mSchedule.time_start_time)} - " +
                SMSUtils.changeDateFormat("HH:mm:ss", "hh:mm aa", mSchedule.time_end_time)
        // Reorders the server date into day, abbreviated month name and year for display.
        textViewDate.text = SMSUtils.changeDateFormat(
            "yyyy-MM-dd",
            "dd, MMM yyyy",
            mSchedule.date_hour_timetable_date
        )
        toolbarLayout.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Skips the network call when the list survived in this instance, e.g. after only the view
        // was recreated.
        if (studentList == null) {
            getStudentList_2()
        } else {
            initList()
        }
    }


    /**
     * Requires studentList to be non-null. Taps on rows do nothing because the listener is empty,
     * and the counts are filled before the adapter is attached.
     */
    fun initList() {
        val mListner = object : DailyAttendanceViewAdapter.OnListClickListener {
            override fun onStudentClicked(position: Int) {
            }
        }
        mAdapter = DailyAttendanceViewAdapter(studentList!!, mListner)
        calculateCount()
        var manager: LinearLayoutManager = LinearLayoutManager(context,
            LinearLayoutManager.VERTICAL, false)
        recyclerViewStudents.layoutManager = manager
        recyclerViewStudents.adapter = mAdapter
    }

    fun calculateCount() {
        var presentCount = 0
        var absentCount = 0
        var others = 0

        // Code 1 counts as present and 2 as absent, and every other value counts as other. For
        // example, types 1, 2, 3, 2 give Present : 1, Absent : 2, Other : 1.
        studentList!!.forEach {
            when (it.daily_attendance_type) {
                1 -> {
                    presentCount++
                }
                2 -> {
                    absentCount++
                }
                else -> {
                    others++
                }
            }
        }
        this.textViewPresentCount.text = "Present : ${presentCount.toString()}"
        this.textViewAbsentCount.text = "Absent : ${absentCount.toString()}"
        this.textViewOtherCount.text = "Other : ${others.toString()}"
    }

    fun getStudentList_2() {
        progressBar.visibility = View.VISIBLE
        // The client is null when the fragment has no context, and the !! on the next line then
        // throws.
        val client: Retrofit? = context?.let { APIClient.getInstance()!!.getClient(it) }
        var api: APIInterface = client!!.create(
            APIInterface::class.java
        )
        api.getDailyAttendance(mSchedule.id)
            .enqueue(object : Callback<APIInterface.Model.GetHourAttendanceResult> {
                override fun onResponse(
                    call: Call<APIInterface.Model.GetHourAttendanceResult>,
                    response: Response<APIInterface.Model.GetHourAttendanceResult>
                ) {
                    progressBar.visibility = View.GONE
                    // An unsuccessful HTTP status shows the no-data text, because onFailure runs
                    // only when no response arrives.
                    if (response.isSuccessful) {
                        // A successful status with an empty body makes body()!! throw.
                        studentList = response.body()!!.student_list
                        var attendanceData = response.body()!!.attendance_data
                        // Students without an attendance record count as absent
                        studentList!!.forEach { student ->
                            student.daily_attendance_type = 2
                            // Every record is checked against each student, so if several records
                            // share a student id, the last one in the list decides the type.
                            attendanceData.forEach { attendanceItem ->
                                if (attendanceItem.fk_int_student_id == student.id) {
                                    student.daily_attendance_type =
                                        attendanceItem.int_attendance_type
                                }
                            }
                        }
                        // Runs only after the merge, so the counts and rows show the merged types.
                        initList()


                    } else {
                        textViewNoData.visibility = View.VISIBLE
                    }

                }

                // Runs when no response arrives. The list and the no-data text stay hidden, and
                // only a toast reports the problem.
                override fun onFailure(
                    call: Call<APIInterface.Model.GetHourAttendanceResult>,
                    t: Throwable
                ) {
                    progressBar.visibility = View.GONE
                    // The toast is skipped when the fragment is already detached and has no
                    // context.
                    context?.let {
                        Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true)
                            .show()
                    }
                }

            })
    }

    companion object {

        private val ARG_SCHEDULE = "schedule"
    }
}
