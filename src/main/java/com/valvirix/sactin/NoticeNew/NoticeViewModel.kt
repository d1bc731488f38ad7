package com.valvirix.sactin.NoticeNew

import androidx.lifecycle.ViewModel

/**
 * Activity-scoped holder of the notice being written: CreateNewNoticeFragment sets it on Next and
 * SelectUserNewNoticeFragment posts it.
 */
class NoticeViewModel : ViewModel() {

    private lateinit var notice: NewNoticeModel

    fun getNewNotice(): NewNoticeModel {
        return notice
    }

    fun setNewNotice(notice: NewNoticeModel) {
        this.notice = notice
    }
}
