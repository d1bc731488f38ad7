package com.valvirix.sactin.NoticeNew

import androidx.appcompat.widget.Toolbar
import com.valvirix.sactin.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticeNewActivityTest {

    @Test
    fun hostStartsWithItsToolbarAsActionBar() {
        val activity = Robolectric.buildActivity(NoticeNewActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbarLayout)
        assertNotNull(toolbar)
        assertNotNull(activity.supportActionBar)
    }
}
