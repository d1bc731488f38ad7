/*
 * Shows one student's answer to an assessment as a PDF and lets the evaluator give it a mark, a
 * remark and an optional reply PDF. The answer comes from the shared companion field mAnswer,
 * which must be set before onActivityCreated runs, and the assessment comes from the "assessment"
 * argument. onActivityCreated fills the header, wires the buttons and starts a DownloadTask that
 * caches the reply sheet, or else the original sheet, and passes the file to initializePdfViewer.
 * In the mark dialog a picked PDF is copied into the cache by onActivityResult, queued to a bucket
 * by uploadtos3 and tracked by UploadListener. saveMark then posts the mark, remark and attachment
 * URL and updates mAnswer and the screen.
 */
package com.valvirix.sactin.Assessment

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.internal.StaticCredentialsProvider
import com.amazonaws.ClientConfiguration
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.ErrorUtils
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Common.SharedPrefManager
import com.valvirix.sactin.R
import com.valvirix.sactin.eLearn.student.DownloadActivity
import com.valvirix.sactin.pdfeditor.activity.AssessmentAnnotationActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import es.dmoral.toasty.Toasty

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class AnswerDescriptionFragment : Fragment() {

    /**
     * File URI of the PDF last given to the viewer, set by initializePdfViewer; the share button
     * does nothing while it is null.
     */
    private  var mUri: Uri? =null
    /**
     * Kept from the latest upload so that onDestroy can detach the listener from observer.
     */
    private var transferUtility: TransferUtility? = null
    private var observer: TransferObserver? = null
    /**
     * True from the moment an upload is queued until it completes, fails or errors; while it is
     * set the save button refuses to call saveMark.
     */
    private  var isUploading: Boolean = false
    companion object {
        /**
         * Shared by every instance through the companion object and lateinit, so it must be
         * assigned before onActivityCreated reads it; saveMark and the return from the annotation
         * screen read and update it in place.
         */
        lateinit var mAnswer : AssessmentAnswerModel
    }
    /**
     * The dialog built by showAddMarkDialog; the cancel button and any successful HTTP response
     * from saveMark dismiss it.
     */
    var dialogEvaluvate: AlertDialog? = null
    public lateinit  var mAssessment : AssessmentModel
    var progressBar: ProgressBar?= null
    var progressBarSaving: ProgressBar? = null
    var editTextRemark: AppCompatEditText?= null
    var editTextMarks: AppCompatEditText?= null
    /**
     * Request code for the PDF picker, kept apart from 123, the code used for the annotation
     * screen.
     */
    private  val SELECT_PDF = 156
    var textViewAddAttachment:TextView? =null
    private var selectedPdf: Uri? = null
    /**
     * Reply URL sent with the mark. It is saved across recreation, replaced by the answer's
     * existing reply, set when an upload is queued, and cleared by the close icon or by a failed
     * upload.
     */
    private var attachment_url: String = ""
    var layoutAttachment: LinearLayout? = null
    /**
     * Cache copy of the picked PDF; onDestroy deletes it.
     */
    private var tempFile: File? = null
    var imageViewMore: ImageView? = null
    var tsIntent: Intent?= null
    var status: Int = 0
    /**
     * True when the sheet on screen is the student's original rather than a reply; it is passed to
     * the annotation screen.
     */
    var isOriginal :Boolean = false
    var textViewTitle: TextView? = null
    var handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only the views kept in fields are looked up here; the rest are found through requireView
        // in onActivityCreated.
        var view = inflater.inflate(R.layout.fragment_assessment_answer__description, container, false)
        progressBar = view.findViewById(R.id.progressBar)
        textViewTitle = view.findViewById(R.id.textViewTitles)
        imageViewMore = view.findViewById(R.id.imageViewMore)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

       // The restored URL only survives when the answer has no reply, because a non-null reply
       // replaces it a few lines below.
       if (savedInstanceState != null)
           attachment_url = savedInstanceState.getString("attachment_url", "")

        // The cast throws when the "assessment" argument is missing or is not an AssessmentModel.
        mAssessment = requireArguments().getSerializable("assessment") as AssessmentModel

        textViewTitle!!.text =mAnswer.student!!.student_name
        val textViewRemark = requireView().findViewById<TextView>(R.id.textViewRemarks)
        textViewRemark.text =mAnswer.assessment_answer_description
        if(mAnswer.assessment_answer_reply!= null) attachment_url = mAnswer.assessment_answer_reply!!
        val textViewDate = requireView().findViewById<TextView>(R.id.textViewDate)
        textViewDate.text = SMSUtils.changeDateFormat("yyyy-MM-dd HH:ss:mm", "dd MMM, hh:ss a",mAnswer.created_at)

        // A null mark shows "not added"; otherwise the Float is shown as text, so 7.5 shows "7.5"
        // and 8 shows "8.0".
        if(mAnswer.float_mark== null){
            val textViewMark = requireView().findViewById<TextView>(R.id.textViewMark)
            textViewMark.text = "not added"
        }else {
            val textViewMark = requireView().findViewById<TextView>(R.id.textViewMark)
            textViewMark.text = mAnswer.float_mark.toString()
        }


        requireView().findViewById<ImageView>(R.id.imageViewBack).setOnClickListener {
            activity?.onBackPressed()
        }

        // The download button always passes the student's original answer URL, never the reply.
        requireView().findViewById<ImageView>(R.id.imageViewDownlaod).setOnClickListener {
            downloadAttachment(mAnswer.assessment_answer,mAnswer.student?.student_name)
        }
        // Sharing only works once a PDF has been handed to the viewer, since mUri is set there.
        requireView().findViewById<ImageView>(R.id.imageViewShare).setOnClickListener {
            if(mUri!= null && getContext()!= null){
                shareAnswerSheet(requireContext(),mUri!!)
            }
        }

        requireView().findViewById<TextView>(R.id.textViewAddMark).setOnClickListener {
            if(getContext()!= null)
                showAddMarkDialog(requireContext())
        }

        // The annotation editor is only opened on API 21 or higher; its result returns with code
        // 123 and is handled in onActivityResult.
        requireView().findViewById<FloatingActionButton>(R.id.fabEdit).setOnClickListener {
            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val intent = Intent((getContext()), AssessmentAnnotationActivity::class.java)
                intent.putExtra("assessment_answer", mAnswer)
                intent.putExtra("is_original", isOriginal)
                intent.putExtra("assessment", mAssessment)
                startActivityForResult(intent,123)

            }else{
                Toast.makeText(getContext(), "Not Supported !", Toast.LENGTH_SHORT).show()
            }

        }

        // Show the reply sheet if one exists, otherwise the original answer sheet
        if(mAnswer.assessment_answer_reply != null && mAnswer.assessment_answer_reply!!.isNotEmpty()){
            isOriginal = false
            DownloadTask().execute(mAnswer.assessment_answer_reply)
        }else {
            isOriginal =true
            DownloadTask().execute(mAnswer.assessment_answer)
        }

        // Shows a help overlay for the editor tools. The "isOpenedAnnotationHelp" flag is stored
        // as "true" only when the overlay text is tapped, so the overlay appears on every tap of
        // the icon until then; any other stored value counts as not yet seen.
        imageViewMore?.setOnClickListener(View.OnClickListener()
         {
            val mContext = getContext()
            if (mContext != null) {
                val ss: String =
                    SharedPrefManager.getInstance(mContext).getKeyValue("isOpenedAnnotationHelp")
                if (!ss.equals("true", ignoreCase = true)) {
                    val ttd = WaveTextView(
                        (mContext), imageViewMore, 50,
                        "The Element Under The Arrow Symbol is a \"Editor Tool\"\n" +
                                "you can edit the pdf using this layout.\n" +
                                "We have Four tools available\n",
                        R.style.WaveTextViewOverlay123
                    )
                    ttd.setFinalText("1. Draw\n" +
                            "2. Insert Text\n" +
                            "3. Adding Signature\n" +
                            "4. Adding Rubber Stamp \n")
                    ttd.setOnTapTextClickListener(View.OnClickListener {
                        ttd.hide()
                        SharedPrefManager.getInstance(mContext).addKeyValue("isOpenedAnnotationHelp", "true")
                    })
                    ttd.show()
                }

            }
        })
    }

    /**
     * Only attachment_url is saved, because everything else is rebuilt from mAnswer and the
     * arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("attachment_url",attachment_url)
    }

    /**
     * Opens the URL through a chooser, with the MIME type taken from SMSUtils; if starting the
     * chooser throws, the plain intent is started instead.
     */
    private fun openAttachement(url: String) {

        val intent = Intent(Intent.ACTION_VIEW);
        val data = Uri.parse(url);

        intent.setDataAndType(data, SMSUtils.getMimeType(url));

        try {
            val chooser = Intent.createChooser(intent, "open")
            chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(chooser)
        } catch ( e:Exception) {
            startActivity(intent);
        }
    }

    /**
     * mUri comes from Uri.fromFile, so its path rebuilds the cached file. FileProvider wraps that
     * file in a content URI, and the read grant lets the receiving app open it.
     */
    private fun shareAnswerSheet(context:Context, uri: Uri) {
        val fileUri = FileProvider.getUriForFile(context, "com.valvirix.sactin.lfskpuram.provider",
            File(uri.path))

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.setDataAndType(fileUri, "application/pdf")
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(Intent.createChooser(intent, "Send To,"))
    }

    /**
     * The extension is the text after the last dot anywhere in the URL, so ".../sheet.pdf" gives
     * "pdf" and the name "Name_<millis>.pdf". A URL without a dot gives a name that ends in a bare
     * dot, and a null student name gives "null_<millis>.pdf".
     */
    private fun downloadAttachment(url: String, studentname :String?) {
        val intent = Intent(getContext(), DownloadActivity::class.java)
        var s=""
        if(url.contains(".")) {
            var ext: Int = url.lastIndexOf(".")
            s =
                url.substring(startIndex = ext + 1)
        }
        intent.putExtra("url", url)
        intent.putExtra("filename", studentname + "_" +System.currentTimeMillis()+"."+s)
            startActivity(intent)
    }
    /**
     * Builds a fresh dialog on every call and rebinds the field views to it, so the upload
     * listener and saveMark always work on the latest dialog. The mark and remark are filled in
     * from mAnswer. The dialog can't be closed by back or by an outside touch.
     */
    fun showAddMarkDialog(context: Context) {
        val dialog = AlertDialog.Builder(context)

        val view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_assessment_evaluate, null);

        dialog.setView(view)
        editTextMarks = view.findViewById(R.id.editTextMarks)
        editTextRemark = view.findViewById(R.id.editTextRemark)
        textViewAddAttachment = view.findViewById(R.id.textViewAddAttachment)
        val buttonOK: TextView = view.findViewById(R.id.buttonSave)
         val buttonCancel: TextView = view.findViewById(R.id.buttonCancel)
        layoutAttachment = view.findViewById(R.id.layoutAttachment)
         progressBarSaving = view.findViewById(R.id.progressBarSaving)
         var imageViewClose =view.findViewById<ImageView>(R.id.imageViewClose)


        if(mAnswer.float_mark!= null) editTextMarks?.setText(mAnswer.float_mark.toString())
        editTextRemark?.setText(mAnswer.assessment_answer_description)
        // Hides the attachment row, shows the add link again and clears the URL, so a save after
        // this sends an empty attachment.
        imageViewClose.setOnClickListener{
            layoutAttachment?.visibility = View.GONE
            textViewAddAttachment?.visibility = View.VISIBLE
            attachment_url =""
        }


        buttonCancel.setOnClickListener {
            dialogEvaluvate?.dismiss()
        }
            // An empty mark, or a mark field still showing an error, is rejected with an error on
            // the field; during an upload only a warning is shown; otherwise the mark is sent.
            buttonOK.setOnClickListener {

                val remarks = editTextRemark!!.text.toString().trim()
                val marks = editTextMarks!!.text.toString().trim()
                if (marks.isEmpty() || editTextMarks!!.error != null) {
                    editTextMarks!!.error = "Please Enter Mark"
                    editTextMarks!!.requestFocus()
                } else if (isUploading) {
                    if(getContext()!= null) Toasty.warning(getContext()!!, "Uploading in Progress", Toast.LENGTH_SHORT).show()
                } else {
                    saveMark(marks, remarks)
                }
            }
        // The picker is limited to PDFs, and its result comes back with SELECT_PDF.
        textViewAddAttachment!!.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/pdf"
            startActivityForResult(intent, SELECT_PDF)
        }
        dialogEvaluvate = dialog.create()
        dialogEvaluvate?.setCanceledOnTouchOutside(false);
        dialogEvaluvate?.setCancelable(false)
        dialogEvaluvate?.show()
    }

    /**
     * Shows the screen's progressBar, not the dialog's progressBarSaving, while the request runs.
     */
    private fun saveMark(mark: String, description: String) {
        progressBar?.visibility = View.VISIBLE
        val mContext = activity
        var client: Retrofit? = null
        if(mContext!= null)
            client = APIClient.getInstance()!!.getClient(mContext)
        val apiInterface: APIInterface = client?.create(APIInterface::class.java)!!
        // Sends the answer id, the mark as typed, the current attachment_url and the remark.
        apiInterface.evaluateAssessment(mAnswer.id,mark,
            attachment_url,
            description).enqueue(object : Callback<APIInterface.Model.EvaluateAssessmentResult> {
            override fun onResponse(
                    call: Call<APIInterface.Model.EvaluateAssessmentResult>,
                    response: Response<APIInterface.Model.EvaluateAssessmentResult>
            ) {
                if (response.isSuccessful) {
                    var result = response.body()!!
                    // On success mAnswer takes the new values, so a reopened dialog and the
                    // annotation screen see them; the mark string is parsed, for example "7.5"
                    // becomes 7.5f.
                    if (result.success) {
                        mAnswer.float_mark = mark.toFloat()
                        mAnswer.assessment_answer_reply = attachment_url
                        mAnswer.assessment_answer_description =description
                        view?.findViewById<TextView>(R.id.textViewMark)?.text = mAnswer.float_mark.toString()
                        view?.findViewById<TextView>(R.id.textViewRemarks)?.text = description
                        progressBar?.visibility = View.GONE
                        if(context!= null) Toasty.success(context!!, "Mark Submitted", Toast.LENGTH_SHORT).show()
                        dialogEvaluvate?.dismiss()
                    } else {
                        // A response with success false is shown as already submitted, and nothing
                        // in mAnswer changes.
                        if(context!= null) Toasty.warning(context!!, "Submitted Already", Toast.LENGTH_SHORT).show()
                        progressBar?.visibility = View.GONE
                        dialogEvaluvate?.dismiss()
                    }
                } else {
                    // On an HTTP error the dialog stays open so the mark can be saved again; the
                    // message comes from the error body through ErrorUtils.
                    progressBar?.visibility = View.GONE
                    if(context!= null) ErrorUtils.showServerError(context!!, response.code(), ErrorUtils.getErrorBodyMessage(response.errorBody()))
                }
            }

            // A network failure hides the progress bar and leaves the dialog open.
            override fun onFailure(
                    call: Call<APIInterface.Model.EvaluateAssessmentResult>,
                    t: Throwable
            ) {
                progressBar?.visibility = View.GONE
                if(activity!= null) {
                    if(context!= null) Toasty.error(context!!, R.string.no_network_message, Toast.LENGTH_SHORT, true).show()
                    call.cancel()
                }
            }
        })
    }

    /**
     * Builds a new S3 client on each call, with a 30 s connect timeout and a 300 s socket timeout,
     * pointed at the endpoint held by APIClient. It uploads the file as publicly readable under
     * the key filepath. A null file only shows a toast.
     */
    private fun uploadtos3(context: Context?, file: File?,filepath: String) {
        if (file != null) {
            val clientConfiguration = ClientConfiguration()
            clientConfiguration.connectionTimeout = 30000
            clientConfiguration.socketTimeout = 300000
            val provider = StaticCredentialsProvider(BasicAWSCredentials(APIClient.accesskey, APIClient.secretkey))

            val s3Client  = AmazonS3Client(provider,
                 Region.getRegion("us-east-1"), clientConfiguration)

            s3Client.setEndpoint(APIClient.spaceregion_endpoint)

            /*
                     * Create transfer utility for uploading files to Amazon S3
                     */
            transferUtility = TransferUtility.builder()
                    .context(context)
                    .s3Client(s3Client)
                    .build()

                    observer = transferUtility!!.upload(
                        APIClient.FILE_UPLOAD_BUCKET_NAME,
                        filepath,
                        file,
                        CannedAccessControlList.PublicRead
                    )

                    isUploading = true
                        // The URL is set as soon as the upload is queued, before it completes;
                        // onError and the FAILED state clear it again, and saving is refused while
                        // isUploading is set, so saveMark only sends it once the upload has ended.
                        attachment_url = APIClient.FILE_UPLOAD_BUCKET + filepath

                    observer?.setTransferListener(UploadListener())
        } else {
            Toast.makeText(context, "No File !", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Inner class, so it writes the fragment's own fields. onError and FAILED both clear the URL
     * and the upload flag. COMPLETED shows the attachment row and hides the add link. Other states
     * are ignored.
     */
    inner class UploadListener : TransferListener {

        override fun onError(id: Int, e: Exception) {
            progressBarSaving?.visibility = View.GONE
            attachment_url =""
            isUploading =false
        }

        /**
         * Progress is only logged; the dialog's bar is switched on by the IN_PROGRESS state.
         */
        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
            Log.d("downloading", "downloading...")
        }

        override fun onStateChanged(id: Int, state: TransferState) {
            if(state != null) {
                when(state){

                    TransferState.IN_PROGRESS -> {
                        progressBarSaving?.visibility = View.VISIBLE
                    }
                    TransferState.COMPLETED -> {

                        layoutAttachment?.visibility = View.VISIBLE

                        isUploading = false
                        progressBarSaving?.visibility = View.GONE
                        textViewAddAttachment?.visibility = View.GONE
                    }
                    TransferState.FAILED -> {
                        isUploading = false
                        attachment_url =""
                        progressBarSaving?.visibility = View.GONE
                    }
                    else -> {
                    }

                }
            }
        }

    }

        /**
         * Handles two results: a picked PDF for the reply (SELECT_PDF) and the return from the
         * annotation screen (123).
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_PDF && resultCode == RESULT_OK) {
            Log.d("ddd",data?.data.toString())
            // The picked content is copied into the cache because the upload takes a File rather
            // than a URI.
            selectedPdf = data?.data
            try {

               tempFile = if (getContext() != null)
                   readContentToFile((getContext()!!), selectedPdf!!)
                else
                  null

                if (tempFile != null && getContext()!= null) {
                    // The object key has the form <school id>/assessment/answers_reply/ANS_<user
                    // id>_<millis>.pdf, so user 42 gets ANS_42_<millis>.pdf.
                    val param = "ANS_" + SharedPrefManager.getInstance(
                        requireContext()).getUser().getId() + "_" +System.currentTimeMillis()+ ".pdf"
                    val filename = SMSUtils.school_Id + "/assessment/answers_reply/" + param
                    Log.d("file name", filename)

                    // These layouts are looked up in the fragment's own view, not in the dialog,
                    // and are only changed when they are found.
                    val layoutUploading = requireView().findViewById<ConstraintLayout>(R.id.layoutUploading)
                    if(layoutUploading!= null) layoutUploading.visibility = View.VISIBLE
                    val layoutUploadPicker = requireView().findViewById<LinearLayout>(R.id.layoutUploadPicker)
                    if(layoutUploadPicker!= null) layoutUploadPicker.visibility = View.GONE

                    uploadtos3(activity, tempFile, filename)
                }else {
                    if(getContext()!= null) Toasty.error(getContext()!!, "Something Went Wrong !", Toast.LENGTH_SHORT).show()
                }

            } catch ( e: Exception) {
                if(getContext()!= null) Toasty.error(getContext()!!, "Error", Toast.LENGTH_SHORT).show()
            }

        }else if (requestCode == 123 && resultCode == RESULT_OK) {
             // Reads the remark, reply and mark again from mAnswer and reloads the sheet; unlike
             // onActivityCreated, an empty original URL skips the download.
             var textViewRemark = requireView().findViewById<TextView>(R.id.textViewRemarks)
            textViewRemark.text =mAnswer.assessment_answer_description
            if(mAnswer.assessment_answer_reply!= null) attachment_url = mAnswer.assessment_answer_reply!!
            if(mAnswer.assessment_answer_reply != null && mAnswer.assessment_answer_reply!!.isNotEmpty()){
                isOriginal = false
                DownloadTask().execute(mAnswer.assessment_answer_reply)
            }else {
                isOriginal =true
                if(mAnswer.assessment_answer.isNotEmpty())  DownloadTask().execute(mAnswer.assessment_answer)
            }

            if(mAnswer.float_mark== null){
                val textViewMark = requireView().findViewById<TextView>(R.id.textViewMark)
                textViewMark.text = "not added"
            }else {
                val textViewMark = requireView().findViewById<TextView>(R.id.textViewMark)
                textViewMark.text = mAnswer.float_mark.toString()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    @Throws(IOException::class)
    private fun readContentToFile(context: Context, uri: Uri): File {
        val cacheDir = context.cacheDir
        val output = File(cacheDir, File(getDisplayName(uri)).name)
        if (output.canonicalFile.parentFile != cacheDir.canonicalFile) {
            throw IOException("Invalid file name")
        }
        context.contentResolver.openInputStream(uri).use { input ->
            FileOutputStream(output, false).use { appender ->
                val buffer = ByteArray(1024)
                var read: Int
                while (input!!.read(buffer).also { read = it } != -1) {
                    appender.write(buffer, 0, read)
                }
            }
        }
        return output
    }

    /**
     * Retrieves the content name representing the given URI.
     *
     * @param uri - uri for the content for which the name is to be determined.
     * @return the display name, or "Unknown" if it cannot be read
     */
    private fun getDisplayName(uri: Uri): String {
        // Any failure of the query, or a cursor with no rows, gives "Unknown".
        val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
        try {
            requireContext().contentResolver.query(uri, projection, null, null, null)
                .use { cursor ->
                    val columnIndex = cursor!!.getColumnIndexOrThrow(
                        MediaStore.MediaColumns.DISPLAY_NAME
                    )
                    return if (cursor.moveToFirst()) {
                        cursor.getString(columnIndex)
                    } else {
                        "Unknown"
                    }
                }
        }catch (e : Exception){
            return "Unknown"
        }
    }
    @SuppressLint("RestrictedApi")
    fun initializePdfViewer(fileUri: Uri) {
       mUri = fileUri
        try {
            requireView().findViewById<PDFView>(R.id.pdfView).fromUri(fileUri)
                .enableSwipe(true).swipeHorizontal(false).enableDoubletap(true)
                .defaultPage(0).enableAnnotationRendering(false).password(null)
                .scrollHandle(null).enableAntialiasing(true).spacing(8)
                .pageFitPolicy(FitPolicy.WIDTH).fitEachPage(true).load()
        }catch (e :Exception){

        }
    }
    /**
     * Downloads the URL in params[0] into a folder of cacheDir named after the URL's hash, so
     * another URL with the same file name gets its own copy, and returns the file, or null when the
     * download fails or the screen has been left before it starts.
     */
    inner class DownloadTask :
            AsyncTask<String?, String?, File?>() {
        /**
         * Switches the loading bar from indeterminate to determinate on the first progress update.
         */
        var hasdownloadstarted = false

        /**
         * Size of both the stream buffer and the read chunk, 8 KB.
         */
        val BUFFER_SIZE = 1024 * 8

        protected override fun doInBackground(vararg params: String?): File? {
            val fileName = URLUtil.guessFileName(params[0], null, null);
            // The folder is named after the URL string's hashCode. A detached fragment has no
            // context, so null is returned before anything is downloaded.
            var mCacheDir: File =File(context?.cacheDir ?: return null, params[0].hashCode().toString());
            mCacheDir.mkdirs()
            val file = File(mCacheDir, fileName);
            // Reuse a previously cached copy when it is not empty
            if (!file.exists() || file.length() <= 0) {
                val downloadUrl =  params[0]
                val url = URL(downloadUrl)
                try {
                    val conn: URLConnection = url.openConnection()
                    conn.setConnectTimeout(30000)
                    conn.setReadTimeout(30000)
                    conn.connect()

                    val lengthOfFile: Int = conn.getContentLength()
                    // The bytes are read through url.openStream(), a separate connection from
                    // conn; in this task conn supplies only the content length.
                    val input: InputStream = BufferedInputStream(url.openStream(), BUFFER_SIZE)
                    val output = FileOutputStream(file)
                    val data = ByteArray(BUFFER_SIZE)
                    var total: Long = 0
                    var count: Int
                    do {
                        count = input.read(data)
                        total += count.toLong()

                        // Progress is sent as a whole percentage in text, e.g. 4096 of 16384 bytes
                        // read gives "25"; without a known length (-1, or 0) none is sent.
                        if (lengthOfFile > 0) publishProgress(((total * 100 / lengthOfFile).toInt()).toString())
                        if (count != -1) {
                            output.write(data, 0, count)
                        }
                    } while (count != -1)

                    output.flush()

                } catch (e: Exception) {
                    e.printStackTrace();
                    Log.e("error", Unit.toString());
                    if (file.exists()) {
                        file.delete();
                    }
                    return null;
                }
            }

            return file
        }

        protected override fun onPostExecute(result: File?) {
            super .onPostExecute(result);
            // The screen may have been left while downloading, so its view is looked up with view?.
            if (result == null ){
                val rootLayout = view?.findViewById<CoordinatorLayout>(R.id.root_layout)
                if (rootLayout != null) {
                    val sn = Snackbar.make(rootLayout, "Failed To Load",Snackbar.LENGTH_LONG)
                    sn.show()
                }
            }else {
                val uri = Uri.fromFile(result)
                initializePdfViewer(uri)
            }
            view?.findViewById<ProgressBar>(R.id.progressBarLoading)?.visibility = View.GONE
        }

        /**
         * The percentage arrives as text and is parsed back to an Int for the bar.
         */
        protected override fun onProgressUpdate(vararg progress: String?) {
            super.onProgressUpdate(*progress);
            if (!hasdownloadstarted) {
                view?.findViewById<ProgressBar>(R.id.progressBarLoading)?.setIndeterminate(false)
                hasdownloadstarted = true;
            }
            val value = progress[0]!!.toInt()
            view?.findViewById<ProgressBar>(R.id.progressBarLoading)?.setProgress(value)
        }

        /**
         * Runs on the main thread before doInBackground and resets the bar to a 0 to 100 range;
         * requireView throws if the view is already gone.
         */
        override fun onPreExecute() {
            super.onPreExecute();
            requireView().findViewById<ProgressBar>(R.id.progressBarLoading).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBarLoading).max =100
            requireView().findViewById<ProgressBar>(R.id.progressBarLoading).progress =0
        }

    }
    /**
     * Detaches the upload listener and deletes the cache copy of the picked PDF. Downloaded sheets
     * stay in the cache so later loads can reuse them.
     */
    override fun onDestroy() {
        super.onDestroy()
        observer?.cleanTransferListener()
        tempFile?.delete()
    }
}
