/*
 * Shows a teacher's attendance report for one subject over a date range and can export the loaded
 * rows to a CSV file. On start, the fragment fills both date fields with today's date, wires the
 * date pickers and loads the teacher's subjects into a spinner behind a placeholder entry. The
 * search button converts the dates, takes class, division and subject from the selected spinner
 * row, and requests the report. The response replaces mValues, and a new adapter is bound to the
 * list. The export icon passes mValues and the last selected class and subject names to
 * ExportCSVTask, which writes the file off the main thread and offers to open it.
 */
package com.valvirix.sactin.Dailyschedule

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Api.APIInterface.Model.GetHourlyAttendanceResult
import com.valvirix.sactin.Api.APIInterface.Model.TeacherSubjectResult
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Dailyschedule.Reports.DailyScheduleReportAdapter
import com.valvirix.sactin.Dailyschedule.Reports.DailyScheduleReportModel
import com.valvirix.sactin.Homework.SubjectModel
import com.valvirix.sactin.R

import es.dmoral.toasty.Toasty

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DailyScheduleTeacherReportFragment : Fragment() {

    /**
     * Both date listeners write myYear, myMonth and myDay, so they hold the last picked date with
     * a 1-based month. year, month and day hold today's date, which the dialogs use as their
     * starting selection.
     */
    var myYear: Int = 0
    var myMonth: Int = 0
    var myDay: Int = 0
    var year: Int = 0
    var month: Int = 0
    var day: Int = 0
    /**
     * These are set only from the selected spinner row when a search passes validation. classname
     * and subject_name also name the exported file, so an export before any search uses empty
     * names.
     */
    var classid: Int? = null
    var subjectid: Int? = null
    var divisionid: Int? = null
    var classname: String = ""
    var subject_name: String = ""
    lateinit var editTextFromDate: EditText
    lateinit var editTextToDate: EditText
    var spinnerSubject: Spinner? = null
    lateinit var recyclerView: RecyclerView
    lateinit var imageViewExcel: ImageView
    lateinit var buttonSearch: AppCompatButton
    lateinit var progressBar: ProgressBar
    lateinit var toolbarLayout: Toolbar
    /**
     * Holds the rows from the last report response. The export icon writes whatever this list
     * holds when it is tapped, which is an empty list before any search.
     */
    private var mValues: ArrayList<DailyScheduleReportModel> = ArrayList()
    /**
     * Spinner positions are offset by one from this list because the placeholder sits at position
     * 0, so spinner position p matches subjectList[p - 1].
     */
    var subjectList = arrayListOf<SubjectModel>()
    var mAdapter: DailyScheduleReportAdapter? = null
    /**
     * DatePickerDialog months are zero-based, so one is added. For example, day 7 with month index
     * 0 is written as "7-1-" followed by the year. This matches the "d-M" shape that the search
     * parses.
     */
    var fromDateListener =
        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            myYear = year
            myDay = dayOfMonth
            myMonth = month + 1
            editTextFromDate.setText(myDay.toString() + "-" + myMonth + "-" + myYear)
            // Clears the "enter date" error that a rejected search may have set on this field.
            editTextFromDate.error = null
        }
    var toDateListener =
        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            myYear = year
            myDay = dayOfMonth
            myMonth = month + 1
            editTextToDate.setText(myDay.toString() + "-" + myMonth + "-" + myYear)
            editTextToDate.error = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (arguments != null) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_daily_schedule_teacher_report, container, false
        )
        buttonSearch = view.findViewById(R.id.buttonSearch)
        recyclerView =
            view.findViewById(com.valvirix.sactin.lfskpuram.R.id.recyclerView)
        // Shows the report rows as a vertical list.
        recyclerView.layoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false
        )
        editTextFromDate =
            view.findViewById(R.id.editTextFromDate)
        editTextToDate = view.findViewById(R.id.editTextToDate)
        spinnerSubject = view.findViewById(R.id.spinner_subject)
        imageViewExcel = view.findViewById(R.id.imageViewExcel)
        progressBar = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.progressBar)
        // Exporting is skipped when the fragment is detached and has no context. Otherwise the
        // task receives the list and names from the most recent search.
        imageViewExcel.setOnClickListener {

            ExportCSVTask(
                context ?: return@setOnClickListener,
                "Dailyschedule", mValues, classname,
                subject_name
            ).execute()
        }
        buttonSearch.setOnClickListener { getHourlyAttendanceReport() }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Passes the back icon's tap to the activity's normal back handling.
        requireView().findViewById<ImageView>(R.id.imageViewBack)
            .setOnClickListener{ activity?.onBackPressed()}
        // Each tap resets day, month and year to the current date, so the dialog opens on today
        // and not on the previous pick.
        editTextFromDate.setOnClickListener(View.OnClickListener {
            val calendar = Calendar.getInstance()
            day = calendar[Calendar.DAY_OF_MONTH]
            month = calendar[Calendar.MONTH]
            year = calendar[Calendar.YEAR]
            context?.let {
                DatePickerDialog(
                    it, fromDateListener, year, month, day
                )
            }?.show()
        })
        editTextToDate.setOnClickListener(View.OnClickListener {
            val calendar = Calendar.getInstance()
            day = calendar[Calendar.DAY_OF_MONTH]
            month = calendar[Calendar.MONTH]
            year = calendar[Calendar.YEAR]
            context?.let {
                DatePickerDialog(
                    it, toDateListener, year, month, day
                )
            }?.show()
        })
        // These locals shadow the fields of the same names. Both date fields start with today's
        // date in the same form the listeners produce, so a search works without opening a picker.
        val c = Calendar.getInstance()
        val day = c[Calendar.DAY_OF_MONTH]
        val month = c[Calendar.MONTH]
        val year = c[Calendar.YEAR]
        editTextToDate.setText("$day-${month + 1}-$year")
        editTextFromDate.setText("$day-${month + 1}-$year")
        // Loaded after all views are bound. The spinner gets its entries only when this response
        // arrives.
        getTeacherSubjects()
    }


    /**
     * Validates the dates and the spinner choice, then requests the report asynchronously. The
     * callback rebuilds the list's adapter and hides the progress bar.
     */
    fun getHourlyAttendanceReport() {
        val s_fromdate = editTextFromDate.text.toString().trim()
        val s_todate = editTextToDate.text.toString().trim()
        // Converts the displayed "dd-M-yyyy" text to "yyyy-MM-dd" for the request. An empty result
        // marks that field with an error, focuses it and stops the search.
        val sfromdate: String =
            SMSUtils.changeDateFormat("dd-M-yyyy", "yyyy-MM-dd", s_fromdate)
        val stodate:String = SMSUtils.changeDateFormat("dd-M-yyyy","yyyy-MM-dd",s_todate)
        if (sfromdate.isEmpty()) {
            editTextFromDate.error = "enter date"
            editTextFromDate.requestFocus()
            return
        }
        if (stodate.isEmpty()) {
            editTextToDate.error = "enter date"
            editTextToDate.requestFocus()
            return
        }

        // With the placeholder selected, only a toast is shown and no request is sent.
        if (spinnerSubject!!.selectedItemPosition != 0) {
            // The position is shifted by one to skip the placeholder, so position 3 reads
            // subjectList[2]. These values stay set afterwards and feed the export's file name.
            classid = subjectList[spinnerSubject!!.selectedItemPosition - 1].class_id
            classname = subjectList[spinnerSubject!!.selectedItemPosition - 1].class_name!!
            divisionid = subjectList[spinnerSubject!!.selectedItemPosition - 1].division_id
            subjectid = subjectList[spinnerSubject!!.selectedItemPosition-1].id
            subject_name = subjectList[spinnerSubject!!.selectedItemPosition -1].subject_name!!
        } else {
            Toast.makeText(activity, "Please Select class", Toast.LENGTH_SHORT).show()
            return
        }




        // Stays visible until one of the callbacks hides it.
        progressBar.visibility = View.VISIBLE
        // The call is null when the fragment has no activity, and the enqueue below is then
        // skipped.
        val call: Call<GetHourlyAttendanceResult>? =
            activity?.let {
                APIClient.getInstance()!!.getClient(it)!!.create(APIInterface::class.java)
                    .getHourlyAttendanceReport(
                        sfromdate, stodate, classid, divisionid, null,subjectid
                    )
            }

        // Retrofit on Android delivers these callbacks on the main thread, so they can touch views
        // directly.
        call?.enqueue(object : Callback<GetHourlyAttendanceResult> {
            override fun onResponse(
                call: Call<GetHourlyAttendanceResult>,
                response: Response<GetHourlyAttendanceResult>
            ) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // Replaces the list that both the adapter and the export read, and clears the
                    // previous adapter's data.
                    mValues = response.body()!!.data
                    mAdapter?.clearData()


                }
                // row clicks are not handled here
                val listener = object : DailyScheduleReportAdapter.OnListClickListener {}
                // A new adapter is built after every response. After an unsuccessful response, it
                // is rebuilt from the previous mValues, so the earlier rows stay on screen.
                mAdapter = DailyScheduleReportAdapter(mValues, listener)
                recyclerView.adapter = mAdapter
            }

            override fun onFailure(call: Call<GetHourlyAttendanceResult>, t: Throwable) {
                context?.let {
                    Toasty.error(
                        it,
                        R.string.no_network_message,
                        Toast.LENGTH_SHORT, true
                    ).show()
                }
                progressBar.visibility = View.GONE
                // Cancels the failed call after the user has been told and the progress bar is
                // hidden.
                call.cancel()
            }
        })
    }

   /**
    * Fetches the teacher's subjects, stores them in subjectList and fills the spinner with one
    * label per subject after a leading placeholder.
    */
   public fun getTeacherSubjects() {
        val call: Call<TeacherSubjectResult> =
            (activity?.let { APIClient.getInstance()!!.getClient(it) })!!.create(APIInterface::class.java)
                .getTeacherSubjectList()
        call.enqueue(object : Callback<TeacherSubjectResult> {
            override fun onResponse(
                call: Call<TeacherSubjectResult>,
                response: Response<TeacherSubjectResult>
            ) {
                if (response.isSuccessful) {
                    subjectList = response.body()!!.data
                    val arrayList = ArrayList<String>()
                    for (subjectModel: SubjectModel in subjectList) {
                        // The label is the subject name, two spaces, then class name and division
                        // name with no separator. For example, "Maths", "5" and "A" give "Maths
                        // 5A".
                        arrayList.add("${subjectModel.subject_name} " + " " + "${subjectModel.class_name}" + "${subjectModel.division_name}")
                    }
                    // The placeholder is inserted after the loop, which shifts every label one
                    // position past its subjectList index. getHourlyAttendanceReport depends on
                    // this offset.
                    arrayList.add(0,"Select class")
                    val adapter: ArrayAdapter<String> =
                        ArrayAdapter<String>(
                            context ?: return,
                            R.layout.simple_spinner,
                            arrayList
                        )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinnerSubject!!.adapter = adapter

                }
            }

            // A failure only shows a toast; the spinner keeps whatever adapter it already had.
            override fun onFailure(call: Call<TeacherSubjectResult>, t: Throwable) {
                Toasty.error(
                    context ?: return,
                    R.string.no_network_message,
                    Toast.LENGTH_SHORT, true
                ).show()
            }
        })
    }

    /**
     * An AsyncTask that writes the report rows to a CSV file on a background thread and reports
     * back on the main thread. doInBackground sets file, which onPostExecute later reads. An empty
     * result string means success, and any other value means failure.
     */
    class ExportCSVTask(
        private val context: Context, type: String, private var results: ArrayList<DailyScheduleReportModel>, private var classname: String,
        private var subjectname: String
    ) :
        AsyncTask<String?, String?, String>() {
        lateinit var file: File
        override fun onPreExecute() {

        }

        override fun doInBackground(vararg p0: String?): String {
            // The folder is the app_name string followed by "/Reports" under the external storage
            // root. mkdirs also creates any missing parent folders.
            val sd = Environment.getExternalStorageDirectory()
            val equipment_err_log =
                context.getString(R.string.app_name) + "/Reports"
            val dir = File(sd, equipment_err_log)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // Spaces become underscores, and a numeric suffix is added until the name is unused.
            // If "Dailyschedule_report_5_Maths.csv" exists, the loop tries "_1", then "_2", and so
            // on.
            var fileName = "Dailyschedule_report_${classname}_${subjectname}.csv".replace(" ","_" )
            var i = 0
            file = File(dir, fileName)
            while(file.exists()){
                i++
                fileName = "Dailyschedule_report_${classname}_${subjectname}_${i}.csv".replace(" ","_")
                file = File(dir,fileName)
            }
            try {
                // The file has a title line, a header line, and then one line per record with
                // every field wrapped in double quotes.
                val fw = FileWriter(file.absoluteFile)
                val bw = BufferedWriter(fw)
                bw.write("Attendance Report\n")
                val header = "Roll No., Student Name, Present, Absent, Late, Total \n"
                bw.write(header)
                for (reportModel in results) {
                    val value =
                        "\"" + reportModel.roll_number + "\"," + "\"" +
                                reportModel.student_name + "\"," + "\"" +
                                reportModel.present + "\","+ "\"" + reportModel.absent +
                            "\",\"" + reportModel.late + "\",\"" + reportModel.total_attendance.toString() +"\",\"" + "" + "\"" + "\n"
                    bw.write(value)
                }
                // Closing flushes the buffered text to disk; lines still in the buffer are not on
                // disk before this.
                bw.close()
            } catch (e: IOException) {
                Log.e("MainActivity", e.message, e)
                // a non-empty result reports the failure to onPostExecute
                return e.message ?: "error"
            }
            return ""
        }

        /**
         * Runs on the main thread with the string returned by doInBackground.
         */
        override fun onPostExecute(result: String) {
            if (result.isEmpty()) {
                AlertDialog.Builder(
                    context
                ).setMessage("Export Successful !")
                    .setPositiveButton("Open",
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            val uri = FileProvider.getUriForFile(
                                context,
                                "com.valvirix.sactin.lfskpuram.provider", file
                            )
                            openAttachement(context, uri)
                        })
                    .show()
            } else {
                Toast.makeText(context, "Export failed!", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Looks up the MIME type through SMSUtils and opens a chooser for ACTION_VIEW. The read
         * grant lets the chosen app open the content URI. Any exception, such as no app matching,
         * is caught and shown as a toast.
         */
        private fun openAttachement(context: Context, attachment: Uri) {
            val mimeType = SMSUtils.getMimeType(
                context,
                attachment
            )
            Log.d("uri", "$mimeType   $attachment")
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(attachment, mimeType)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(intent, "Open with"))
            } catch (e: Exception) {
                Toast.makeText(context, "No Apps Can Open This File", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}
