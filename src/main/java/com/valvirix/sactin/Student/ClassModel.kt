package com.valvirix.sactin.Student

/**
 * One class-division pair of the school, e.g. class "10" division "A"; id names the pair.
 */
class ClassModel(
    val id: Int = 0,
    val class_id: Int? = null,
    val class_name: String? = null,
    val division_id: Int? = null,
    val division_name: String? = null
)
