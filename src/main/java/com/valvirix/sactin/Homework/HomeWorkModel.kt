package com.valvirix.sactin.Homework

import java.io.Serializable

/**
 * One homework as the server sends it. Dates are "yyyy-MM-dd"; homework_attachment is a
 * server-relative path, homework_bucket_link an absolute URL; the description is Quill Delta JSON
 * or plain text.
 */
class HomeWorkModel(
    val id: Int = 0,
    val subject_id: Int = 0,
    val subject_name: String? = null,
    val class_name: String? = null,
    val division_name: String? = null,
    val homework_date: String = "",
    val homework_submit_date: String = "",
    val homework_description: String? = null,
    val homework_attachment: String? = null,
    val homework_bucket_link: String? = null
) : Serializable
