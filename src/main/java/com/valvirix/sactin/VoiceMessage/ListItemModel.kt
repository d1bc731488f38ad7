package com.valvirix.sactin.VoiceMessage

/**
 * A row of a check list. toString() gives the id alone, as the recipient lists are written from it.
 */
class ListItemModel(var id: Int = 0, var label: String = "", var checked: Boolean = false) {

    override fun toString(): String = id.toString()
}
