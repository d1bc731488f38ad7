/*
 * Shows one assessment to a student and collects a PDF answer for it. The assessment and student
 * come from the fragment arguments and fill the header labels. DownloadTask fetches the
 * assessment's attachment into the cache and renders it in the PDF view. The student picks a PDF
 * or scans one, and setAttachment hands it to UploadToS3DialogFragment. Its callbacks set
 * isUploading and uploaded_url and switch between two layouts: the attachment row and the
 * add-attachment prompt. submitAssessment runs only when no upload is running and uploaded_url is
 * non-empty, then posts the answer and moves to the success screen.
 */
package com.valvirix.sactin.Assessment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.ErrorUtils
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Common.SharedPrefManager
import com.valvirix.sactin.Homework.UploadToS3DialogFragment
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.StudentModel
import com.valvirix.sactin.TempExam.CreatePDFActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.snackbar.Snackbar

import es.dmoral.toasty.Toasty

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Locale

class StudentAssessmentDescriptionFragment : Fragment() {

    /**
     * Request codes passed to startActivityForResult, so that onActivityResult can tell a picked
     * PDF from a scanned one.
     */
    val SELECT_PDF = 1111
    val SCAN_DOC = 5233
    /**
     * Set from the "Assessment" argument in onActivityCreated. The labels, the info dialog and
     * submitAssessment all read it afterwards.
     */
    lateinit var selected_assessment: AssessmentModel
    lateinit var progressBar: ProgressBar
    var selected_student: StudentModel?=null
    /**
     * True from the moment a file is handed to the upload dialog until one of its three callbacks
     * runs. submitAssessment refuses to submit while it is set.
     */
    var isUploading = false
    /**
     * An empty string means nothing has been uploaded yet. onUploadComplete sets it, the close
     * button clears it, and onSaveInstanceState carries it across recreation.
     */
    var uploaded_url = ""
    private var pdfUri: Uri? = null
    private var popupWindow: PopupWindow? = null

    var status = 0
    var handler: Handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =
            inflater.inflate(R.layout.fragment_student_assessment_description, container, false)
        // The submission spinner, shown while submitAssessment waits for the server. The download
        // progress uses a separate bar, progressBarLoading.
        progressBar = view.findViewById(com.valvirix.sactin.lfskpuram.R.id.progressBar)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // After recreation, a non-empty saved URL only brings back the attachment row. The
        // add-attachment prompt keeps whatever visibility the layout gives it.
        if (savedInstanceState != null) {
            uploaded_url = savedInstanceState.getString("uploaded_url", "")
            if (uploaded_url.length > 0) {
                val layoutAttachment = requireView().findViewById<ConstraintLayout>(R.id.layoutAttachment)
                layoutAttachment.visibility = View.VISIBLE

            }

        }

        // Both arguments must be present. A missing key makes the cast to a non-null type throw
        // before any label is filled.
        selected_assessment =
            requireArguments().getSerializable("Assessment") as AssessmentModel
        selected_student =
            requireArguments().getSerializable("student") as StudentModel
        val textViewHead = requireView().findViewById<TextView>(R.id.textViewTitle)
        textViewHead.text = selected_assessment.vchr_assessment_title

        val textViewSubject = requireView().findViewById<TextView>(R.id.textViewSubject)
        textViewSubject.text = selected_assessment.subject.subject_name

        val textViewMarks = requireView().findViewById<TextView>(R.id.textViewMarks)
        textViewMarks.text = selected_assessment.int_exam_total_mark.toString()

        // The duration is end minus start, in whole minutes. For example, 10:00:00 to 11:30:00
        // gives 5,400,000 ms, which is 90 minutes and reads "1 hr 30 min". A string that does not
        // match the pattern makes parse throw.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val startDate = formatter.parse(selected_assessment.date_start_date)
        val endDate = formatter.parse(selected_assessment.date_end_date)
        val diff = endDate.time - startDate.time


        val totalMinutes = (diff / (1000 * 60))
        val hours = (totalMinutes / 60).toInt()
        val remainingMinutes = (totalMinutes % 60).toInt()
        val output = "${hours} hr ${remainingMinutes} min"
        val textViewDuration = requireView().findViewById<TextView>(R.id.textViewExamTime)
        textViewDuration.text = output

        val textViewExamDate = requireView().findViewById<TextView>(R.id.textViewDate)
        // The start text carries day and month while the end text is only a time, so the label
        // reads as one range on the start day. Both go through SMSUtils.changeDateFormat with the
        // patterns given here.
        val startDt = SMSUtils.changeDateFormat(
            "yyyy-MM-dd HH:ss:mm",
            "dd MMM, hh:ss a",
            selected_assessment.date_start_date
        )
        val endDt= SMSUtils.changeDateFormat(
            "yyyy-MM-dd HH:ss:mm",
            "hh:ss a",
            selected_assessment.date_end_date
        )
        textViewExamDate.text = startDt + " - " + endDt

        val textViewSubmit = requireView().findViewById<TextView>(R.id.textViewSubmit)
        textViewSubmit.setOnClickListener {
            submitAssessment()
        }

        val imageViewBack = requireView().findViewById<ImageView>(R.id.imageViewBack)
        imageViewBack.setOnClickListener {
            activity?.onBackPressed()
        }
        val imageViewClose = requireView().findViewById<ImageView>(R.id.imageViewClose)
        // Only local state changes here: the attachment row is hidden, the prompt returns, and
        // uploaded_url is emptied. submitAssessment then asks for a file again.
        imageViewClose.setOnClickListener {
            val layoutAttachment =
                requireView().findViewById<ConstraintLayout>(R.id.layoutAttachment)
            layoutAttachment.visibility = View.GONE
            val layoutHead = requireView().findViewById<LinearLayout>(R.id.textViewHead)
            layoutHead.visibility = View.VISIBLE
            uploaded_url = ""
        }
        val imageViewInfo = requireView().findViewById<ImageView>(R.id.imageViewInfo)
        imageViewInfo.setOnClickListener {
            context?.let { it1 -> showInfoDialog(it1, selected_assessment) }
        }

        val editTextAttachment = requireView().findViewById<LinearLayout>(R.id.editTextAttachment)
        // Tapping the attachment row opens the uploaded URL in an outside viewer rather than in
        // this screen's PDF view.
        editTextAttachment.setOnClickListener {
            openAttachement(uploaded_url)
        }

        val layoutAddAttachement = requireView().findViewById<LinearLayout>(R.id.textViewHead)
        layoutAddAttachement.setOnClickListener {
            context?.let { it1 -> showChooseDialog(it1) }
        }

        // The attachment download starts each time onActivityCreated runs. A cached copy from an
        // earlier run avoids fetching it again.
        val downloadTask = DownloadTask()
        downloadTask.execute(selected_assessment.vchr_assessment_attachment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("uploaded_url",uploaded_url)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner returns its result as a URI string in the "pdf_uri" extra, while the picker
        // returns it in data.data. Any exception here, such as missing data, ends in a generic
        // error toast.
        if (resultCode == Activity.RESULT_OK && requestCode == SCAN_DOC) {
            try {
                val b = Uri.parse(data!!.getStringExtra("pdf_uri"))
                context?.let { setAttachment(it, b) }
            } catch (e: Exception) {
                context?.let { Toasty.error(it, "Error", Toast.LENGTH_SHORT).show() }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PDF) {
            try {
                context?.let { setAttachment(it, data?.data) }
            } catch (e: Exception) {
                context?.let { Toasty.error(it, "Error", Toast.LENGTH_SHORT).show() }
            }
        }
    }
    /**
     * A null URI does nothing. Otherwise both layouts are hidden while the upload runs.
     * onUploadComplete then brings up the attachment row, and onUploadError or onUploadCancelled
     * bring back the prompt.
     */
    private fun setAttachment(context: Context, attachmentUri: Uri?) {
        pdfUri = attachmentUri
        if(pdfUri!=null) {
            val layoutAttachment =
                requireView().findViewById<ConstraintLayout>(R.id.layoutAttachment)
            layoutAttachment.visibility = View.GONE
            val layoutHead = requireView().findViewById<LinearLayout>(R.id.textViewHead)
            layoutHead.visibility = View.GONE
            isUploading=true
            val listener: UploadToS3DialogFragment.OnDialogClickListener =object :
                UploadToS3DialogFragment.OnDialogClickListener{
                override fun onUploadComplete(uploaded_path: String) {
                    uploaded_url = uploaded_path
                    val layoutAttachment = requireView().findViewById<ConstraintLayout>(R.id.layoutAttachment)
                    layoutAttachment.visibility=View.VISIBLE
                    val layoutHead = requireView().findViewById<LinearLayout>(R.id.textViewHead)
                    layoutHead.visibility = View.GONE
                    isUploading=false
                }

                override fun onUploadError() {
                    Toast.makeText(context, "Upload Failed !", Toast.LENGTH_SHORT).show()
                    isUploading=false

                    val layoutAttachment = requireView().findViewById<ConstraintLayout>(R.id.layoutAttachment)
                    layoutAttachment.visibility=View.GONE
                    val layoutHead = requireView().findViewById<LinearLayout>(R.id.textViewHead)
                    layoutHead.visibility = View.VISIBLE
                }

                override fun onUploadCancelled() {
                    Toast.makeText(context, "Upload Failed", Toast.LENGTH_SHORT).show()
                    isUploading=false
                    val layoutAttachment = requireView().findViewById<ConstraintLayout>(R.id.layoutAttachment)
                    layoutAttachment.visibility=View.GONE
                    val layoutHead = requireView().findViewById<LinearLayout>(R.id.textViewHead)
                    layoutHead.visibility = View.VISIBLE
                }

            }
            // The current time in milliseconds keeps repeated uploads by the same user apart. For
            // example, user 42 at time 123456 gives "ANS_42_123456.pdf" under
            // "<school_Id>/assessment/answers/".
            val fileName="ANS_${SharedPrefManager.getInstance(requireContext()).user.id}_${System.currentTimeMillis()}.pdf"
            val uploadPath= SMSUtils.school_Id+"/assessment/answers/"+fileName
            Log.d("file name",uploadPath)

            // The local URI travels as a string under "file_uri" and the destination under
            // "upload_path". The listener is passed through the constructor, and the dialog is
            // shown on the child fragment manager.
            val bundle=Bundle()
            bundle.putString("file_uri",pdfUri.toString())
            bundle.putString("upload_path",uploadPath)
            val uploadFragment= UploadToS3DialogFragment(listener)
            uploadFragment.arguments=bundle
            uploadFragment.show(childFragmentManager, "UploadtoS3")
        }

    }


    /**
     * The view is inflated without a parent and set on the dialog. Its description text is filled
     * after show(), which still works because it is the same view object.
     */
    fun showInfoDialog(
        context: Context, item: AssessmentModel
    ) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_description_assessment, null)
        val alertDialog = AlertDialog.Builder(context).setView(view).create()
        alertDialog.show()

        view.findViewById<TextView?>(com.valvirix.sactin.lfskpuram.R.id.textViewDescription)?.apply {
            text = item.vchr_assessment_description
        }


    }

    /**
     * Builds a view intent whose MIME type comes from SMSUtils.getMimeType for the URL and wraps
     * it in a chooser started as a new task. If starting the chooser throws, the plain intent is
     * started instead, and a failure there is not caught.
     */
    private fun openAttachement(url: String) {

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(url), SMSUtils.getMimeType(url))
        try {
            val dd = Intent.createChooser(intent, "open")
            dd.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(dd)
        } catch (e: Exception) {
            startActivity(intent)
        }

    }
    /**
     * The checks run in order: first a running upload, then an empty URL, which also resets the
     * layouts to the prompt. Only then is the request sent.
     */
    private fun submitAssessment() {

        if(isUploading){
            context?.let { Toasty.warning(it, "Uploading in Progress", Toast.LENGTH_SHORT).show() }
            return
        }

        if(uploaded_url.length==0){
            context?.let { Toasty.warning(it, "Please Choose a File", Toast.LENGTH_SHORT).show() }

            val layoutAttachment = requireView().findViewById<ConstraintLayout>(R.id.layoutAttachment)
            if (layoutAttachment != null) {
                layoutAttachment.visibility=View.GONE
            }
            val layoutHead = requireView().findViewById<LinearLayout>(R.id.textViewHead)
            if (layoutHead != null) {
                layoutHead.visibility = View.VISIBLE
            }
            return
        }
        // Every branch of onResponse and onFailure hides this spinner again.
        progressBar.visibility=View.VISIBLE
        val apiClient: APIClient = APIClient.getInstance()!!
        val apii: APIInterface = apiClient.getClient(activity!!).create(APIInterface::class.java)

        val assessment_id=selected_assessment.id

        // enqueue sends the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure on the main thread. That is why they can touch views directly.
        val callback: retrofit2.Call<APIInterface.Model.SubmitAssessment> = apii.submitAssessment(assessment_id,selected_student!!.id,uploaded_url)
        callback.enqueue(object : retrofit2.Callback<APIInterface.Model.SubmitAssessment> {
            override fun onResponse(
                call: retrofit2.Call<APIInterface.Model.SubmitAssessment>,
                response: retrofit2.Response<APIInterface.Model.SubmitAssessment>
            ) {
                if (response.isSuccessful) {
                    val res = response.body()
                    // A successful HTTP reply whose success flag is false is shown as "Already
                    // Attempted" and leaves the student on this screen.
                    if (res!!.success) {
                        progressBar.visibility=View.GONE
                        // A student who has left the screen meanwhile is not taken to the success screen.
                        if (activity != null) findNavController().navigate(R.id.action_studentAssessmentDescriptionFragment_to_successAssessmentFragment)
                    } else {
                        context?.let { Toasty.warning(it, "Already Attempted", Toast.LENGTH_SHORT).show() }
                        progressBar.visibility=View.GONE


                    }
                } else {
                    // A non-2xx status goes to ErrorUtils with the status code and the message
                    // taken from the error body.
                    progressBar.visibility=View.GONE
                    context?.let { ErrorUtils.showServerError(it, response.code(), ErrorUtils.getErrorBodyMessage(response.errorBody())) }
                }

            }

            override fun onFailure(call: retrofit2.Call<APIInterface.Model.SubmitAssessment>, t: Throwable) {
                progressBar.visibility=View.GONE
                if (activity != null) {
                    context?.let { Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true).show() }
                    call.cancel()
                }

            }
        })

    }
    /**
     * Copies a content URI into the cache under its display name, overwriting any earlier file of
     * that name. Both streams are closed by use even if the copy throws. An IOException reaches
     * the caller.
     */
    @Throws(IOException::class)
    private fun readContentToFile(context: Context, uri: Uri): File {
        val file = File(context.cacheDir, getDisplayName(uri))
        context.contentResolver.openInputStream(uri).use { input ->
            FileOutputStream(file, false).use { output ->
                val buffer = ByteArray(1024)
                var byteCount: Int
                while (input!!.read(buffer).also { byteCount = it } != -1) {
                    output.write(buffer, 0, byteCount)
                }
            }
        }
        return file
    }

    /**
     * Returns "Unknown" when the query gives no cursor, an empty cursor, or throws. Files without
     * a name would therefore share one cache name in readContentToFile.
     */
    private fun getDisplayName(uri: Uri): String {
        return try {
            val cursor = requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            cursor?.use {
                val index = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                if (it.moveToFirst()) it.getString(index) else "Unknown"
            } ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }
    /**
     * Divides by 1024 once per unit and stops at the first value under 512. For example, 300,000
     * bytes gives "292.97 KB", while 1,048,576 bytes gives 1024 KB, goes on, and ends as "1.00
     * MB". Sizes past the TB step return an empty string. String.format uses the default locale
     * for the decimal sign.
     */
    fun getBytesString(bytes: Long): String {
        val units = arrayOf("KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        for (i in units.indices) {
            size /= 1024.0
            if (size < 512) {
                return String.format("%.2f", size) + " " + units[i]
            }
        }
        return ""
    }
    /**
     * Loads the file for vertical scrolling from the first page, with each page fitted to the
     * width and 8 spacing between pages. Any exception is swallowed, so the view simply stays
     * empty.
     */
    fun initializePdfViewer(file: Uri) {

        try {
            val pdfView = requireView().findViewById<PDFView>(R.id.pdfView)
            pdfView.fromUri(file)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(8)
                .pageFitPolicy(FitPolicy.WIDTH)
                .fitEachPage(true)
                .load()

        }catch (e: Exception){

        }
    }
    /**
     * Item 0 opens the system picker and item 1 the scanner. Both return through onActivityResult
     * with their own request code.
     */
    private fun showChooseDialog(
        context: Context
    ) {
        val option =
            arrayOf("Select PDF", "Scan")
        val builder1 = AlertDialog.Builder(context)
        builder1.setTitle("Add Attachment")
        builder1.setItems(option) { _, which ->
            when (which) {
                0 -> selectPdf()
                1 -> createPdf()

            }
        }
        val alert11 = builder1.create()
        alert11.show()

    }


    /**
     * ACTION_GET_CONTENT restricted to PDFs. The chosen document comes back as data.data under
     * SELECT_PDF.
     */
    fun selectPdf() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "application/pdf"

        startActivityForResult(intent, SELECT_PDF)
    }

    /**
     * The scanner activity is started for a result, and onActivityResult reads its result from the
     * "pdf_uri" extra under SCAN_DOC.
     */
    fun createPdf() {
        val intent = Intent(activity, CreatePDFActivity::class.java)
        startActivityForResult(intent, SCAN_DOC)
    }
    /**
     * An inner class, so it can reach the fragment's view and context. onPreExecute resets the
     * loading bar and doInBackground downloads the file. onProgressUpdate moves the bar, and
     * onPostExecute renders the file or shows a snackbar. A null result means the load failed.
     */
    inner class DownloadTask() : AsyncTask<String, String, File?>()
    {         var hasdownloadstarted = false
        val BUFFER_SIZE=8192

        /**
         * The file name is guessed from the URL alone, with no content disposition or MIME type
         * supplied.
         */
        override fun doInBackground(vararg params: String?): File? {
            var outputFile: File?
            val filename = URLUtil.guessFileName(params[0], null, null)
            // A screen left before the download starts has no context and loads nothing.
            val cacheDir = File(this@StudentAssessmentDescriptionFragment.context?.cacheDir ?: return null, params[0].hashCode().toString())
            cacheDir.mkdirs()
            outputFile = File(cacheDir, filename)
            // The copy is kept in a folder named after the URL's hash, so a non-empty cached copy of
            // the same URL from an earlier open is reused and the network is skipped, while another
            // URL with the same file name gets its own copy.
            if (outputFile.exists() == false || outputFile.length() <= 0) {
                // Connecting and reading each wait at most 30 seconds. getContentLength returns -1
                // when the server sends no length, which the percent step below relies on.
                val url = URL(params[0])
                try {
                    val connection: URLConnection =
                        url.openConnection()
                    connection.connectTimeout = 30000
                    connection.readTimeout = 30000


                    connection.connect()
                    // getting file length
                    val lenghtOfFile: Int = connection.getContentLength()

                    // input stream to read file - with 8k buffer
                    val input: InputStream = BufferedInputStream(url.openStream(), BUFFER_SIZE)

                    // Output stream to write file
                    val output = FileOutputStream(outputFile)

                    val data = ByteArray(BUFFER_SIZE) // Allocating buffer in heap
                    var currentTotal = 0L
                    var count:Int
                    // read returns -1 at the end of the stream. Only bytes actually read are
                    // written, and the loop stops on that -1.
                    do {
                        count = input.read(data)
                        currentTotal += count
                        // Percent of the declared length read so far, multiplied as Long before
                        // dividing. For example, 4096 of 16384 bytes gives 25. Without a declared
                        // length (-1, or 0) the bar stays indeterminate.
                        if (lenghtOfFile > 0) publishProgress(((currentTotal * 100) / lenghtOfFile).toInt().toString())
                        if (count != -1) { // Writing buffer to file
                            output.write(data, 0, count)
                        }
                    } while (count!=-1)
                    output.flush()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    Log.e("error", Unit.toString())
                    if (outputFile.exists()) {
                        outputFile.delete()
                    }
                    outputFile = null
                }
            }


            return outputFile
        }

        /**
         * Runs on the main thread. The first update switches the bar from indeterminate to
         * determinate, and every value arrives as a decimal string holding a percent from 0 to
         * 100.
         */
        override fun  onProgressUpdate(vararg values:  String?) {
            super.onProgressUpdate(*values)
            if (!hasdownloadstarted) {

                val progressBarLoading = view?.findViewById<ProgressBar>(R.id.progressBarLoading)

                if (progressBarLoading != null) {
                    progressBarLoading.isIndeterminate = false
                }
                hasdownloadstarted = true
            }
               val value = values[0]!!
                val progress_vale = value.toInt()
            val progressBarLoading = view?.findViewById<ProgressBar>(R.id.progressBarLoading)

            if (progressBarLoading != null) {
                progressBarLoading.progress = progress_vale
            }


        }

        /**
         * Uses view?. because the fragment's view may be gone by the time the download ends. The
         * loading bar is hidden whether or not the file loaded.
         */
        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)

            if (result == null) {
                val layoutRoot = view?.findViewById<CoordinatorLayout>(R.id.root_layout)

                if (layoutRoot != null) {
                    val snackbar = Snackbar.make(
                        layoutRoot,
                        "Failed To Load",
                        Snackbar.LENGTH_LONG
                    )
                    snackbar.show()

                }

            } else {
                val photoUri = Uri.fromFile(result)
                initializePdfViewer(photoUri)
            }
            val progressbar = view?.findViewById<ProgressBar>(R.id.progressBarLoading)
            progressbar?.visibility = View.GONE
        }

        /**
         * Runs synchronously inside execute(), which is called from onActivityCreated, so
         * requireView is available here. The bar is reset to 0 of 100.
         */
        override fun onPreExecute() {
            super.onPreExecute()
           val progressbar = requireView().findViewById<ProgressBar>(R.id.progressBarLoading)
            progressbar.visibility = View.VISIBLE
            progressbar.max = 100
            progressbar.progress = 0
        }
    }

}
