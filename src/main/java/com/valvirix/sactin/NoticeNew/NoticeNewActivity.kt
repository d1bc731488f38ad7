package com.valvirix.sactin.NoticeNew

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvirix.sactin.R

/**
 * Host of the notice screens: the toolbar the fragments title and add their menus to, and the
 * nav_notice_new graph (list, create, choose users, notifications).
 */
class NoticeNewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice_new)
        setSupportActionBar(findViewById(R.id.toolbarLayout))
        // Shows the back arrow the fragments hand to onBackPressed.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
