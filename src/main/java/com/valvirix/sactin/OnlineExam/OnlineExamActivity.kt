package com.valvirix.sactin.OnlineExam

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvirix.sactin.R

/**
 * Host of the online exam screens: the toolbar the fragments title and add their menus to, and
 * the nav_online_exam graph (question paper view, add question; argument question_paper_id).
 */
class OnlineExamActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_exam)
        setSupportActionBar(findViewById(R.id.toolbarLayout))
    }
}
