package com.valvirix.sactin.Attendance

/**
 * A student's attendance on one day: attendance_date is "yyyy-MM-dd", attendance_type the type's
 * name and attendance_type_code its code ("P", "A", "F", "E", "HF", "H").
 */
class AttendanceResultModel(
    val attendance_date: String = "",
    val attendance_type: String = "",
    val attendance_type_code: String? = null,
    val remarks: String? = null
)
