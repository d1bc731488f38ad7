package com.valvirix.sactin.NoticeNew

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.valvirix.sactin.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Edits the notice description as plain text. It starts from the text of the Quill delta in the
 * extra "notice_description"; Save writes the text back as a delta into
 * CreateNewNoticeFragment.description and returns RESULT_OK.
 */
class QuillEditorNoticeActivty : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quill_editor_notice)
        val editTextDescription = findViewById<EditText>(R.id.editTextDescription)
        if (savedInstanceState == null) {
            editTextDescription.setText(plainText(intent.getStringExtra("notice_description")))
        }
        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            // Quill ends every document with a newline, so the empty text gives the empty delta.
            val op = JSONObject().put("insert", editTextDescription.text.toString() + "\n")
            CreateNewNoticeFragment.description = JSONObject().put("ops", JSONArray().put(op)).toString()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * The text inserts of the delta joined, less Quill's closing newline; text that is not a delta
     * is kept as it is.
     */
    private fun plainText(delta: String?): String {
        if (delta == null) {
            return ""
        }
        val ops = try {
            JSONObject(delta).getJSONArray("ops")
        } catch (e: JSONException) {
            return delta
        }
        val text = StringBuilder()
        for (i in 0 until ops.length()) {
            val insert = ops.optJSONObject(i)?.opt("insert")
            if (insert is String) {
                text.append(insert)
            }
        }
        return text.toString().removeSuffix("\n")
    }
}
