package com.valvirix.sactin.Dailyschedule

import androidx.lifecycle.ViewModel

/**
 * Shared by the fragments of DailyScheduleActivity; they hold no state in it yet.
 */
class DailyScheduleTeacherViewModel : ViewModel()
