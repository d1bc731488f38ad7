package com.valvirix.sactin.Assessment

import com.valvirix.sactin.Student.StudentModel
import java.io.Serializable

/**
 * A student's answer to an assessment: the answer sheet URL, the teacher's reply sheet, remark and
 * mark (null until evaluated). created_at is "yyyy-MM-dd HH:mm:ss".
 */
class AssessmentAnswerModel(
    var id: Int = 0,
    var student: StudentModel? = null,
    var assessment_answer: String = "",
    var assessment_answer_reply: String? = null,
    var assessment_answer_description: String? = null,
    var float_mark: Float? = null,
    var created_at: String = ""
) : Serializable
