package com.valvirix.sactin.Dailyschedule.Reports

/**
 * One student's hourly attendance totals over a date range.
 */
class DailyScheduleReportModel(
    val roll_number: String? = null,
    val student_name: String? = null,
    val present: Int = 0,
    val absent: Int = 0,
    val late: Int = 0,
    val total_attendance: Int = 0
)
