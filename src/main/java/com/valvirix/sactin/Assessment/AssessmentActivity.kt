package com.valvirix.sactin.Assessment

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvirix.sactin.R

/**
 * Hosts the assessment fragments in a NavHostFragment (graph nav_assessment). Each fragment has
 * its own header, so this activity sets no toolbar.
 */
class AssessmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assessment)
    }
}
