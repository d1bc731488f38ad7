/*
 * Shows the details of one scheduled class, taken from the "schedule" argument, and lets the user
 * start or join its meeting or choose a follow-up action. onCreateView inflates the layout and
 * binds the views. onActivityCreated then reads the stored user and the arguments, sets the button
 * text and which option rows are visible, fills in the text and wires the clicks. Option rows pass
 * control to the host through OnDialogClickListener and then dismiss. The start button calls
 * generateClassToken, which posts a token request and, on success, opens the schedule's external
 * link in a chooser.
 */
package com.valvirix.sactin.Dailyschedule

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Api.APIInterface.Model.GenerateClassTokenResult
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Common.SharedPrefManager
import com.valvirix.sactin.R

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * listener defaults to null, and every option click reaches it through a safe call, so without a
 * listener a row click only dismisses the dialog.
 */
class ScheduleDetailsDialogFragment(var listener: OnDialogClickListener? = null) : DialogFragment() {

    lateinit var buttonCancel: Button
    lateinit var layout_attendance: LinearLayout
    lateinit var layout_edit: LinearLayout
    lateinit var layout_delete: LinearLayout
    lateinit var layout_view_attendance: LinearLayout
    lateinit var layout_options: LinearLayout
    lateinit var textViewSubjectName: TextView
    lateinit var textViewClass: TextView
    lateinit var textViewDescription: TextView
    lateinit var textViewTime: TextView
    lateinit var textViewDate: TextView
    lateinit var textViewTeacherName: TextView
    lateinit var buttonStart: Button
    lateinit var progressBar: ProgressBar
    lateinit var user: SharedPrefManager.User
    lateinit var mSchedule: DailyScheduleModel
    /**
     * Stays null unless the arguments contain "student_id"; it is passed unchanged to the token
     * request.
     */
    var student_id: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the title-less Customdialog style is in place before the dialog is
        // built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Customdialog)

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        val view = inflater.inflate(R.layout.dialog_schedule_details, container, false)
        buttonCancel = view.findViewById(R.id.buttonCancel)
        textViewSubjectName = view.findViewById(R.id.textViewSubjectName)
        buttonStart = view.findViewById(R.id.buttonStart)
        textViewSubjectName = view.findViewById(R.id.textViewSubjectName)
        textViewClass = view.findViewById(R.id.textViewClass)
        textViewTeacherName = view.findViewById(R.id.textViewTeacherName)
        textViewDescription = view.findViewById(R.id.textViewDescription)
        progressBar = view.findViewById(R.id.progressBar)
        textViewTime = view.findViewById(R.id.textViewTime)
        textViewDate = view.findViewById(R.id.textViewDate)
        layout_view_attendance = view.findViewById(R.id.layout_view_attendance)
        layout_options = view.findViewById(R.id.layout_options)
        layout_delete = view.findViewById(R.id.layout_delete)
        layout_edit = view.findViewById(R.id.layout_edit)
        layout_attendance = view.findViewById(R.id.layout_attendance)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // user and mSchedule are lateinit and first set here; generateClassToken reads both, so it
        // only works after this method has run. requireArguments throws if the fragment has no
        // arguments, and the cast throws if "schedule" is missing or holds another type.
        user = SharedPrefManager.getInstance(requireContext()).user
        mSchedule = requireArguments().getSerializable("schedule") as DailyScheduleModel
        if (requireArguments().containsKey("student_id")) {
            student_id = requireArguments().getInt("student_id")
        }

        // The teacher who owns the schedule, or the principal, starts the meeting; everyone else joins
        if ((user.role == SMSUtils.TEACHER_CODE && user.id == mSchedule.fk_int_user_id) || user.isUserPrincipal) {
            buttonStart.text = "Start Meeting"
            layout_options.visibility = View.VISIBLE
        } else {
            buttonStart.text = "Join"
            layout_options.visibility = View.GONE

            // A teacher who does not own this schedule still sees the options row, but only the
            // view-attendance entry; the other three rows are hidden.
            if (user.role == SMSUtils.TEACHER_CODE) {
                layout_options.visibility = View.VISIBLE
                layout_view_attendance.visibility = View.VISIBLE
                layout_attendance.visibility = View.GONE
                layout_delete.visibility = View.GONE
                layout_edit.visibility = View.GONE
            }

            // For joiners the button shows when the publish status is 2 or a non-empty external
            // link exists; for example, status 1 with a null link hides it.
            if (mSchedule.int_publish_status == 2 || mSchedule.external_link.isNullOrEmpty()==false) {
                buttonStart.visibility = View.VISIBLE
            } else {
                buttonStart.visibility = View.GONE
            }
        }
        textViewSubjectName.text = mSchedule.subject.subject_name
        textViewClass.text = "${mSchedule.mclass.class_name} ${mSchedule.division.division_name}"
        textViewDescription.text = mSchedule.vchr_subject_topic
        textViewTeacherName.text = mSchedule.user.name

        textViewDate.text = SMSUtils.changeDateFormat("yyyy-MM-dd", "dd MMM, yyyy", mSchedule.date_hour_timetable_date)
        textViewTime.text = "${SMSUtils.changeDateFormat("HH:mm:ss", "hh:mm aa", mSchedule.time_start_time)} - ${SMSUtils.changeDateFormat("HH:mm:ss", "hh:mm a", mSchedule.time_end_time)}"

        buttonCancel.setOnClickListener {
            dismiss()
        }


        // The tick appears only when the attendance status is 2. requireView succeeds here because
        // onCreateView has already returned the view.
        if (mSchedule.int_attendance_status == 2) {
            (requireView().findViewById(R.id.imageViewTick) as ImageView).visibility = View.VISIBLE
        } else {
            (requireView().findViewById(R.id.imageViewTick) as ImageView).visibility = View.GONE
        }

        buttonStart.setOnClickListener {
            // Disabling the button stops repeated taps from sending more requests; both callbacks
            // enable it again.
            buttonStart.isEnabled = false
            generateClassToken()
        }

        // Each row calls the listener before dismissing, so the host's handler runs while the
        // dialog is still attached.
        layout_attendance.setOnClickListener {
            listener?.onMarkAttendanceClicked()
            dismiss()
        }

        layout_edit.setOnClickListener {
            listener?.onEditClicked()
            dismiss()
        }

        layout_delete.setOnClickListener {
            listener?.onDeleteClicked()
            dismiss()
        }

        layout_view_attendance.setOnClickListener {
            listener?.onViewAttendanceClicked()
            dismiss()
        }
    }
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The callbacks take no arguments, so the host must already know which schedule the dialog is
     * showing.
     */
    interface OnDialogClickListener {
        fun onMarkAttendanceClicked()
        fun onEditClicked()
        fun onDeleteClicked()
        fun onViewAttendanceClicked()
    }


    /**
     * Shows the progress bar, builds the API service from the fragment's context and enqueues an
     * asynchronous call with student_id, the user's id and the schedule id. The !! operators throw
     * if the fragment has no context or the client or call is null.
     */
    fun generateClassToken(){

        progressBar.visibility = View.VISIBLE
        val apii = context?.let { APIClient.getInstance()!!.getClient(it) }!!.create(APIInterface::class.java)
        val call: Call<GenerateClassTokenResult?>? =
                apii?.generateClassToken(student_id,user.id,mSchedule.id)
        call!!.enqueue(object : Callback<GenerateClassTokenResult?> {
            override fun onResponse(call: Call<GenerateClassTokenResult?>, response: Response<GenerateClassTokenResult?>) {
                buttonStart.isEnabled = true
                progressBar.visibility = View.GONE
                // A successful response without an external link only hides the progress bar; the
                // response body is never read.
                if (response.isSuccessful) {
                    if (mSchedule.external_link.isNullOrEmpty()==false) {
                        try {
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW

                            intent.data = Uri.parse(mSchedule.external_link)
                            // Any exception from parsing or launching is caught and shown as a
                            // toast. If the fragment has no activity, the launch is skipped
                            // without a message.
                            activity?.startActivity(Intent.createChooser(intent, "Open with"))
                        } catch (e: Exception) {
                            context?.let { Toast.makeText(it, "No Apps Can Open This File", Toast.LENGTH_SHORT).show() }
                        }
                    }
                } else {
                    context?.let { Toast.makeText(it, "Meeting not started", Toast.LENGTH_SHORT).show() }
                }
            }

            // Network or conversion failures restore the button and progress state and show the
            // no_network_message error toast.
            override fun onFailure(call: Call<GenerateClassTokenResult?>, t: Throwable) {
                buttonStart.isEnabled = true
                progressBar.visibility = View.GONE
                context?.let { Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true).show() }
            }
        })
    }
    companion object {
        /**
         * Fixed tag string exposed for callers of this dialog.
         */
        const val TAG = "ScheduleDialog"
    }
}
