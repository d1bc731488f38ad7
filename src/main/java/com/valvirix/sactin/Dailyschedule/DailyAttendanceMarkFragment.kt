/*
 * Shows the students of one timetable slot, lets a teacher mark each as present, absent or other,
 * and posts the marks to the server. onCreate reads the "schedule" argument and onCreateView binds
 * the views. onActivityCreated fills the header, wires the listeners and either fetches the
 * students or reuses the list already held. After a fetch, getStudentList_2 merges the stored
 * attendance into studentList and calls initList, which builds mAdapter over that list.
 * calculateCount refreshes the totals after every change, and saveAttendance sends the adapter's
 * payload and leaves the screen only when the server reports success.
 */
package com.valvirix.sactin.Dailyschedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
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

class DailyAttendanceMarkFragment : Fragment() {

    lateinit var viewModel: DailyScheduleTeacherViewModel
    /**
     * Stays null until the first successful fetch. Once set, it outlives the view, so a recreated
     * view reuses it and keeps the marks already made instead of fetching again.
     */
    var studentList: ArrayList<StudentModel>? = null

    lateinit var mSchedule: DailyScheduleModel

    lateinit var mAdapter: DailyAttendanceAdapter
    lateinit var textViewSubject: TextView
    lateinit var textViewDate: TextView
    lateinit var textViewTime: TextView
    lateinit var progressBar: ProgressBar
    lateinit var recyclerViewStudents: RecyclerView
    lateinit var textViewNoData: TextView
    lateinit var toolbarLayout: Toolbar
    lateinit var buttonSave: Button
    lateinit var checkBoxAllPresent: AppCompatCheckBox
    lateinit var textViewPresentCount: TextView
    lateinit var textViewAbsentCount: TextView
    lateinit var textViewOtherCount: TextView



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast assumes the "schedule" argument holds a DailyScheduleModel;
            // onActivityCreated reads the same argument again.
            mSchedule = it.getSerializable("schedule") as DailyScheduleModel
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_shedule_attendance, container, false)

        // Every view field is lateinit, so nothing may touch them before this method has run.
        textViewSubject = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewSubject)
        textViewDate = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewDate)
        textViewTime = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewTime)
        progressBar = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.progressBar)
        recyclerViewStudents = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.recyclerViewStudents)
        textViewNoData = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewNoData)
        toolbarLayout = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout)
        buttonSave = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.buttonSave)
        checkBoxAllPresent = root.findViewById(R.id.checkBoxAllPresent)
        textViewPresentCount = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewPresentCount)
        textViewAbsentCount = root.findViewById(com.valvirix.sactin.lfskpuram.R.id.textViewAbsentCount)
        textViewOtherCount = root.findViewById(R.id.textViewOtherCount)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so every fragment that asks the same activity for this ViewModel
        // gets the same instance.
        this.viewModel = ViewModelProvider(requireActivity()).get(DailyScheduleTeacherViewModel::class.java)

        // requireArguments throws if the fragment was created without arguments.
        mSchedule = requireArguments().getSerializable("schedule") as DailyScheduleModel

        textViewSubject.text = mSchedule.subject.subject_name
        toolbarLayout.subtitle = mSchedule.mclass.class_name + " " + mSchedule.division.division_name

        // Converts the start and end times from the 24-hour pattern to a 12-hour pattern with an
        // AM/PM marker and joins them with " - ".
        textViewTime.text = SMSUtils.changeDateFormat(
            "HH:mm:ss", "hh:mm a",
            mSchedule.time_start_time
        ) + " - " +
                SMSUtils.changeDateFormat("HH:mm:ss", "hh:mm aa", mSchedule.time_end_time)

        // Reformats the ISO-style year-month-day value as day, abbreviated month and year for
        // display.
        val date = SMSUtils.changeDateFormat("yyyy-MM-dd", "dd, MMM yyyy", mSchedule.date_hour_timetable_date)

        textViewDate.text = date

        buttonSave.setOnClickListener {
            saveAttendance()
        }
        toolbarLayout.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Only a null list triggers the network load. Otherwise the adapter is rebuilt over the
        // existing list, which keeps its current marks.
        if (studentList == null) {
            getStudentList_2()
        } else {
            initList()
        }

        // Any change of the checkbox marks every student as present
        checkBoxAllPresent.setOnCheckedChangeListener { buttonView, isChecked ->
            if (studentList != null) {
                // Does nothing until the list has loaded. The items are changed in place, so the
                // adapter must then redraw every row and the totals must be recounted.
                studentList!!.forEach {
                    it.daily_attendance_type = 1
                }
                mAdapter.notifyDataSetChanged()
                calculateCount()
            }

        }

    }

    fun initList() {
        // The !! needs a loaded list; initList is only reached after studentList has been set. Row
        // clicks are ignored, and any change of attendance type in a row recounts the whole list.
        mAdapter = DailyAttendanceAdapter(studentList!!, object : DailyAttendanceAdapter.OnListClickListener {
            override fun onListClick(item: StudentModel) {

            }

            override fun onAttendanceTypeChanged(type: Int) {
                calculateCount()
            }

        })

        // Counts once at build time so the totals match the merged server data before the user
        // changes anything.
        calculateCount()

        recyclerViewStudents.layoutManager = LinearLayoutManager(
            context, RecyclerView.VERTICAL,
            false
        )
        recyclerViewStudents.adapter = mAdapter
    }

    /**
     * Counts type 1 as present, type 2 as absent and anything else as other. Types [1, 2, 2, 3, 0]
     * show "Present : 1", "Absent : 2" and "Other : 2".
     */
    fun calculateCount() {
        var present = 0
        var absent = 0
        var other = 0
        studentList!!.forEach {
            when (it.daily_attendance_type) {
                1 -> present++
                2 -> absent++
                else -> other++
            }
        }
        textViewPresentCount.text = "Present : " + present.toString()
        textViewAbsentCount.text = "Absent : " + absent.toString()
        textViewOtherCount.text = "Other : " + other.toString()
    }


    fun getStudentList_2() {
        progressBar.visibility = View.VISIBLE

        val apii =
            context?.let { APIClient.getInstance()!!.getClient(it) }!!.create(APIInterface::class.java)

        // Loads by schedule id. Retrofit delivers these callbacks on the Android main thread, so
        // the views can be updated directly, and both paths hide the progress bar.
        apii.getDailyAttendance(mSchedule.id).enqueue(object : Callback<APIInterface.Model.GetHourAttendanceResult> {
            override fun onFailure(call: Call<APIInterface.Model.GetHourAttendanceResult>, t: Throwable) {
                progressBar.visibility = View.GONE
                context?.let {
                    Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true).show()
                }

            }

            override fun onResponse(
                call: Call<APIInterface.Model.GetHourAttendanceResult>,
                response: Response<APIInterface.Model.GetHourAttendanceResult>
            ) {
                progressBar.visibility = View.GONE
                // A non-2xx response only hides the progress bar. It shows no message and leaves
                // studentList null, so the list stays empty and Save stays inert.
                if (response.isSuccessful) {
                    studentList = response.body()!!.student_list
                    val attendance_data = response.body()!!.attendance_data

                    // Students without an attendance record default to absent
                    studentList!!.forEach { student: StudentModel ->

                        student.daily_attendance_type = 2

                        // Each student scans every attendance record. If several records match,
                        // the last one wins: a student with id 7 and one record of type 1 ends as
                        // present, while a student with no record keeps type 2.
                        attendance_data.forEach { attendance ->
                            if (attendance.fk_int_student_id == student.id) {
                                student.daily_attendance_type = attendance.int_attendance_type
                            }
                        }

                    }

                    // The adapter is built only after every type has been set, so the first rows
                    // and counts already reflect the server data.
                    initList()

                }
            }

        })
    }

    /**
     * mAdapter exists only after initList, so Save does nothing until the student list has loaded.
     */
    fun saveAttendance() {
        if (!this::mAdapter.isInitialized) return
        progressBar.visibility = View.VISIBLE

        val apii =
            context?.let { APIClient.getInstance()!!.getClient(it) }!!.create(APIInterface::class.java)

        // The payload comes from the adapter's view of the current marks, including changes made
        // since loading.
        val attendanceMappedJson = mAdapter.getAttendanceMappedJson()

        // The marks are posted against the same schedule id that was used to load them.
        apii.MarkDailyAttendance(attendanceMappedJson, mSchedule.id)
            .enqueue(object : Callback<APIInterface.Model.MarkDailyAttendanceResult> {
                override fun onFailure(call: Call<APIInterface.Model.MarkDailyAttendanceResult>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    context?.let {
                        Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true).show()
                    }
                }

                override fun onResponse(
                    call: Call<APIInterface.Model.MarkDailyAttendanceResult>,
                    response: Response<APIInterface.Model.MarkDailyAttendanceResult>
                ) {
                    progressBar.visibility = View.GONE
                    if (response.isSuccessful) {
                        // A 2xx response can still carry success false; in that case the server's
                        // message is shown as an error and the screen stays open.
                        if (response.body()!!.success) {
                            context?.let {
                                Toasty.success(it, response.body()!!.message, Toast.LENGTH_SHORT).show()
                            }

                            // The screen is left only when the server reports success. On any
                            // failure it stays open, so the marks can be sent again. Once the user
                            // has left it, there is nothing to leave.
                            if (isAdded) findNavController().navigateUp()
                        } else {
                            context?.let {
                                Toasty.error(it, response.body()!!.message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        context?.let {
                            // A non-2xx response has no usable body, so a fixed message is shown
                            // instead of the server's.
                            Toasty.error(it, "Failed to mark Attendance", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            })
    }

}
