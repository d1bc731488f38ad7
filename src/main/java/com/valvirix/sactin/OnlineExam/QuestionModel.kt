package com.valvirix.sactin.OnlineExam

import java.io.Serializable

/**
 * A question of a question paper as the server sends it, with the student's answer when there is
 * one. answer_options is a JSON array of option texts; answer_id stays null until answered.
 */
class QuestionModel(
    var id: Int = 0,
    var question_number: Int = 0,
    var online_exam_question: String? = null,
    var remark: String? = null,
    var attachment: String? = null,
    var answer_attachemnt: String? = null,
    var answer_attachemnt1: String? = null,
    var answer_attachemnt2: String? = null,
    var mark: Double = 0.0,
    var answer_type: Int = 2,
    var answer_id: Int? = null,
    var answer_options: String = "[]",
    var online_exam_answer_status: Int? = null,
    var online_exam_mark: Double? = null,
    var online_exam_answer: String? = null
) : Serializable {
    /**
     * The option the student picked in the list; set by QuestionsViewStudentAdapter.
     */
    var selected_option: OptionModel = OptionModel()
}
