package com.valvirix.sactin.Dailyschedule

import java.io.Serializable

/**
 * One period of the daily schedule as the server sends it. It travels in fragment arguments under
 * "schedule", so it and its nested types are Serializable.
 */
class DailyScheduleModel(
    var id: Int = 0,
    var fk_int_user_id: Int = 0,
    var int_publish_status: Int = 0,
    var int_attendance_status: Int = 0,
    var attendance_type: Int = 0,
    var external_link: String? = null,
    var vchr_subject_topic: String? = null,
    var time_start_time: String = "",
    var time_end_time: String = "",
    var date_hour_timetable_date: String = "",
    var user: User = User(),
    var subject: Subject = Subject(),
    var mclass: MClass = MClass(),
    var division: Division = Division()
) : Serializable {

    /** The teacher who owns the schedule. */
    class User(var name: String? = null) : Serializable

    class Subject(var subject_name: String? = null) : Serializable

    class MClass(var class_name: String? = null) : Serializable

    class Division(var division_name: String? = null) : Serializable
}
