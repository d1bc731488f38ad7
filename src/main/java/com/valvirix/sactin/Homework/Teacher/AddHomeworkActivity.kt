/*
 * Loads the homework passed in the intent and shows its two dates and a plain-text view of its
 * description. The teacher can change all three, then they are sent with the homework id to the
 * update API. Dates change only through a date picker that reads and writes the same yyyy-MM-dd
 * form the fields show. plainText serves twice: it fills the editor, and on save it tells whether
 * the text was changed. On success the activity finishes with RESULT_OK; on a refusal it stays
 * open and shows the server's message.
 */
package com.valvirix.sactin.Homework.Teacher

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Homework.HomeWorkModel
import com.valvirix.sactin.R
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_add_homework.*
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Edits the homework given by the Serializable extra "homework": its date, submission date and
 * description. A successful save returns RESULT_OK.
 */
class AddHomeworkActivity : AppCompatActivity() {
    lateinit var homeworkData: HomeWorkModel
    /**
     * Locale.ENGLISH keeps the digits and format fixed whatever the device locale, so the server
     * always receives yyyy-MM-dd.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_homework)
        setSupportActionBar(toolbarLayout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.hw_edit_title)

        // The cast throws if the extra is missing or of another type, so homeworkData is always
        // set before any listener can use it.
        homeworkData = intent.getSerializableExtra("homework") as HomeWorkModel
        textViewHomeworkDate.text = homeworkData.homework_date
        textViewSubmissionDate.text = homeworkData.homework_submit_date
        editTextDescription.setText(plainText(homeworkData.homework_description))

        textViewHomeworkDate.setOnClickListener { pickDate(textViewHomeworkDate) }
        textViewSubmissionDate.setOnClickListener { pickDate(textViewSubmissionDate) }
        buttonSave.setOnClickListener { updateHomework() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * The text a Quill Delta description ({"ops":[{"insert":"..."}]}) shows; any other description
     * is its own text.
     */
    private fun plainText(description: String?): String {
        if (description == null) return ""
        return try {
            // For example, {"ops":[{"insert":"Read p.4\n"}]} gives "Read p.4\n". An op without
            // "insert" adds "".
            val ops = JSONObject(description).getJSONArray("ops")
            (0 until ops.length()).joinToString("") { ops.getJSONObject(it).optString("insert") }
        } catch (e: Exception) {
            // Plain text fails to parse, and JSON without an "ops" array of objects fails the
            // lookup; either way the description comes back unchanged.
            description
        }
    }

    private fun pickDate(textView: TextView) {
        val calendar = Calendar.getInstance()
        // When the field does not parse, for example because it is empty, the calendar stays on
        // today, so the picker opens at the current date.
        try {
            calendar.time = dateFormat.parse(textView.text.toString())!!
        } catch (e: Exception) {
        }
        // DatePickerDialog reports a zero-based month, which is what Calendar.set expects, so the
        // value is passed through unadjusted.
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            textView.text = dateFormat.format(calendar.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun updateHomework() {
        // An unchanged text keeps the original description, so its formatting is not lost. The
        // server checks the dates and the description and answers with its message.
        val text = editTextDescription.text.toString()
        // For example, a description of {"ops":[{"insert":"Hi\n"}]} shows as "Hi\n". Saving it
        // untouched sends the Delta JSON back, while any edit sends plain text. A null description
        // sends the editor text.
        val description = if (text == plainText(homeworkData.homework_description)) homeworkData.homework_description ?: text else text

        progressBar.visibility = View.VISIBLE
        val apii = APIClient.getInstance()!!.getClient(this).create(APIInterface::class.java)
        apii.updateHomework(
            homeworkData.id,
            textViewHomeworkDate.text.toString(),
            textViewSubmissionDate.text.toString(),
            description
        ).enqueue(object : Callback<APIInterface.Model.UpdateHomeworkResult> {
            override fun onResponse(
                call: Call<APIInterface.Model.UpdateHomeworkResult>,
                response: Response<APIInterface.Model.UpdateHomeworkResult>
            ) {
                progressBar.visibility = View.GONE
                val body = response.body()
                // Success needs all three conditions: a 2xx status, a parsed body and its success
                // flag. A 2xx answer with success false goes to the error toast with the server's
                // message.
                if (response.isSuccessful && body != null && body.success) {
                    Toasty.success(this@AddHomeworkActivity, body.message, Toast.LENGTH_SHORT, true).show()
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // Non-2xx responses have a null body, so the fixed fallback text is shown.
                    Toasty.error(this@AddHomeworkActivity, body?.message ?: "Failed To Update !", Toast.LENGTH_SHORT, true).show()
                }
            }

            override fun onFailure(call: Call<APIInterface.Model.UpdateHomeworkResult>, t: Throwable) {
                call.cancel()
                progressBar.visibility = View.GONE
                Toasty.error(this@AddHomeworkActivity, R.string.no_network_message, Toast.LENGTH_SHORT, true).show()
            }
        })
    }
}
