package com.valvirix.sactin.Dailyschedule

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valvirix.sactin.R

/**
 * Hosts the daily schedule fragments in a NavHostFragment (graph nav_daily_schedule). Each
 * fragment has its own toolbar, so this activity sets none.
 */
class DailyScheduleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_schedule)
    }
}
