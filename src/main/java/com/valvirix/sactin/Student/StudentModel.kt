package com.valvirix.sactin.Student

import java.io.Serializable

/**
 * A student as the server sends it; photo is a server-relative path. daily_attendance_type is
 * kept on the device while a schedule's attendance is marked: 1 present, 2 absent (the default),
 * 3 late, 4 present with camera off.
 */
class StudentModel(
    val id: Int = 0,
    val student_name: String? = null,
    val photo: String? = null,
    val roll_number: String? = null,
    val class_id: Int? = null,
    val division_id: Int? = null,
    val class_name: String? = null,
    val division_name: String? = null,
    var daily_attendance_type: Int = 2
) : Serializable
