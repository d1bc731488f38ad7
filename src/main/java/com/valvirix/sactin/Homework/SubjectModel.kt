package com.valvirix.sactin.Homework

import java.io.Serializable

/**
 * A subject as taught to one class division; a teacher's subject list has one per division.
 */
class SubjectModel(
    val id: Int = 0,
    val subject_name: String? = null,
    val class_id: Int? = null,
    val class_name: String? = null,
    val division_id: Int? = null,
    val division_name: String? = null
) : Serializable
