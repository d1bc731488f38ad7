/*
 * Robolectric tests of the student and teacher schedule list adapters, bound to the shared
 * schedule fixtures for ids 1, 4 and 6. host puts an adapter in a RecyclerView inside a bare
 * AppCompatActivity and waits until a child exists for each row. shown and texts then read
 * visibility and text from those children by index, and each test's click listener records the
 * model it is handed.
 */
package com.valvirix.sactin.Dailyschedule

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R
import com.valvirix.sactin.TestSupport.waitFor
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyScheduleListAdapterTest {
    /**
     * JUnit creates a new instance for each test, so the fields that
     * studentRowsShowTimesDetailsAndTheAttendanceBadge changes do not leak into the other test.
     */
    private val rows = listOf(1, 4, 6).map(::schedule).toMutableList()
    private var clicked: DailyScheduleModel? = null

    /** Hosts the adapter in a RecyclerView, as the schedule list screen does. */
    private fun host(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        list.adapter = adapter
        waitFor { list.childCount == rows.size }
        return list
    }

    private fun RecyclerView.shown(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<View>(id).visibility == View.VISIBLE }
    private fun RecyclerView.texts(row: Int, vararg ids: Int) = ids.map { getChildAt(row).findViewById<TextView>(it).text.toString() }

    @Test
    fun studentRowsShowTimesDetailsAndTheAttendanceBadge() {
        // The codes 1, 4 and 0 are expected to show "Present", "P/Cam Off" and no badge.
        rows.forEachIndexed { i, s -> s.attendance_type = listOf(1, 4, 0)[i] }
        // The 24-hour "14:05:00" is expected to appear in 12-hour form as "02:05 PM".
        rows[1].time_start_time = "14:05:00"
        val list = host(DailyScheduleStudentListAdapter(rows, object : DailyScheduleStudentListAdapter.OnListClickListener {
            override fun onListClick(item: DailyScheduleModel) { clicked = item }
        }))
        assertEquals(listOf("09:00 AM", "09:45 AM", "Mathematics", "Anita Teacher", "10 A", "Fractions", "Present"),
            list.texts(0, R.id.textViewStartTime, R.id.textViewEndTime, R.id.textViewSubject, R.id.textViewTeacher,
                R.id.textViewClass, R.id.textViewDescription, R.id.textViewAttendance))
        assertEquals(listOf("02:05 PM", "P/Cam Off"), list.texts(1, R.id.textViewStartTime, R.id.textViewAttendance))
        assertEquals(listOf(true, true, false), list.shown(R.id.textViewAttendance))
        // The divider is expected to be hidden only on the third child, which in both tests is the
        // last row.
        assertEquals(listOf(true, true, false), list.shown(R.id.viewLine))
        list.getChildAt(2).performClick()
        // assertSame checks that the listener gets the very model object at that position, not an
        // equal copy.
        assertSame(rows[2], clicked)
    }

    @Test
    fun teacherRowsShowTheIconOnlyWhenAttendanceIsTaken() {
        val list = host(DailyScheduleTeacherListAdapter(rows, object : DailyScheduleTeacherListAdapter.OnListClickListener {
            override fun onListClick(item: DailyScheduleModel) { clicked = item }
        }))
        // Row 2 is schedule 6, whose division B gives "10 B".
        assertEquals(listOf("09:00 AM", "Mathematics", "Anita Teacher", "10 B", "Fractions"),
            list.texts(2, R.id.textViewStartTime, R.id.textViewSubject, R.id.textViewTeacher, R.id.textViewClass, R.id.textViewDescription))
        // The subject icon is hidden for schedule 4, the one whose attendance the details dialog
        // test treats as not taken.
        assertEquals(listOf(true, false, true), list.shown(R.id.imageViewSubject))
        assertEquals(listOf(true, true, false), list.shown(R.id.viewLine))
        list.getChildAt(0).performClick()
        assertSame(rows[0], clicked)
    }
}
