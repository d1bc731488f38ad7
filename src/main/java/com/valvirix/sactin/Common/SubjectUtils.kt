/*
 * Maps a subject name to a drawable pair through one shared key, so the icon and the background
 * always agree for the same name. The key comes from substring matches on the lowercased name,
 * tried in the order maths, science, English. Anything unmatched, or null, falls to the default
 * pair.
 */
package com.valvirix.sactin.Common

import com.valvirix.sactin.R

/**
 * Picks a subject's icon and its background by the subject name, e.g. "Mathematics" gets the
 * maths pair; unknown subjects get the default pair.
 */
object SubjectUtils {

    fun getSubjectIconResource(subject_name: String?): Int = when (subjectKey(subject_name)) {
        MATHS -> R.drawable.ic_subject_maths
        SCIENCE -> R.drawable.ic_subject_science
        ENGLISH -> R.drawable.ic_subject_english
        else -> R.drawable.ic_subject_default
    }

    fun getSubjectBackgroundResource(subject_name: String?): Int = when (subjectKey(subject_name)) {
        MATHS -> R.drawable.bg_subject_maths
        SCIENCE -> R.drawable.bg_subject_science
        ENGLISH -> R.drawable.bg_subject_english
        else -> R.drawable.bg_subject_default
    }

    private const val MATHS = 1
    private const val SCIENCE = 2
    private const val ENGLISH = 3

    private fun subjectKey(subject_name: String?): Int {
        // Locale.ENGLISH keeps lowercasing the same whatever the device locale is. A null name
        // gives key 0, which is the default pair.
        val name = subject_name?.lowercase(java.util.Locale.ENGLISH) ?: return 0
        return when {
            // The order settles overlaps: "Applied Mathematics" hits "math" first, and "Computer
            // Science" maps to the science pair.
            name.contains("math") -> MATHS
            name.contains("science") || name.contains("physics") || name.contains("chemistry") || name.contains("biology") -> SCIENCE
            name.contains("english") -> ENGLISH
            else -> 0
        }
    }
}
