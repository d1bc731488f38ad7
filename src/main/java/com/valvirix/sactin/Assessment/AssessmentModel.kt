package com.valvirix.sactin.Assessment

import com.valvirix.sactin.Homework.SubjectModel
import java.io.Serializable

/**
 * An assessment as the server sends it. Dates are "yyyy-MM-dd HH:mm:ss"; the attachment is the
 * absolute URL of the question PDF.
 */
class AssessmentModel(
    var id: Int = 0,
    var vchr_assessment_title: String? = null,
    var subject: SubjectModel = SubjectModel(),
    var int_exam_total_mark: Int = 0,
    var date_start_date: String = "",
    var date_end_date: String = "",
    var vchr_assessment_description: String? = null,
    var vchr_assessment_attachment: String = ""
) : Serializable
