package com.valvirix.sactin.NoticeNew

/**
 * The notice list: status 1 with the notices in list, otherwise msg says why there are none.
 */
class NewNoticeResponse(
    val status: Int = 0,
    val list: List<NewNoticeModel>? = null,
    val msg: String? = null
)
