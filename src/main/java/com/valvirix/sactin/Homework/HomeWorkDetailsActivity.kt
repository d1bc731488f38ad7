/*
 * Shows one homework record taken from the companion's mDetails: its dates, subject, class,
 * description and attachment. The user can open, download, share, edit or delete it from this
 * screen. onCreate restores mDetails after recreation and loads a bundled page into the WebView.
 * It then copies the record into homeworkData through setValues, and the page-finished callback
 * pushes the description into the page with setData. Parents mark the homework as viewed on open,
 * while teachers who are not principals get a menu whose actions call the API through Retrofit.
 * Edit and delete both end by returning RESULT_OK with create_status "success" and finishing, and
 * attachment downloads run in DownloadTask.
 */
package com.valvirix.sactin.Homework

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Common.SharedPrefManager
import com.valvirix.sactin.Common.SubjectUtils
import com.valvirix.sactin.Homework.Teacher.AddHomeworkActivity
import com.valvirix.sactin.Homework.Teacher.HomeworksAnswersActivity
import com.valvirix.sactin.R
import com.google.android.material.snackbar.Snackbar

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_homework_details.*
import kotlinx.android.synthetic.main.dialog_share_homework.view.*

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class HomeWorkDetailsActivity : AppCompatActivity() {
    /**
     * Assigned only in setValues, so everything that reads it must run after setValues in
     * onCreate. That covers the WebView callback, the click listeners and setHomeworkViewed;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var homeworkData: HomeWorkModel
    /**
     * Links the edit launch in onOptionsItemSelected to the check in onActivityResult, so both
     * places must use this same value.
     */
    val REQ_CODE = 111

    /**
     * Kept so that shareHomework can dismiss the dialog after a successful share. It is replaced
     * each time showShareDialog runs.
     */
    var ShareAlertDialog: AlertDialog? = null


    /**
     * Set when the share dialog is inflated. setupSpinner and the Done handler dereference it with
     * !!, so they rely on showShareDialog having run first.
     */
    var appCompatSpinnerSubject: AppCompatSpinner? = null
    /**
     * Filled from the teacher-subject response. Spinner position p maps to subjectList[p - 1]
     * because position 0 holds the "Select Subject" prompt.
     */
    var subjectList: ArrayList<SubjectModel> = ArrayList()

    companion object {
        // Static, so the launching screen can set it before starting this activity.
        // onSaveInstanceState writes it into the bundle under "mDetails", and onCreate reads it
        // back, so a restart that clears the static still gets the record.
        lateinit var mDetails: HomeWorkModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homework_details)
        setSupportActionBar(toolbarLayout)

        // Runs only on recreation: the saved copy replaces whatever the static holds, so the
        // lateinit is set again before setValues reads it.
        if(savedInstanceState!=null){
            mDetails = savedInstanceState.getSerializable("mDetails") as HomeWorkModel
        }

        // A zero colour makes the page background transparent, so the layout behind it shows
        // through.
        webViewHomework.setBackgroundColor(0);
        // JavaScript has to stay on, because the description only appears through the setData call
        // evaluated in the page.
        webViewHomework.settings.javaScriptEnabled = true;
        webViewHomework.settings.setAppCacheEnabled(true);
        webViewHomework.settings.setAppCachePath(cacheDir?.path);
        webViewHomework.settings.cacheMode = WebSettings.LOAD_DEFAULT;
        webViewHomework.settings.allowFileAccess = true;
        webViewHomework.settings.allowContentAccess = true;
        webViewHomework.settings.domStorageEnabled = true;
        // The description is sent from onPageFinished rather than right after loadUrl. Sending it
        // earlier would evaluate setData before the page's script has loaded.
        webViewHomework.webViewClient = MyWebViewClient();
        webViewHomework.webChromeClient = WebChromeClient();

        // This bundled asset is the page whose setData function MyWebViewClient calls once loading
        // finishes.
        webViewHomework.loadUrl("file:///android_asset/quill_view.html")

        // Must come before setHomeworkViewed and before any listener that reads homeworkData,
        // since this call assigns it.
        setValues()

        // Only the parent role marks the homework as viewed. student_id comes from the launching
        // intent, and 0 is passed when that extra is absent.
        if (SharedPrefManager.getInstance(this).user.role == SMSUtils.PARENT_CODE) {
            val student_id = intent.getIntExtra("student_id", 0)
            setHomeworkViewed(student_id)
        }

        // Opens the answers list for this homework, passing its id under "homework_id".
        fabViewAnswers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
               val intent = Intent(this@HomeWorkDetailsActivity,HomeworksAnswersActivity::class.java)
                intent.putExtra("homework_id",homeworkData.id)
                startActivity(intent)
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The cast back in onCreate needs HomeWorkModel to be Serializable, and the key must match
        // the one read there.
        outState.putSerializable("mDetails",mDetails)
    }


    /**
     * Fires on every finished page load, so a reload calls setData again with the same
     * description.
     */
    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // The description is turned into one JavaScript literal first. Plain text such as He
            // said "hi" is escaped by JSONObject.quote into "He said \"hi\"", so the quote marks
            // stay inside the single setData argument.
            webViewHomework.evaluateJavascript("setData(" + toScriptArgument(homeworkData.homework_description) + ")", null);
        }
    }

    /**
     * Builds the single JavaScript argument for setData. A description that parses as a JSON
     * object, array, number or boolean is passed as that literal. Anything else, including plain
     * text, is passed as one quoted JSON string, and null becomes the literal null. The value must
     * fill the whole text, so "[1,2]" gives [1,2], while "hello" and "12 apples" are passed with
     * quotes. The text "null" parses to JSONObject.NULL, so it is passed as the
     * quoted string "null".
     */
    private fun toScriptArgument(description: String?): String {
        // A null description reaches the page as the literal null, not as a quoted string.
        if (description == null) {
            return "null"
        }
        val value = try {
            JSONTokener(description).let { t -> t.nextValue().takeIf { t.nextClean() == '\u0000' } }
        } catch (e: JSONException) {
            null
        }
        // A String result also falls to else, and else quotes the original text. So a description
        // typed as "abc" including its own quote marks reaches the page as a string that still
        // contains those marks.
        return when (value) {
            is JSONObject, is JSONArray, is Number, is Boolean -> value.toString()
            else -> JSONObject.quote(description)
        }
    }


    private fun setValues() {
        // Menu edit and delete read mDetails directly, while the rest of the screen reads
        // homeworkData. After this line both refer to the same record.
        homeworkData = mDetails

        // The stored date is read in year-month-day form and shown as day, short month name and
        // year. The submission date below goes through the same conversion.
        textViewHomeworkDate.text = SMSUtils.changeDateFormat("yyyy-MM-dd","dd MMM, yyyy",homeworkData.homework_date)

        textViewSubmissionDate.text = SMSUtils.changeDateFormat("yyyy-MM-dd","dd MMM, yyyy",homeworkData.homework_submit_date)

        textViewSubject.text = homeworkData.subject_name

        textViewClass.text = homeworkData.class_name + " " + homeworkData.division_name

        ImageViewIcon.setImageResource(SubjectUtils.getSubjectIconResource(homeworkData.subject_name))

        ImageViewIcon.setBackgroundResource(SubjectUtils.getSubjectBackgroundResource(homeworkData.subject_name));

        // homework_attachment wins and is treated as a path relative to APIClient.BASE_URL.
        // Otherwise homework_bucket_link is used as a full URL, and with neither the attachment
        // row is hidden. The click and download listeners repeat this same order, so a change here
        // must be made in all three places.
        val attachment = homeworkData.homework_attachment
        if (!attachment.isNullOrEmpty()) {
            // guessFileName derives the shown name from the URL itself, without any response
            // headers or MIME type.
            val filename = URLUtil.guessFileName(homeworkData.homework_attachment, null, null)
            textViewAttachment.text = filename
            showAttachment(APIClient.BASE_URL+homeworkData.homework_attachment)
        } else {
            val attachmentBucket = homeworkData.homework_bucket_link
            if (!attachmentBucket.isNullOrEmpty()) {
                val filename = URLUtil.guessFileName(homeworkData.homework_bucket_link, null, null)
                textViewAttachment.text = filename
                showAttachment(attachmentBucket)
            }else{
                layout_attachment.visibility = View.GONE
            }
        }


        // Re-reads both fields at click time. When neither is set the click does nothing, and the
        // row is hidden in that case anyway.
        layout_attachment.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val attachment = homeworkData.homework_attachment
                if (!attachment.isNullOrEmpty()) {
                    openAttachement(APIClient.BASE_URL+homeworkData.homework_attachment)
                } else {
                    val attachmentBucket = homeworkData.homework_bucket_link
                    if (!attachmentBucket.isNullOrEmpty()) {
                        openAttachement(attachmentBucket)
                    }
                }
            }

        })



        // This view is reused as the download button. DownloadTask hides it when a download
        // starts, and hides it again if the download fails.
        imageViewClose.setImageResource(R.drawable.ic_file_download_black_24dp)
        imageViewClose.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // A new task is made on every click, because one AsyncTask instance can be
                // executed only once.
                val downloadTask  = DownloadTask()
                val attachment = homeworkData.homework_attachment
                if (!attachment.isNullOrEmpty()) {
                    downloadTask.execute(APIClient.BASE_URL+homeworkData.homework_attachment)
                } else {
                    val attachmentBucket = homeworkData.homework_bucket_link
                    if (!attachmentBucket.isNullOrEmpty()) {
                        downloadTask.execute(attachmentBucket)
                    }
                }
            }
        })
    }


    /**
     * Builds a VIEW intent with a MIME type guessed from the URL and wraps it in a chooser titled
     * "open". If starting the chooser throws, the plain intent is started instead.
     */
    private fun openAttachement(url:String) {
        val file_uri: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(file_uri, SMSUtils.getMimeType(url))
        try {
            val open: Intent = Intent.createChooser(intent, "open")
            open.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(open)
        } catch (ex: Exception) {
            startActivity(intent)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Only teachers who are not principals get the menu. For everyone else the share, views,
        // delete and edit actions cannot be reached.
        if (SharedPrefManager.getInstance(this).user.role == SMSUtils.TEACHER_CODE && !SharedPrefManager.getInstance(
                this
            ).user.isUserPrincipal) {
            menuInflater.inflate(R.menu.menu_homework_details, menu)
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // The toolbar's up arrow behaves like the back button.
            android.R.id.home ->
                onBackPressed()

            R.id.action_share->{
                showShareDialog()
            }

            R.id.action_views->{
                showHomeworkViews()
            }

            R.id.action_delete -> {
                showDeleteAlert()
            }

            R.id.action_edit -> {
                val intent = Intent(this, AddHomeworkActivity::class.java)
                // The editor receives mDetails under "homework", and its result comes back to
                // onActivityResult under REQ_CODE.
                intent.putExtra("homework", mDetails)
                startActivityForResult(intent, REQ_CODE)
            }
        }

        return false
    }


    fun showShareDialog(){

       val view = LayoutInflater.from(applicationContext).inflate(R.layout.dialog_share_homework, null)

        val builder = AlertDialog.Builder(this).setView(view)
        // The dialog shows before any subjects arrive. Its spinner stays empty until the
        // getTeacherSubjects response calls setupSpinner.
        ShareAlertDialog = builder?.show()

        appCompatSpinnerSubject = view.findViewById<AppCompatSpinner>(com.valvirix.sactin.lfskpuram.R.id.appCompatSpinnerSubject)
        getTeacherSubjects()

        view.buttonDone.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {

                // Position 0 is the prompt, so a real choice at position 3 shares subjectList[2].
                if (appCompatSpinnerSubject!!.selectedItemPosition == 0) {
                    Toast.makeText(applicationContext, "Please Choose a Subject !", Toast.LENGTH_SHORT).show()
                }else{
                    shareHomework(subjectList[appCompatSpinnerSubject!!.selectedItemPosition -1])
                }
            }
        })
    }


    /**
     * Posts the homework id with the chosen subject's class_id and division_id, plus this
     * homework's own subject_id. Success shows the server message and closes the share dialog. A
     * non-success response leaves the dialog open with an error toast, and a network failure shows
     * the no-network message.
     */
    fun shareHomework(subject:SubjectModel){

        val retrofit: Retrofit? = if (applicationContext != null) APIClient.getInstance()!!.getClient(applicationContext) else null
        val apii = retrofit!!.create(APIInterface::class.java)
        apii.shareHomework(homeworkData.id,subject.class_id,subject.division_id,homeworkData.subject_id).enqueue(object :
            Callback<APIInterface.Model.shareHomework>{
            override fun onResponse(
                call: Call<APIInterface.Model.shareHomework>,
                response: Response<APIInterface.Model.shareHomework>
            ) {

                if (response.isSuccessful) {
                    applicationContext?.let {
                        Toasty.success(
                            it,
                            response.body()!!.message,
                            Toast.LENGTH_SHORT,
                            true
                        ).show()
                    }
                    ShareAlertDialog?.dismiss()
                }else{
                    applicationContext?.let {
                        Toasty.error(
                            it,
                            "Failed To Share !",
                            Toast.LENGTH_SHORT,
                            true
                        ).show()
                    }
                }
            }

            override fun onFailure(
                call: Call<APIInterface.Model.shareHomework>,
                t: Throwable
            ) {
                // The failed call is cancelled before the error toast is shown.
                call.cancel()
                applicationContext?.let {
                    Toasty.error(
                        it,
                        R.string.no_network_message,
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                }
            }
        })
    }


    /**
     * Shows the activity's progress bar while the list loads. On success it replaces subjectList
     * and rebuilds the spinner. A non-success response only hides the bar, leaving the spinner
     * empty.
     */
    private fun getTeacherSubjects() {
        progressBar.visibility = View.VISIBLE

        val retrofit: Retrofit? = if (applicationContext != null) APIClient.getInstance()!!.getClient(applicationContext) else null
        val apii = retrofit!!.create(APIInterface::class.java)

        apii.getTeacherSubjectList().enqueue(object :
            Callback<APIInterface.Model.TeacherSubjectResult> {
            override fun onResponse(
                call: Call<APIInterface.Model.TeacherSubjectResult>,
                response: Response<APIInterface.Model.TeacherSubjectResult>
            ) {

                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // Replaces the list object outright, and setupSpinner rebuilds the adapter
                    // from the new list immediately after.
                    subjectList = response.body()!!.data
                    setupSpinner()

                }
            }

            override fun onFailure(call: Call<APIInterface.Model.TeacherSubjectResult>, t: Throwable) {
                if (progressBar != null) {
                    progressBar.visibility = View.GONE
                }
                applicationContext?.let {
                    Toasty.error(
                        it,
                        R.string.no_network_message,
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                }
            }
        })
    }


    private fun setupSpinner() {
        // Holds one extra slot for the prompt. Two subjects, for example, give ["Select Subject",
        // "Maths (8 A)", "Science (8 B)"], with each entry built as subject, then class and
        // division in brackets.
        val spinnerArray = arrayOfNulls<String>(subjectList.size + 1)

        spinnerArray[0] = "Select Subject"
        for (i in subjectList.indices) {
            spinnerArray[i + 1] =
                subjectList[i].subject_name + " (" + subjectList[i].class_name + " " + subjectList[i].division_name + ")"
        }

        val spinnerArrayAdapter: ArrayAdapter<String> = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, spinnerArray
        )
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        appCompatSpinnerSubject!!.adapter = spinnerArrayAdapter

        // The listener does nothing; the selection is read only when Done is tapped.
        appCompatSpinnerSubject?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })
    }

    fun showHomeworkViews(){

        // Opens the list of views for this homework, keyed by "homework_id".
        val intent = Intent(this,HomeworkViewsActivity::class.java)
        intent.putExtra("homework_id",homeworkData.id)
        startActivity(intent)
    }

    fun showDeleteAlert() {
        // Only the yes button deletes, using mDetails.id. The no button closes the dialog with no
        // action.
        AlertDialog.Builder(this)
            .setTitle("Delete Confirmation")
            .setMessage("Are you sure to delete this ?")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(
                android.R.string.yes,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        deleteHomework(mDetails.id)
                    }
                })
            .setNegativeButton(android.R.string.no, null).show()
    }


    /**
     * Previews the attachment with Glide when the top-level MIME part is "image", as with
     * "image/png". Other types hide the preview, and a null type leaves its visibility as it was.
     * The attachment row is made visible in every case.
     */
    fun showAttachment(url: String) {

        val mimeType: String? = SMSUtils.getMimeType(url)
        if (mimeType != null) {
            if(mimeType.split("/")[0] == "image") {
                Glide.with(this).load(url).into(imageViewAttachment)
                imageViewAttachment.visibility = View.VISIBLE
            } else {
                imageViewAttachment.visibility = View.GONE
            }
        }


        layout_attachment.visibility = View.VISIBLE

    }


    /**
     * Used for content Uris of downloaded files. The MIME type is resolved from the Uri, and read
     * permission is granted to the receiving app. Any exception, including no app able to handle
     * the type, becomes a toast.
     */
    internal fun openAttachement(context: Context, attachment: Uri) {
        val mimetype = SMSUtils.getMimeType(context, attachment)
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(attachment, mimetype)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (anfe: Exception) {
            Toast.makeText(context, "No Apps Can Open This File", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Shows the progress bar during the request. On success it toasts the server message, returns
     * RESULT_OK with create_status "success" and finishes. Non-success and network failure leave
     * the screen open with an error toast.
     */
    private fun deleteHomework(homeworkid: Int) {
        progressBar.visibility = View.VISIBLE
        val retrofit: Retrofit = APIClient.getInstance()!!.getClient(this)!!
        val apii = retrofit.create(APIInterface::class.java)
        apii.deleteHomework(homeworkid).enqueue(object :
            Callback<APIInterface.Model.DeleteHomeWorkResult> {
            override fun onResponse(
                call: Call<APIInterface.Model.DeleteHomeWorkResult>,
                response: Response<APIInterface.Model.DeleteHomeWorkResult>
            ) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    Toasty.success(
                        this@HomeWorkDetailsActivity,
                        response.body()!!.message,
                        Toast.LENGTH_SHORT,
                        true
                    ).show()

                    // This extra and result match what onActivityResult sets after an edit, so the
                    // caller gets the same signal for both.
                    val i = Intent()
                    i.putExtra("create_status", "success")
                    setResult(RESULT_OK, i)
                    finish()

                }else{
                    Toasty.error(
                        this@HomeWorkDetailsActivity,
                        "Failed To Delete !",
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                }
            }

            override fun onFailure(call: Call<APIInterface.Model.DeleteHomeWorkResult>, t: Throwable) {
                call.cancel()
                progressBar.visibility = View.GONE
                Toasty.error(
                    this@HomeWorkDetailsActivity,
                    R.string.no_network_message,
                    Toast.LENGTH_SHORT,
                    true
                ).show()
            }
        })
    }


    /**
     * The request is fire-and-forget. The response is ignored and a failure only cancels the call,
     * so the user sees nothing either way.
     */
    private fun setHomeworkViewed(student_id:Int) {

        val retrofit: Retrofit = APIClient.getInstance()!!.getClient(this)!!
        val apii = retrofit.create(APIInterface::class.java)
        apii.setHomeworkViewed(homeworkData.id,student_id).enqueue(object :
            Callback<APIInterface.Model.HomeworkViewedResult> {
            override fun onResponse(
                call: Call<APIInterface.Model.HomeworkViewedResult>,
                response: Response<APIInterface.Model.HomeworkViewedResult>
            ) {
            }

            override fun onFailure(call: Call<APIInterface.Model.HomeworkViewedResult>, t: Throwable) {
                call.cancel()
            }
        })
    }



    /**
     * Downloads one URL into <app_name>/Homeworks on external storage. It returns the saved path,
     * or null when the stream cannot be opened or read or the folder cannot be created. Progress is
     * published as a percent string from 0 to 100.
     */
    inner class DownloadTask : AsyncTask<String, String, String>(){
        /**
         * The same size is used for the BufferedInputStream and for each read chunk.
         */
        val BUFFER_SIZE: Int = 8192

        override fun doInBackground(vararg params: String?): String? {
            val url = URL(params[0])
            // The content length is read from this connection, while the bytes come from
            // url.openStream below, which opens a connection of its own.
            val urlConnection = url.openConnection()
            urlConnection.connectTimeout = 30000
            urlConnection.readTimeout = 30000
            try { urlConnection.connect() } catch (e: Exception) { return null }
            // contentLength is -1 when the server sends no length, and the percent then stays 0.
            val fileLength: Int = urlConnection.contentLength
            var input: BufferedInputStream
            try {
                input = BufferedInputStream(url.openStream(), BUFFER_SIZE)
            } catch (e: Exception) {
                return null
            }
            // FileOutputStream truncates by default, so a file with the same guessed name in the
            // folder is overwritten.
            val fileName = URLUtil.guessFileName(params[0], null, null)
            val file: File =
                File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/" + "Homeworks")
            if (!file.exists()) {
                // mkdirs also creates missing parent folders. On failure the task returns null
                // before any output file is opened.
                if (!file.mkdirs()) {
                    Log.d(
                        SMSUtils.FILE_DIRECTORY_NAME,
                        "Oops! Failed create " + SMSUtils.FILE_DIRECTORY_NAME + " directory"
                    )
                    return null
                }
            }
            val output = FileOutputStream(file.getPath().toString() + File.separator + fileName)
            val data = ByteArray(BUFFER_SIZE)
            var total: Long = 0
            var count: Int
            // read returns -1 at end of stream, which ends the loop. With a length of 20000 bytes,
            // for example, two full reads bring total to 16384 and publish "81".
            do {
                // A failed read closes both streams and returns null, which leaves the partly
                // written file in place.
                count = try { input.read(data) } catch (e: Exception) { output.close(); input.close(); return null }
                total += count.toLong()
                // publishing the progress.... (0 while the server gives no length or an empty one)
                val percent = if (fileLength > 0) ((total * 100) / fileLength).toInt() else 0
                publishProgress(percent.toString())
                // Only real byte counts are written; the -1 end marker never reaches the file.
                if (count != -1) {
                    output.write(data, 0, count)
                }
            } while (count != -1)
            output.flush()
            output.close()
            input.close()
            (urlConnection as? java.net.HttpURLConnection)?.disconnect()
            // This path is what onPostExecute shows in the snackbar and wraps in a FileProvider
            // Uri.
            return file.getPath().toString() + File.separator + fileName
        }

        override fun onProgressUpdate(vararg values: String?) {
            super.onProgressUpdate(*values)
            // The percent string is parsed back to an Int. The bar is looked up each time and
            // skipped when the layout lacks it.
            val no = values[0]!!.toInt()
            val downloadProgress = findViewById<ProgressBar>(R.id.progressbardownloading)
            if (downloadProgress != null) {
                downloadProgress.setProgress(no)
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // A null result means a failed download. It also hides the download button, and
            // nothing here shows it again.
            if (result == null) {
                val snackbar = Snackbar
                    .make(findViewById<CoordinatorLayout>(R.id.coordinateLayout), "Failed To Download", Snackbar.LENGTH_LONG)
                snackbar.show()

                val imageViewClose = findViewById<ImageView>(R.id.imageViewClose)
                if (imageViewClose != null) {
                    imageViewClose.visibility = View.GONE
                }

            } else {
                val snackbar = Snackbar
                    .make(findViewById<CoordinatorLayout>(R.id.coordinateLayout), "File Downloaded : " + result, Snackbar.LENGTH_LONG)

                // The View action is added only on success and opens the path returned by
                // doInBackground.
                snackbar.setAction("View", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Opens the saved file as a FileProvider content Uri through the local-Uri
                        // overload, which grants read permission to the viewer.
                        openAttachement(this@HomeWorkDetailsActivity, FileProvider.getUriForFile(this@HomeWorkDetailsActivity, "com.valvirix.sactin.lfskpuram.provider", File(result)))
                    }
                })
                snackbar.show()
            }

            // The progress bar is hidden after both success and failure.
            val downloadProgress = findViewById<ProgressBar>(R.id.progressbardownloading)
            if (downloadProgress != null) {
                downloadProgress.setVisibility(View.GONE)
            }
        }


        /**
         * Runs on the main thread before doInBackground. It hides the button and shows a bar with
         * a range of 0 to 100, matching the percent scale.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            val imageViewClose = findViewById<ImageView>(R.id.imageViewClose)
            if (imageViewClose != null) {
                imageViewClose.visibility = View.GONE
            }

            val downloadProgress = findViewById<ProgressBar>(R.id.progressbardownloading)
            if (downloadProgress != null) {
                downloadProgress.visibility = View.VISIBLE
            }

            if (downloadProgress != null) {
                downloadProgress.max = 100
            }
            if (downloadProgress != null) {
                downloadProgress.progress = 0
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_CODE) {
            // An edit that returned RESULT_OK passes "success" up and closes this screen. Any
            // other result leaves it open, still showing the record as it was before the edit.
            if (resultCode == RESULT_OK) {

                val intent = Intent()
                intent.putExtra("create_status", "success")
                setResult(RESULT_OK, intent)
                finish()

            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
