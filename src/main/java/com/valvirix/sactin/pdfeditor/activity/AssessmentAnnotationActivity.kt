// Plain stand-in for the PDF annotation editor (see the class comment).
package com.valvirix.sactin.pdfeditor.activity

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * A plain stand-in for the PDF annotation editor: such an editor would outgrow its one caller
 * (AnswerDescriptionFragment) and no served package does it. It takes the extras
 * "assessment_answer", "is_original" and "assessment" and ends with RESULT_CANCELED, leaving the
 * answer unchanged.
 */
class AssessmentAnnotationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
