package com.valvirix.sactin.Attendance

/**
 * One remark of the month: its text and the "yyyy-MM-dd" date of the attendance record it came from.
 */
class RemarksModel(
    val remarks: String? = null,
    val attendance_date: String = ""
)
