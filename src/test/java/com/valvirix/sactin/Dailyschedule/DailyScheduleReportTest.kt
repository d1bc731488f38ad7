/*
 * Robolectric tests of the daily schedule report in DailyScheduleActivity, run against a stub
 * server with a teacher signed in. setUp waits until the subject spinner has its adapter. search
 * fills the two date fields and the spinner, presses search and waits for a new adapter, then
 * returns each row as one space-joined string. The tests cover the default dates, the spinner
 * entries, the result rows, CSV export and the open-file intent, input validation, and a subject
 * answer that arrives after the screen is destroyed.
 */
package com.valvirix.sactin.Dailyschedule

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R
import com.valvirix.sactin.TestSupport
import com.valvirix.sactin.TestSupport.waitFor
import com.valvirix.sactin.stubserver.SchoolServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import com.valvirix.sactin.lfskpuram.R as L

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // every row on screen
class DailyScheduleReportTest {
    private lateinit var server: SchoolServer
    private lateinit var host: DailyScheduleActivity
    /**
     * These getters look the view up on each access, so they always follow the current host.
     */
    private val from get() = host.findViewById<EditText>(R.id.editTextFromDate)
    private val to get() = host.findViewById<EditText>(R.id.editTextToDate)
    private val spinner get() = host.findViewById<Spinner>(R.id.spinner_subject)
    private val list get() = host.findViewById<RecyclerView>(L.id.recyclerView)

    @Before fun setUp() {
        server = TestSupport.startServer()
        TestSupport.signInTeacher()
        host = Robolectric.buildActivity(DailyScheduleActivity::class.java).setup().get()
        waitFor { spinner.adapter != null }
    }

    @After fun tearDown() = server.stop()
    private fun click(id: Int) = host.findViewById<View>(id).performClick()

    /** Searches from..to for spinner entry [choice]; returns each row's texts. */
    private fun search(fromDate: String, toDate: String, choice: Int): List<String> {
        from.setText(fromDate); to.setText(toDate); spinner.setSelection(choice)
        val old = list.adapter
        click(R.id.buttonSearch)
        // Each search installs a new adapter. Comparing with the old one stops the previous
        // results from satisfying the wait.
        waitFor { list.adapter != old && list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { r ->
            listOf(R.id.textViewRollNumber, R.id.textViewStudentName, R.id.textViewPresent, R.id.textViewAbsent,
                R.id.textViewLate, R.id.textViewTotal).joinToString(" ") { list.getChildAt(r).findViewById<TextView>(it).text }
        }
    }

    @Test
    fun searchesTheTeachersSubjectAndExportsTheRowsAsCsv() {
        val c = Calendar.getInstance()
        // The default date is day-month-year without zero padding, and Calendar.MONTH is
        // zero-based, hence the + 1.
        val today = "${c[Calendar.DAY_OF_MONTH]}-${c[Calendar.MONTH] + 1}-${c[Calendar.YEAR]}"
        assertEquals(listOf(today, today), listOf(from.text.toString(), to.text.toString()))
        // Index 0 is the "Select class" placeholder. Each other entry is the subject, two spaces,
        // then class and division.
        assertEquals(listOf("Select class", "Mathematics  10A", "Mathematics  10B", "Science  10A"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // Entry 1, Mathematics 10A, matches schedules 1 and 4, both in division A and inside the
        // searched range, so each student totals 2.
        assertEquals(listOf("1 Arjun Kumar Present: 2 Absent: 0 Late: 0 Total: 2", "2 Chitra Nair Present: 2 Absent: 0 Late: 0 Total: 2",
            "3 Dev Menon Present: 1 Absent: 1 Late: 0 Total: 2", "4 Esha Pillai Present: 0 Absent: 1 Late: 1 Total: 2"),
            search("6-7-2026", "9-7-2026", 1))

        val dir = File(Environment.getExternalStorageDirectory(), "Sactin/Reports")
        var done: AlertDialog? = null
        // Exporting twice gives the second file an "_1" suffix because the first name is already
        // taken.
        for (name in listOf("Dailyschedule_report_10_Mathematics.csv", "Dailyschedule_report_10_Mathematics_1.csv")) {
            click(R.id.imageViewExcel)
            // The wait needs a dialog that is showing and differs from the previous export's
            // dialog.
            waitFor { ShadowDialog.getLatestDialog().let { it != done && it?.isShowing == true } }
            done = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(File(dir, name).exists())
        }
        val lines = File(dir, "Dailyschedule_report_10_Mathematics_1.csv").readLines()
        // Expected file layout: a title line, a header ending in a space, then each cell quoted
        // with a trailing empty quoted cell.
        assertEquals(listOf("Attendance Report", "Roll No., Student Name, Present, Absent, Late, Total ",
            "\"1\",\"Arjun Kumar\",\"2\",\"0\",\"0\",\"2\",\"\""), lines.take(3))

        // The positive button starts an activity whose EXTRA_INTENT views the file through a
        // content URI with read permission granted.
        done!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        val open = shadowOf(host).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${Intent.ACTION_VIEW} content://com.valvirix.sactin.lfskpuram.provider/external/Sactin/Reports/" +
            "Dailyschedule_report_10_Mathematics_1.csv true", "${open.action} ${open.data} ${open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0}")
    }

    @Test
    fun subjectsArrivingAfterTheScreenIsLeftAreDropped() {
        // The proxy delays only requests whose path contains "teacher/subjects".
        val proxy = TestSupport.slowProxy(server, 500) { "teacher/subjects" in it }
        try {
            // The activity is destroyed before the delayed subjects arrive. The test passes as
            // long as their late delivery does not throw.
            Robolectric.buildActivity(DailyScheduleActivity::class.java).setup().pause().stop().destroy()
            Thread.sleep(1000)
            waitFor { true }
        } finally {
            // Stopping the proxy in finally keeps a failure from leaving it running.
            proxy.stop(0)
        }
    }

    @Test
    fun datesAreConvertedOrRefusedAndTheSubjectEntryMapsPastThePlaceholder() {
        // 6 July only, "Mathematics 10B": schedule 6, where student 111's last mark is absent
        assertEquals(listOf("1 Farah Khan Present: 0 Absent: 1 Late: 0 Total: 1", "2 Gopal Iyer Present: 1 Absent: 0 Late: 0 Total: 1"),
            search("6-7-2026", "06-07-2026", 2))
        // Leaving the placeholder selected gives a toast instead of a search.
        spinner.setSelection(0)
        val shown = list.adapter
        click(R.id.buttonSearch)
        assertEquals("Please Select class", ShadowToast.getTextOfLatestToast())
        // The pause gives any request time to answer, so an unchanged adapter shows that none was
        // made.
        Thread.sleep(300)
        waitFor { true }
        assertSame(shown, list.adapter) // nothing was asked for

        // Text that is not a date and an empty to-date are both refused with a field error.
        from.setText("someday")
        click(R.id.buttonSearch)
        assertEquals("enter date", from.error)
        from.setText("6-7-2026"); to.setText("")
        click(R.id.buttonSearch)
        assertEquals("enter date", to.error)
    }
}
