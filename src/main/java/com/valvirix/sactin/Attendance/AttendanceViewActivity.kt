/*
 * Shows a month grid of one child's attendance, with counts per attendance type, a list of remarks
 * and an hourly summary. onCreate builds the grid from mCalendar and fetches the attendance types.
 * It then takes the children list from the intent or loads it from the server, and requests data
 * for the selected child. getAttendance fills attendanceList from the monthly request and starts
 * the hourly request through getDailyAttendanceReport. setupCalendar, showRemarks and computeCount
 * then turn attendanceList into the grid's events map, the remarks list and the type counts. The
 * month buttons and the child popup change mCalendar or selected_student and call getAttendance
 * again.
 */
package com.valvirix.sactin.Attendance

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.DividerGridDecoration
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Parent.StudentAdapter
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.StudentModel

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_attendance_view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shared rule: selected_student must be assigned before getAttendance runs, because
 * getDailyAttendanceReport reads its class and division ids; every path that calls getAttendance
 * sets it first.
 */
class AttendanceViewActivity : AppCompatActivity() {


    /**
     * Kept on day 1 of the shown month, so adding or subtracting months never clamps the day. For
     * example, a calendar on day 31 moved forward one month would land on the last day of the next
     * month instead.
     */
    lateinit var mCalendar: java.util.Calendar
    /**
     * Number of grid cells, which is weeks spanned by the month times 7. A 31-day month starting
     * on a Saturday spans 6 Sunday-first weeks, giving 42 cells.
     */
    var DAYS_COUNT=0


    /**
     * Keyed by each record's attendance_date, so a later record for the same date replaces an
     * earlier one; handed by reference to every CalendarAdapter.
     */
    val events = HashMap<String, AttendanceResultModel>()
    /**
     * Cleared at the start of each getAttendance and replaced by the server's list on a successful
     * answer.
     */
    var attendanceList = ArrayList<AttendanceResultModel>()
    private var childrenList = ArrayList<StudentModel>()
    private var listener: OnListClickListener? = null
    /**
     * -1 means no child chosen yet; once a student is resolved, it is overwritten with that
     * student's id.
     */
    var selected_student_id = -1
        set(value) {field=value}
    /**
     * Read by getDailyAttendanceReport, so it must be set before any getAttendance call.
     */
    lateinit var selected_student: StudentModel
    var attendanceTypes = ArrayList<AttendanceTypeModel>()
    /**
     * The attendance type with code "H", taken out of attendanceTypes so that it gets no count
     * row.
     */
    var holiday_attendanvce_type:AttendanceTypeModel?=null
    var remarkList= ArrayList<RemarksModel>()
    /**
     * Kept so that opening the picker again first dismisses the previous popup.
     */
    private var popupWindow: PopupWindow? = null
    // The latest month's requests; an answer to an older one (month or child left) is dropped.
    private var monthlyCall: Call<APIInterface.Model.MonthlyAttendanceResult>? = null
    /**
     * Same stale-answer check as monthlyCall, applied to the hourly summary request.
     */
    private var hourlyCall: Call<APIInterface.Model.GetHourlyAttendanceResult>? = null

    lateinit var calendarAdapter: CalendarAdapter
    lateinit var attendance_type_adapter:AttendanceTypesAdapter
    lateinit var remarks_adapter:RemarksAdapter

    /**
     * Order matters here. attendance_type_adapter is created, and updateCalendar builds
     * calendarAdapter, before any request is sent, so computeCount and setupCalendar find both
     * lateinit adapters whichever response arrives first.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_view)


        // Seven columns, one per weekday, with dividers drawn both between rows and between
        // columns.
        recyclerView.layoutManager=GridLayoutManager(this,7)
        recyclerView.addItemDecoration(DividerGridDecoration(this,DividerGridDecoration.HORIZONTAL,7))
        recyclerView.addItemDecoration(DividerGridDecoration(this,DividerGridDecoration.VERTICAL,7))
        // Nested scrolling is turned off for all three lists, so they do not pass nested scroll
        // events to a scrolling parent.
        ViewCompat.setNestedScrollingEnabled(recyclerViewAttendanceTypeCounts,false);
        ViewCompat.setNestedScrollingEnabled(recyclerViewRemarks,false);
        ViewCompat.setNestedScrollingEnabled(recyclerView,false);
         mCalendar = java.util.Calendar.getInstance(java.util.Locale.ENGLISH)
        mCalendar.set(java.util.Calendar.DAY_OF_MONTH, 1)
        // The grid is rebuilt at once, and data is fetched only when children are known. Without
        // that guard, getAttendance could run before selected_student is assigned.
        calendar_next_button.setOnClickListener {
            mCalendar.add(java.util.Calendar.MONTH, 1)
            updateCalendar()
            if(childrenList.size>0)
                 getAttendance(mCalendar, selected_student_id)

        }

        calendar_prev_button.setOnClickListener {
            mCalendar.add(java.util.Calendar.MONTH, -1)
            updateCalendar()
            if(childrenList.size>0)
                 getAttendance(mCalendar, selected_student_id)

        }
        imageViewBack.setOnClickListener { finish() }

        // The picker only opens when there is more than one child to choose from.
        imageViewStudent.setOnClickListener {
            if (childrenList.size>1)
                showPopupList()
        }


        // Retry hides the no-network panel, refetches the types, redraws the grid and reloads the
        // children from the server, even if they first came from the intent.
        buttonRetry.setOnClickListener {
            layout_no_network.visibility=View.GONE

            getAttendanceTypes_2()

            updateCalendar()


            getParentChildren()
        }
        // Created over the initial empty list so computeCount can notify it before the types
        // response replaces it.
        attendance_type_adapter=AttendanceTypesAdapter(attendanceTypes)
        getAttendanceTypes_2()
        updateCalendar()

        selected_student_id = intent.getIntExtra("student_id",-1)

        // Children passed in the intent skip the network lookup; otherwise getParentChildren
        // fetches them and continues in DisplayData.
        if(intent.hasExtra("childrenList")){

            childrenList= intent.getSerializableExtra("childrenList") as ArrayList<StudentModel>
            if(childrenList.size>0){
                // The resolved student's id replaces the requested one, so selected_student_id and
                // selected_student agree from here on.
                selected_student=SMSUtils.findSelectedStudent(childrenList,selected_student_id)
                selected_student_id=selected_student.id
                getAttendance(mCalendar, selected_student_id)
                textViewstudentname.text=selected_student.student_name
                    Glide.with(this).load(APIClient.BASE_URL+selected_student.photo).apply(RequestOptions().placeholder(R.drawable.empty_profile)).into(
                        imageViewStudent
                    )
            }

        }else{
            getParentChildren()
        }

    }

    private fun showPopupList() {

        // Only one picker popup is shown at a time.
        if (popupWindow != null) {
            popupWindow!!.dismiss()
        }


        // Initialize a new instance of LayoutInflater service
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflate the custom layout/view
        val customView = inflater.inflate(R.layout.popup_list_layout, null)

        // Initialize a new instance of popup window
        popupWindow = PopupWindow(
            customView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Focusable and outside-touchable, with a background drawable set, so that a tap outside
        // the popup or the back key dismisses it.
        popupWindow!!.isFocusable = true
        popupWindow!!.isOutsideTouchable = true
        popupWindow!!.setBackgroundDrawable(BitmapDrawable())


        // Slide the popup in and out from the top edge
        if (Build.VERSION.SDK_INT >= 23) {

            val enterTransition = Slide()
            enterTransition.slideEdge = Gravity.TOP
            popupWindow!!.enterTransition = enterTransition

            val exitTransition = Slide()
            exitTransition.slideEdge = Gravity.TOP
            popupWindow!!.exitTransition = exitTransition
        }


        // Get a reference for the student list in the custom view
        val recyclerView = customView.findViewById<RecyclerView>(com.valvirix.sactin.lfskpuram.R.id.recyclerView)
        // Updates the id, the model, the name and the photo, then refetches for the month already
        // on screen. selected_student is set before getAttendance because the hourly request reads
        // it.
        val onStudentListClickListener: OnStudentListClickListener = object : OnStudentListClickListener {
            override fun onListClick(item: StudentModel) {
                selected_student_id=item.id
                selected_student=item
                textViewstudentname.text=item.student_name
                Glide.with(this@AttendanceViewActivity).load(APIClient.BASE_URL+item.photo)
                    .apply(RequestOptions().placeholder(R.drawable.empty_profile)).into(imageViewStudent)
                getAttendance(mCalendar,selected_student_id)
                popupWindow!!.dismiss()
            }

        }
        recyclerView.layoutManager=LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter= StudentAdapter(childrenList,onStudentListClickListener)
        // Finally, show the popup window below the student image
        popupWindow!!.showAsDropDown(imageViewStudent);
    }


    /**
     * Rebuilds remarkList from the records that have a non-empty remark, in attendanceList order,
     * and shows the title only when at least one exists. For example, four records of which one
     * has a remark give one row and a visible title. A new adapter is created on every call.
     */
    fun showRemarks(){
        var isRemarksEnabled=false

        remarkList.clear()
        attendanceList.forEach{
            if (it.remarks.isNullOrEmpty()){

            }else{
                isRemarksEnabled=true
                remarkList.add(RemarksModel(it.remarks,it.attendance_date))
            }
        }
        if(isRemarksEnabled){
            remarksTitle.visibility=View.VISIBLE
        }else{
            remarksTitle.visibility=View.GONE
        }

        recyclerViewRemarks.layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        remarks_adapter=RemarksAdapter(remarkList)
        recyclerViewRemarks.adapter=remarks_adapter

    }

    /**
     * A failure shows the no-network panel. showAttendanceTypes runs after any response, even an
     * unsuccessful one, in which case it is rebuilt over the current list.
     */
    private fun getAttendanceTypes_2() {
        progressBar.visibility=View.VISIBLE
        val apii=APIClient.getClient(this)!!.create(APIInterface::class.java)
        val call:Call<APIInterface.Model.AttendanceTypeResult> = apii.getAttendanceType()
        call.enqueue(object : Callback<APIInterface.Model.AttendanceTypeResult>{
            override fun onFailure(call: Call<APIInterface.Model.AttendanceTypeResult>, t: Throwable) {
                progressBar.visibility=View.GONE
                call.cancel()

                layout_no_network.visibility=View.VISIBLE
            }

            override fun onResponse(call: Call<APIInterface.Model.AttendanceTypeResult>, response: Response<APIInterface.Model.AttendanceTypeResult>) {
                progressBar.visibility=View.GONE
                if(response.isSuccessful){
                    // attendanceTypes now refers to the server's list, so the adapter made in
                    // onCreate no longer shows it; showAttendanceTypes rebuilds the adapter for
                    // that reason.
                    attendanceTypes=response.body()!!.data
                    // Holiday records are then left out of the per-type counts, because
                    // computeCount finds no matching type for code "H".
                    holiday_attendanvce_type=attendanceTypes.find { it.attendance_type_code=="H" }
                    attendanceTypes.remove(holiday_attendanvce_type )
                }


                showAttendanceTypes()
            }

        })

    }

    /**
     * Resets each type's total and then adds one per record with a matching code. Records whose
     * code matches no type are skipped, since the safe-call assignment does nothing when att_type
     * is null. For example, records P, P, A, H give P=2 and A=1, and H is not counted. It runs
     * after both the types response and the monthly response, so the counts are correct whichever
     * arrives last.
     */
    fun computeCount(){
         Log.d("countMonthly",attendanceList.size.toString())

        attendanceTypes.forEach{
            it.total_count=0
        }
        attendanceList.forEach{
            val att_type=attendanceTypes.find { type-> type.attendance_type_code==it.attendance_type_code }
            att_type?.total_count =   att_type?.total_count?.plus(1)!!
        }
        attendance_type_adapter.notifyDataSetChanged()
    }

    /**
     * A new adapter is needed because the types response replaces the list object itself, not its
     * contents.
     */
    fun showAttendanceTypes(){
        recyclerViewAttendanceTypeCounts.layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        attendance_type_adapter=AttendanceTypesAdapter(attendanceTypes)
        recyclerViewAttendanceTypeCounts.adapter=attendance_type_adapter
        computeCount()
    }

    /**
     * Builds DAYS_COUNT consecutive dates starting on the Sunday on or before the 1st, then
     * attaches a fresh adapter and the month and year header. For example, a month whose 1st is a
     * Wednesday (DAY_OF_WEEK 4) steps back 3 days to start the grid.
     */
    fun updateCalendar() {
        val cells = java.util.ArrayList<java.util.Date>()
        // Works on a clone so that mCalendar stays on day 1 of the shown month.
        val calendar = mCalendar.clone() as java.util.Calendar


        calendar.set(java.util.Calendar.DAY_OF_MONTH, 1)
        val firstDayOfTheMonth = calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1
        DAYS_COUNT = calendar.getActualMaximum(java.util.Calendar.WEEK_OF_MONTH)*7
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -firstDayOfTheMonth)

        while (cells.size < DAYS_COUNT) {
            cells.add(calendar.time)

            calendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
        }
        // For a day with a record, a remark opens a dialog titled with the type name. Without a
        // remark, a toast shows the type name in a colour chosen by its code: P green, A red, F
        // yellow, E blue, HF violet, and H or any other code grey. Days without a record do
        // nothing.
        listener= object : OnListClickListener {
            override fun onListClick(date: String, attendanceData: AttendanceResultModel?) {


                Log.d("clicked","clicked")
                if (attendanceData!=null) {
                if (attendanceData?.remarks.isNullOrEmpty()==false) {
                    AlertDialog.Builder(this@AttendanceViewActivity)
                        .setTitle(attendanceData?.attendance_type)
                        .setMessage(attendanceData?.remarks)
// The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("Ok", DialogInterface.OnClickListener { _, _ -> })
                        .show()
                }else{
                   when(attendanceData?.attendance_type_code){
                        "P"->{
                            Toasty.custom(
                                this@AttendanceViewActivity,
                                attendanceData?.attendance_type,
                                R.drawable.ic_check_black_24dp,
                                R.color.green_present,
                                Toast.LENGTH_SHORT,
                                false,
                                true
                            ).show()
                        }
                       "A"->{
                           Toasty.custom(
                               this@AttendanceViewActivity,
                               attendanceData?.attendance_type,
                               R.drawable.ic_check_black_24dp,
                               R.color.red_absent,
                               Toast.LENGTH_SHORT,
                               false,
                               true
                           ).show()
                       }
                       "F"->{
                           Toasty.custom(
                               this@AttendanceViewActivity,
                               attendanceData?.attendance_type,
                               R.drawable.ic_check_black_24dp,
                               R.color.yellow_late,
                               Toast.LENGTH_SHORT,
                               false,
                               true
                           ).show()
                       }
                       "E"->{
                           Toasty.custom(
                               this@AttendanceViewActivity,
                               attendanceData?.attendance_type,
                               R.drawable.ic_check_black_24dp,
                               R.color.blue_late_with_excuse,
                               Toast.LENGTH_SHORT,
                               false,
                               true
                           ).show()
                       }
                        "HF"->{
                                Toasty.custom(
                                    this@AttendanceViewActivity,
                                    attendanceData?.attendance_type,
                                    R.drawable.ic_check_black_24dp,
                                    R.color.violet_halfday,
                                    Toast.LENGTH_SHORT,
                                    false,
                                    true
                                ).show()
                        }

                        "H"->{
                            Toasty.custom(
                                this@AttendanceViewActivity,
                                attendanceData?.attendance_type,
                                R.drawable.ic_check_black_24dp,
                                R.color.grey_default,
                                Toast.LENGTH_SHORT,
                                false,
                                true
                            ).show()
                        }
                        else->{
                            Toasty.custom(
                                this@AttendanceViewActivity,
                                attendanceData?.attendance_type,
                                R.drawable.ic_check_black_24dp,
                                R.color.grey_default,
                                Toast.LENGTH_SHORT,
                                false,
                                true
                            ).show()
                        }
                    }
                }
                }
            }


        }

        // events is shared by reference, so setupCalendar can later refill it and notify whichever
        // adapter is current.
        calendarAdapter = CalendarAdapter(cells, mCalendar, events, listener)
        recyclerView.adapter = calendarAdapter


        // The format gives the full month name and the four-digit year separated by a comma;
        // splitting at the comma feeds the two header labels.
        val sdf = SimpleDateFormat("MMMM,yyyy", java.util.Locale.ENGLISH)
        val parts = sdf.format(mCalendar.time).split(",")

        date_display_date.text = parts[0]
        date_display_year.text = parts[1]

    }
    /**
     * Rebuilds the events map from attendanceList; calendarAdapter must already exist, which
     * updateCalendar in onCreate ensures.
     */
    fun setupCalendar() {
        events.clear()
        attendanceList.forEach{
            events[it.attendance_date]=it
        }
        calendarAdapter.notifyDataSetChanged()
    }

    /**
     * Starts the hourly request first and then the monthly one, for the month held in mcal and the
     * given student.
     */
    private fun getAttendance(mcal:java.util.Calendar, studentid:Int) {
        getDailyAttendanceReport(mcal)

        // Calendar.MONTH counts from 0, so March (2) is sent as "3".
        val month=mcal.get(java.util.Calendar.MONTH) + 1
        val year =mcal.get(java.util.Calendar.YEAR)

        Log.d("attendance_debug","year: "+year)
        // Cleared before the request, so until an answer arrives computeCount and showRemarks
        // would see an empty month.
        attendanceList.clear()
        progressBar.visibility=View.VISIBLE
        val apii=APIClient.getInstance()!!.getClient(this)!!.create(
            APIInterface::class.java)
        val call: Call<APIInterface.Model.MonthlyAttendanceResult> = apii.getMonthlyAttendance(month.toString(),year.toString(),studentid,"calender")
        monthlyCall = call
        call.enqueue(object : Callback<APIInterface.Model.MonthlyAttendanceResult>{
            override fun onFailure(
                call: Call<APIInterface.Model.MonthlyAttendanceResult>,
                t: Throwable
            ) {
                call.cancel()
                progressBar.visibility=View.GONE
                Toasty.error(
                    this@AttendanceViewActivity,
                    R.string.no_network_message,
                    Toast.LENGTH_SHORT,
                    true
                ).show()
            }

            override fun onResponse(
                call: Call<APIInterface.Model.MonthlyAttendanceResult>,
                response: Response<APIInterface.Model.MonthlyAttendanceResult>
            ) {
                if (call != monthlyCall) return
                progressBar.visibility=View.GONE

                if(response.isSuccessful){
                    attendanceList=response.body()!!.data

                }

                // Events come first, then remarks, then counts. All three also run after an
                // unsuccessful response, which then shows the month with no records, because the
                // list was cleared.
                setupCalendar()
                showRemarks()
                computeCount()
            }

        })
    }
    /**
     * Sends the first and last day of mcal's month as yyyy-MM-dd strings; a 30-day month ends with
     * "-30". maxDay is at least 28, so it always has two digits.
     */
    private fun getDailyAttendanceReport(mcal:java.util.Calendar){

        val from_date: String
        val to_date:   String

        val maxDay = mcal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        val sdf = SimpleDateFormat("yyyy-MM-", java.util.Locale.ENGLISH)
        from_date = sdf.format(mcal.time)+"01"
        to_date=sdf.format(mcal.time)+maxDay

        val apii = APIClient.getInstance()!!.getClient(this)?.create(APIInterface::class.java)
        // The student's class and division come from selected_student, and the last filter
        // argument is left null.
        var call: Call<APIInterface.Model.GetHourlyAttendanceResult>? = apii?.getHourlyAttendanceReport(
            from_date,
            to_date,
            selected_student.class_id,
            selected_student.division_id,
            selected_student_id,
            null
        )
        // The panel stays hidden until a non-empty answer arrives, so a failure or an empty result
        // leaves no figures from the previous child or month.
        layout_hour_attendance?.visibility=View.GONE
        hourlyCall = call

        call?.enqueue(object:Callback<APIInterface.Model.GetHourlyAttendanceResult>{
            override fun onFailure(
                call: Call<APIInterface.Model.GetHourlyAttendanceResult>,
                t: Throwable
            ) {
                call?.cancel()
            }

            override fun onResponse(
                call: Call<APIInterface.Model.GetHourlyAttendanceResult>,
                response: Response<APIInterface.Model.GetHourlyAttendanceResult>
            ) {
                if (call != hourlyCall) return
                if(response.isSuccessful){
                    val data=response.body()!!.data
                    // Only the first summary row is shown; it feeds both the stacked bar and the
                    // four text labels.
                    if(data.isNotEmpty()){
                        layout_hour_attendance?.visibility=View.VISIBLE
                        stackprogressBar?.setTotal_Progress(data[0].total_attendance)
                        stackprogressBar?.setAbsent_progress(data[0].absent)
                        stackprogressBar?.setLate_progress(data[0].late)
                        stackprogressBar?.setPresent_progress(data[0].present)
                        textViewPresent!!.text="Present : "+data[0].present.toString()
                        textViewAbsent!!.text="Absent : "+data[0].absent.toString()
                        textViewLate!!.text="Late : "+data[0].late.toString()
                        textViewTotal!!.text="Total : "+data[0].total_attendance.toString()
                    }

                }
            }
        })
    }

    /**
     * Same steps as the intent path in onCreate, except that the photo load is skipped once the
     * activity is finishing.
     */
    private fun DisplayData() {

        val student=SMSUtils.findSelectedStudent(childrenList,selected_student_id)
        selected_student=student
        selected_student_id=student.id
        getAttendance(mCalendar, selected_student_id)
        textViewstudentname.text=student.student_name
        if(!isFinishing){
            Glide.with(this).load(APIClient.BASE_URL+student.photo)
                .apply(RequestOptions().placeholder(R.drawable.empty_profile)).into(imageViewStudent)
        }


    }

    /**
     * Uses the client from getCacheClient. A non-empty list continues in DisplayData, an empty
     * list shows a long error toast, and an unsuccessful response shows the no-network panel.
     */
    private fun getParentChildren(){
        progressBar.visibility=View.VISIBLE

        val instance = APIClient.getInstance()
        val apiClient = instance!!.getCacheClient(this)
        val apii= apiClient!!.create(APIInterface::class.java)

        val call: Call<APIInterface.Model.ParentStudentListResult>? = apii?.children

        call!!.enqueue(object: Callback<APIInterface.Model.ParentStudentListResult>{
            override fun onFailure(
                call: Call<APIInterface.Model.ParentStudentListResult>,
                t: Throwable
            ) {
                progressBar.visibility=View.GONE
                Toasty.error(this@AttendanceViewActivity, R.string.no_network_message, Toast.LENGTH_SHORT,true).show()
                call.cancel()

            }

            override fun onResponse(
                call: Call<APIInterface.Model.ParentStudentListResult>,
                response: Response<APIInterface.Model.ParentStudentListResult>
            ) {
                progressBar.visibility=View.GONE
                if(response.isSuccessful) {
                    // A missing body becomes an empty list, which takes the "no children" branch
                    // instead of failing.
                    childrenList = response.body()?.data  ?: ArrayList<StudentModel>()
                    if (childrenList.size > 0) {
                        DisplayData()
                    } else {
                        Toasty.error(this@AttendanceViewActivity, "No Children Data Found....Try to refresh or contact us for support", Toast.LENGTH_LONG).show()
                    }
                }
                else{
                    layout_no_network.visibility=View.VISIBLE
                }

            }

        })
    }

    /**
     * Receives the cell's date and its record, or null when that date has no record.
     */
    interface OnListClickListener {
        fun onListClick(date: String, attendanceData: AttendanceResultModel?)
    }
    /**
     * Reports the student picked in the popup list.
     */
    interface OnStudentListClickListener {
        fun onListClick(item: StudentModel)
    }

}
