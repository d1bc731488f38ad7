package com.valvirix.sactin.Homework

import com.valvirix.sactin.Student.StudentModel

/**
 * A student's answer to a homework; answer_attachment is a server-relative path.
 */
class HomeworkAnswerModel(
    val id: Int = 0,
    val student: StudentModel? = null,
    val answer_description: String? = null,
    val answer_attachment: String? = null,
    val created_at: String? = null
)
