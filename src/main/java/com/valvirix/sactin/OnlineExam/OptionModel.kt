package com.valvirix.sactin.OnlineExam

import java.io.Serializable

/**
 * One answer option of an objective question: its text.
 */
class OptionModel(var option: String = "") : Serializable
