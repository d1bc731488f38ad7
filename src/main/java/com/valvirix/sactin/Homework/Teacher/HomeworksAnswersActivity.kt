/*
 * Loads one homework's answers with a single Retrofit call as soon as the screen is created, then
 * fills the list from the callback. onCreate sets up the toolbar and list and calls getAnswers.
 * The callback builds a fresh AnswersAdapter from the response data and switches the progress bar
 * and the empty-list text. AnswersAdapter is an inner class, so a row click can reach
 * openAttachement on the activity. Attachment values are paths that are resolved against
 * APIClient.BASE_URL only when a row is tapped.
 */
package com.valvirix.sactin.Homework.Teacher

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Homework.HomeworkAnswerModel
import com.valvirix.sactin.R
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_homework_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the students' answers to the homework given by the Int extra "homework_id". Tapping an
 * answer with an attachment opens it, like the attachment row of the details screen.
 */
class HomeworksAnswersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homework_list)
        setSupportActionBar(toolbarLayout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.hw_answers_title)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // When the extra is missing, the id falls back to 0, and the request is still sent with
        // that id.
        getAnswers(intent.getIntExtra("homework_id", 0))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun getAnswers(homework_id: Int) {
        // The progress bar stays visible until one of the two callbacks hides it.
        progressBar.visibility = View.VISIBLE
        val apii = APIClient.getInstance()!!.getClient(this).create(APIInterface::class.java)
        apii.getHomeworkAnswers(homework_id).enqueue(object : Callback<APIInterface.Model.HomeworkAnswersResult> {
            override fun onResponse(
                call: Call<APIInterface.Model.HomeworkAnswersResult>,
                response: Response<APIInterface.Model.HomeworkAnswersResult>
            ) {
                progressBar.visibility = View.GONE
                // Retrofit gives a null body for an unsuccessful HTTP response, so a server error
                // ends up here as an empty list and shows the no-data text instead of an error.
                val data = response.body()?.data ?: ArrayList()
                // Each response installs a new adapter rather than updating an existing one.
                recyclerView.adapter = AnswersAdapter(data)
                textViewNoData.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(call: Call<APIInterface.Model.HomeworkAnswersResult>, t: Throwable) {
                call.cancel()
                // On a network failure the list is left as it was and the no-data text is not
                // changed, so only the toast tells the user.
                progressBar.visibility = View.GONE
                Toasty.error(this@HomeworksAnswersActivity, R.string.no_network_message, Toast.LENGTH_SHORT, true).show()
            }
        })
    }

    /**
     * Shows an app chooser for the attachment; if starting the chooser throws, the plain
     * ACTION_VIEW intent is started directly.
     */
    private fun openAttachement(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The MIME type is taken from the URL, so the chooser offers apps for that kind of file.
        intent.setDataAndType(Uri.parse(url), SMSUtils.getMimeType(url))
        try {
            val open: Intent = Intent.createChooser(intent, "open")
            open.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(open)
        } catch (ex: Exception) {
            startActivity(intent)
        }
    }

    /**
     * The adapter shows the list it is given without copying it, and it is inner so that row
     * clicks can call the activity's openAttachement.
     */
    inner class AnswersAdapter(private val mValues: ArrayList<HomeworkAnswerModel>) :
        RecyclerView.Adapter<AnswersAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_homework_answer, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = mValues[position]
            // A null student leaves the name empty.
            holder.textViewName.text = item.student?.student_name
            holder.textViewDescription.text = item.answer_description
            val attachment = item.answer_attachment
            // Rows are recycled, so a row without an attachment must drop its click listener;
            // otherwise it would keep the previous row's listener and open another student's file.
            if (attachment.isNullOrEmpty()) {
                holder.textViewAttachment.visibility = View.GONE
                holder.itemView.setOnClickListener(null)
            } else {
                holder.textViewAttachment.visibility = View.VISIBLE
                // With no Content-Disposition header and no MIME type, the name comes from the
                // URL's last segment; for example, "answers/12/sheet.pdf" shows "sheet.pdf".
                holder.textViewAttachment.text = URLUtil.guessFileName(attachment, null, null)
                // The stored path is appended to BASE_URL exactly as it is, so one of the two must
                // supply the slash between them.
                holder.itemView.setOnClickListener { openAttachement(APIClient.BASE_URL + attachment) }
            }
        }

        override fun getItemCount(): Int = mValues.size

        inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
            val textViewName: TextView = mView.findViewById(R.id.textViewName)
            val textViewDescription: TextView = mView.findViewById(R.id.textViewDescription)
            val textViewAttachment: TextView = mView.findViewById(R.id.textViewAttachment)
        }
    }
}
