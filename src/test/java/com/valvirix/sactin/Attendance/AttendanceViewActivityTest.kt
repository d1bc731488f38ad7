/*
 * Robolectric tests of AttendanceViewActivity against a fresh SchoolServer, signed in as a parent
 * before each test. start waits until the remarks list has an adapter and the type-count list
 * shows its five types, which marks the first load as done. goTo moves between months with Prev
 * and Next. Each month load replaces the remarks adapter, so goTo waits for a new adapter after
 * every press. rows lays a RecyclerView out at a fixed width, so every position has a holder to
 * read. tearDown restores the time zone and clears the data-file property that one test changes.
 */
package com.valvirix.sactin.Attendance

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.StudentModel
import com.valvirix.sactin.TestSupport
import com.valvirix.sactin.TestSupport.waitFor
import com.valvirix.sactin.stubserver.SchoolServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import java.util.TimeZone

/** Parent 3's children: 101 (July 2026 records, hourly periods in division 1) and 201. */
@RunWith(RobolectricTestRunner::class)
class AttendanceViewActivityTest {
    private lateinit var server: SchoolServer
    /**
     * Saved so tearDown can undo the zone change made by the time-zone test.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        server = TestSupport.startServer()
        TestSupport.signInParent()
    }

    @After
    fun tearDown() {
        server.stop()
        TimeZone.setDefault(zone)
        // Clears the property that points a server at an edited data file, so servers started
        // later do not read it.
        System.clearProperty("sactin.server_data")
    }

    private fun start(intent: Intent? = null): AttendanceViewActivity {
        val a = Robolectric.buildActivity(AttendanceViewActivity::class.java, intent).setup().get()
        // Five type counts and a remarks adapter mean the first month's load has finished.
        waitFor { a.list(R.id.recyclerViewRemarks).adapter != null && a.list(R.id.recyclerViewAttendanceTypeCounts).adapter?.itemCount == 5 }
        return a
    }

    private fun AttendanceViewActivity.list(id: Int) = findViewById<RecyclerView>(id)
    private fun AttendanceViewActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AttendanceViewActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Presses Prev/Next until the month shown is month/year, waiting for each month's records. */
    private fun AttendanceViewActivity.goTo(month: Int, year: Int) {
        // Calendar.MONTH is zero-based, hence month - 1. If the calendar shows month index 8 of
        // year Y, goTo(7, Y) gives (Y*12 + 6) - (Y*12 + 8) = -2, so Prev is pressed twice.
        val steps = year * 12 + month - 1 - (mCalendar.get(Calendar.YEAR) * 12 + mCalendar.get(Calendar.MONTH))
        repeat(Math.abs(steps)) {
            val before = list(R.id.recyclerViewRemarks).adapter
            findViewById<View>(if (steps > 0) R.id.calendar_next_button else R.id.calendar_prev_button).performClick()
            // Compares by identity, so the wait ends only when the new month's adapter has
            // replaced the old one.
            waitFor { list(R.id.recyclerViewRemarks).adapter !== before }
        }
    }

    /** The rows of a list, laid out as the screen would. */
    private fun RecyclerView.rows(): List<View> {
        // Exact width and unbounded height let every row be laid out, so
        // findViewHolderForAdapterPosition returns a holder for each position.
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        layout(0, 0, 1080, measuredHeight)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun AttendanceViewActivity.day(position: Int) = list(R.id.recyclerView).rows()[position].findViewById<TextView>(R.id.textViewDay)

    private fun AttendanceViewActivity.counts() = list(R.id.recyclerViewAttendanceTypeCounts).rows()
        .joinToString { it.findViewById<TextView>(R.id.textViewType).text.toString() + "=" + it.findViewById<TextView>(R.id.textViewCount).text }

    /**
     * Present, absent, late and total texts, comma-joined, for a compact comparison.
     */
    private fun AttendanceViewActivity.hourly() = listOf(R.id.textViewPresent, R.id.textViewAbsent, R.id.textViewLate, R.id.textViewTotal).joinToString { text(it) }

    /** The hourly summary, once shown; an answer for a month passed on the way may land first. */
    private fun AttendanceViewActivity.assertHourly(expected: String) {
        // runCatching swallows the wait's timeout, so the asserts below report the actual values.
        runCatching { waitFor { shown(R.id.layout_hour_attendance) && hourly() == expected } }
        assertTrue(shown(R.id.layout_hour_attendance))
        assertEquals(expected, hourly())
    }

    private fun color(res: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), res)

    @Test
    fun monthGridShowsEachDaysTypeFromTheServer() {
        val a = start()
        assertEquals("Arjun Kumar", a.text(R.id.textViewstudentname))
        a.goTo(7, 2026)
        assertEquals("July", a.text(R.id.date_display_date))
        assertEquals("2026", a.text(R.id.date_display_year))
        // 1 July 2026 is a Wednesday: 28-30 June lead, and the 30 June record is not drawn.
        assertEquals(35, a.list(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("28", a.day(0).text)
        // A leading day from the previous month gets the outside-day color and a transparent
        // background, even when a record exists for it.
        assertEquals(color(R.color.att_day_outside), a.day(2).currentTextColor)
        assertEquals(Color.TRANSPARENT, (a.day(2).background as ColorDrawable).color)
        assertEquals("1", a.day(3).text)
        assertEquals(color(R.color.green_present), (a.day(3).background as ColorDrawable).color)
        assertEquals(color(R.color.yellow_late), (a.day(5).background as ColorDrawable).color)
        assertEquals(Color.TRANSPARENT, (a.day(6).background as ColorDrawable).color)
        // A day with no record keeps the default black text on a transparent background.
        assertEquals(Color.BLACK, a.day(6).currentTextColor)
    }

    @Test
    fun monthShowsTypeCountsWithoutHolidayRemarksAndHourlySummary() {
        val a = start()
        a.goTo(7, 2026)
        // 23 July records: the holiday on the 13th has no row and is not counted.
        assertEquals("Present=17, Absent=2, Late=1, Late with excuse=1, Half day=1", a.counts())
        assertTrue(a.shown(R.id.remarksTitle))
        val remarks = a.list(R.id.recyclerViewRemarks).rows()
        assertEquals(3, remarks.size)
        assertEquals("03 Jul, 2026", remarks[0].findViewById<TextView>(R.id.textViewDate).text)
        assertEquals("Bus was late", remarks[0].findViewById<TextView>(R.id.textViewRemark).text)
        // Periods of 6-8 July in division 1: present, present, late.
        a.assertHourly("Present : 2, Absent : 0, Late : 1, Total : 3")
    }

    @Test
    fun otherMonthsReloadWithCountsResetAndDaysShowRemarkOrType() {
        val a = start()
        a.goTo(8, 2026)
        assertEquals("August", a.text(R.id.date_display_date))
        // A month with no records shows zero counts, no remarks title, an empty remarks list and
        // no hourly summary.
        assertEquals("Present=0, Absent=0, Late=0, Late with excuse=0, Half day=0", a.counts())
        assertFalse(a.shown(R.id.remarksTitle))
        assertEquals(0, a.list(R.id.recyclerViewRemarks).adapter!!.itemCount)
        assertFalse(a.shown(R.id.layout_hour_attendance))
        a.goTo(7, 2026)
        assertEquals("Present=17, Absent=2, Late=1, Late with excuse=1, Half day=1", a.counts())

        // A day with a remark opens a dialog showing that remark.
        a.day(5).performClick() // 3 July: late, with a remark
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Bus was late", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        a.day(3).performClick() // 1 July: present, no remark
        // A day without a remark shows its type as a toast, with the background in the type's
        // color.
        assertEquals("Present", ShadowToast.getTextOfLatestToast())
        assertEquals(ContextCompat.getColor(a, R.color.green_present), toastColor())
        // A holiday day gives a grey "Holiday" toast.
        a.day(15).performClick() // 13 July: holiday
        assertEquals("Holiday", ShadowToast.getTextOfLatestToast())
        assertEquals(ContextCompat.getColor(a, R.color.grey_default), toastColor())
    }

    @Test
    fun aStaleMonthsLateAnswerDoesNotReplaceTheShownMonth() {
        val a = start()
        a.goTo(7, 2026)
        // August's answers come late, so July's, asked for after them, arrive first.
        val proxy = TestSupport.slowProxy(server) { "month=8" in it || "from_date=2026-08" in it }
        try {
            a.findViewById<View>(R.id.calendar_next_button).performClick()
            a.findViewById<View>(R.id.calendar_prev_button).performClick()
            // Gives the delayed answers time to arrive after the current month's. The shown month
            // must still be the current one.
            Thread.sleep(2500)
            waitFor { a.list(R.id.recyclerViewRemarks).adapter?.itemCount == 3 }
            assertEquals("July", a.text(R.id.date_display_date))
            assertEquals("Present=17, Absent=2, Late=1, Late with excuse=1, Half day=1", a.counts())
            assertEquals("Present : 2, Absent : 0, Late : 1, Total : 3", a.hourly())
        } finally {
            proxy.stop(0)
        }
    }

    private fun toastColor() = (ShadowToast.getLatestToast().view!!.background as ColorDrawable).color

    @Test
    fun gridHasWholeSundayFirstWeeks() {
        val a = start()
        // 6 leading days + 31 = 37 cells, rounded up to 42 for six full weeks, so the last cell is
        // the 5th of the next month.
        a.goTo(8, 2026) // starts on a Saturday, 31 days: six weeks from 26 July
        assertEquals(42, a.list(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("26", a.day(0).text)
        assertEquals("5", a.day(41).text)
        // No leading days and 28 days make exactly four weeks, with no cells outside the month.
        a.goTo(2, 2026) // starts on a Sunday, 28 days: four weeks from the 1st
        assertEquals(28, a.list(R.id.recyclerView).adapter!!.itemCount)
        assertEquals("1", a.day(0).text)
        assertEquals(Color.BLACK, a.day(0).currentTextColor)
    }

    @Test
    fun pickerSwitchesChildForTheShownMonth() {
        val a = start()
        a.goTo(7, 2026)
        a.findViewById<View>(R.id.imageViewStudent).performClick()
        // The popup lists the parent's children.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        val rows = (popup.contentView as RecyclerView).rows()
        assertEquals("Bhavya Kumar", rows[1].findViewById<TextView>(R.id.textViewName).text)
        val before = a.list(R.id.recyclerViewRemarks).adapter
        // Tapping the second child closes the popup and reloads the shown month for that child.
        rows[1].performClick()
        assertFalse(popup.isShowing)
        waitFor { a.list(R.id.recyclerViewRemarks).adapter !== before }
        assertEquals("Bhavya Kumar", a.text(R.id.textViewstudentname))
        assertEquals("Present=1, Absent=1, Late=0, Late with excuse=0, Half day=0", a.counts())
        assertEquals(1, a.list(R.id.recyclerViewRemarks).adapter!!.itemCount)
    }

    @Test
    fun childrenFromTheIntentPickTheGivenOneAndASingleChildHasNoPicker() {
        val arjun = StudentModel(101, "Arjun Kumar", class_id = 10, division_id = 1)
        val bhavya = StudentModel(201, "Bhavya Kumar", class_id = 9, division_id = 3)
        fun intent(vararg children: StudentModel) = Intent(RuntimeEnvironment.getApplication(), AttendanceViewActivity::class.java)
            .putExtra("student_id", 201).putExtra("childrenList", arrayListOf(*children))
        val a = start(intent(arjun, bhavya))
        assertEquals("Bhavya Kumar", a.text(R.id.textViewstudentname))
        a.goTo(7, 2026)
        assertEquals("Present=1, Absent=1, Late=0, Late with excuse=0, Half day=0", a.counts())

        val single = start(intent(arjun))
        assertEquals("Arjun Kumar", single.text(R.id.textViewstudentname))
        val popups = shadowOf(RuntimeEnvironment.getApplication())
        single.findViewById<View>(R.id.imageViewStudent).performClick()
        // With only one child, tapping the photo opens no picker.
        assertNull(popups.latestPopupWindow)
    }

    @Test
    fun failedTypesRequestShowsRetryWhichReloads() {
        // The first requests fail, which shows the no-network layout.
        server.stop() // the app still points at the stopped server
        val a = Robolectric.buildActivity(AttendanceViewActivity::class.java).setup().get()
        waitFor { a.shown(R.id.layout_no_network) }
        server = TestSupport.startServer()
        a.findViewById<View>(R.id.buttonRetry).performClick()
        // Retry hides the no-network layout at once and reloads from the restarted server.
        assertFalse(a.shown(R.id.layout_no_network))
        waitFor { a.text(R.id.textViewstudentname) == "Arjun Kumar" && a.list(R.id.recyclerViewAttendanceTypeCounts).adapter?.itemCount == 5 }
        a.goTo(7, 2026)
        assertEquals("Present=17, Absent=2, Late=1, Late with excuse=1, Half day=1", a.counts())
    }

    @Test
    fun hourlyReportCoversExactlyTheShownMonthInTheDeviceZone() {
        // Marked periods on the days around July: only 31 July falls in July's range.
        val file = listOf(File("stubs/server/data.json"), File("../../stubs/server/data.json")).first { it.exists() }
        val data = JsonParser.parseString(file.readText()).asJsonObject
        val schedules = data.getAsJsonArray("schedules")
        // Adds three copies of the first schedule, on the day before the month, its last day and
        // the day after, each marking student 101 with a type code as StudentModel defines them.
        listOf("2026-06-30" to 2, "2026-07-31" to 1, "2026-08-01" to 3).forEachIndexed { k, (date, type) ->
            val sc = schedules[0].asJsonObject.deepCopy()
            // Each copy gets its own id so it does not clash with the seeded schedules.
            sc.addProperty("id", 900 + k)
            sc.addProperty("date", date)
            sc.add("marks", JsonParser.parseString("[{\"student_id\":101,\"type\":$type}]"))
            schedules.add(sc)
        }
        // The edited data goes to a temp file that is deleted when the JVM exits.
        val edited = File.createTempFile("attendance", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        System.setProperty("sactin.server_data", edited.path)
        // Restarted so the new server reads the edited file named by the property.
        server.stop()
        server = TestSupport.startServer()

        // Opened in the first hour of its calendar's day: were that a GMT day, New York would still be on the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val a = start()
        // Moves the calendar to the first hour of its day.
        a.mCalendar.set(Calendar.HOUR_OF_DAY, 0)
        a.goTo(7, 2026)
        assertEquals("July", a.text(R.id.date_display_date))
        // The seeded 2 present and 1 late, plus the added present on the last day, give 3, 0, 1
        // and a total of 4.
        a.assertHourly("Present : 3, Absent : 0, Late : 1, Total : 4")
        a.goTo(6, 2026) // 30 days, up to 30 June
        // The previous month counts only the added absent on its last day.
        a.assertHourly("Present : 0, Absent : 1, Late : 0, Total : 1")
    }
}
