package com.valvirix.sactin.Attendance

/**
 * A kind of attendance, e.g. "Present" with code "P"; total_count is counted on the device for
 * the month shown.
 */
class AttendanceTypeModel(
    val id: Int = 0,
    val attendance_type: String? = null,
    val attendance_type_code: String? = null,
    var total_count: Int = 0
)
