package com.valvirix.sactin.Student

/**
 * A division of a class, e.g. "A".
 */
class DivisionModel(
    val id: Int = 0,
    val division_name: String? = null
)
