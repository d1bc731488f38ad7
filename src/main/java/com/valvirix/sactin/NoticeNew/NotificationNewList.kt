package com.valvirix.sactin.NoticeNew

/**
 * The notices sent to the signed-in user: status "success" with them in notice.data.
 */
class NotificationNewList(
    val status: String? = null,
    val notice: Notice? = null
) {
    class Notice(val data: ArrayList<NewNoticeModel> = ArrayList())
}
