/*
 * Robolectric tests of the attendance screens, reached through DailyScheduleActivity by deep link
 * and run against a stub SchoolServer that is started and signed in as a teacher before each test.
 * open builds the activity on the mark or view destination and stores its NavHostFragment in nav.
 * The screen, counts, row and click helpers all read through nav, so open must run before any of
 * them. The mark tests change rows, read the summary counts, save, and then check the stored
 * result with a direct API call or the resulting toast and destination.
 */
package com.valvirix.sactin.Dailyschedule

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import com.valvirix.sactin.lfskpuram.R as L

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // every row on screen
class DailyAttendanceTest {
    private lateinit var server: SchoolServer
    private lateinit var nav: NavHostFragment

    @Before fun setUp() { server = TestSupport.startServer(); TestSupport.signInTeacher() }
    @After fun tearDown() = server.stop()

    /** Opens a destination of nav_daily_schedule for a schedule and waits for its student rows. */
    private fun open(destination: Int, id: Int, wait: Boolean = true): RecyclerView {
        // The last intent of the built task stack is the one that lands on the requested
        // destination, carrying the schedule under the "schedule" key.
        val intent = NavDeepLinkBuilder(RuntimeEnvironment.getApplication()).setGraph(R.xml.nav_daily_schedule)
            .setDestination(destination).setArguments(Bundle().apply { putSerializable("schedule", schedule(id)) })
            .setComponentName(DailyScheduleActivity::class.java).createTaskStackBuilder().intents.last()
        val host = Robolectric.buildActivity(DailyScheduleActivity::class.java, intent).setup().get()
        nav = host.supportFragmentManager.findFragmentById(R.id.nav_host_daily_schedule) as NavHostFragment
        val list = screen().findViewById<RecyclerView>(L.id.recyclerViewStudents)
        // Waits until every adapter item has a child view, which the tall screen qualifier makes
        // possible. Callers pass wait = false when the list is expected never to load.
        if (wait) waitFor { list.adapter != null && list.childCount == list.adapter!!.itemCount }
        return list
    }

    /**
     * The primary navigation fragment is the destination currently shown, so after a navigation
     * this returns the new screen's view.
     */
    private fun screen(): View = nav.childFragmentManager.primaryNavigationFragment!!.requireView()
    /**
     * joinToString's default ", " separator turns the three labels into one string such as
     * "Present : 0, Absent : 4, Other : 0".
     */
    private fun counts() = listOf(L.id.textViewPresentCount, L.id.textViewAbsentCount, R.id.textViewOtherCount)
        .joinToString { screen().findViewById<TextView>(it).text }
    private fun row(list: RecyclerView, i: Int): View {
        waitFor { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun click(id: Int, on: View = screen()) = on.findViewById<View>(id).performClick()

    @Test
    fun marksAttendanceAndTheServerStoresIt() {
        val list = open(R.id.dailyAttendanceMarkFragment, 4)
        // Schedule 4 has no stored marks, so all four students start as absent.
        assertEquals("Present : 0, Absent : 4, Other : 0", counts())
        // Cam off counts as Other, so absent goes from 4 to 3 and other from 0 to 1.
        click(R.id.radioCamOff, row(list, 1))
        assertEquals("Present : 0, Absent : 3, Other : 1", counts())
        // All present overrides every row, including the cam-off one. The test polls because the
        // counts may not refresh at once.
        click(R.id.checkBoxAllPresent)
        waitFor { counts() == "Present : 4, Absent : 0, Other : 0" }
        click(R.id.radioLate, row(list, 0))
        click(R.id.radioAbsent, row(list, 3))
        // Late on row 0 and absent on row 3 leave 2 present; late is counted under Other.
        assertEquals("Present : 2, Absent : 1, Other : 1", counts())

        click(L.id.buttonSave)
        waitFor { nav.navController.currentDestination!!.id == R.id.dailyScheduleTeacherReportFragment }
        assertEquals("Attendance saved for 4 students", ShadowToast.getTextOfLatestToast())
        val stored = APIClient.getClient(RuntimeEnvironment.getApplication()).create(APIInterface::class.java)
            .getDailyAttendance(4).execute().body()!!.attendance_data
        // Rows map to students 101 to 104 in order: late gives 3, present gives 1 and absent gives
        // 2.
        assertEquals(mapOf(101 to 3, 102 to 1, 103 to 1, 104 to 2), stored.associate { it.fk_int_student_id to it.int_attendance_type })
    }

    @Test
    fun savingAnotherTeachersScheduleShowsTheServersMessage() {
        // Schedule 5 belongs to the principal's user, so the server refuses the save and the
        // screen stays on the mark destination.
        open(R.id.dailyAttendanceMarkFragment, 5)
        click(L.id.buttonSave)
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Only the schedule's teacher or the principal marks attendance", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.dailyAttendanceMarkFragment, nav.navController.currentDestination!!.id)
    }

    @Test
    fun saveWithoutAListDoesNothingAndOneAnsweredAfterLeavingIsStillStored() {
        // With the server down, the toast is the only sign that loading failed. Saving with no
        // list must not navigate.
        server.stop() // the student list cannot load
        open(R.id.dailyAttendanceMarkFragment, 4, wait = false)
        waitFor { ShadowToast.getLatestToast() != null }
        click(L.id.buttonSave)
        assertEquals(R.id.dailyAttendanceMarkFragment, nav.navController.currentDestination!!.id)

        // The field is replaced so that tearDown stops the new server.
        server = TestSupport.startServer()
        open(R.id.dailyAttendanceMarkFragment, 4)
        click(L.id.buttonSave)
        // The save's answer now arrives after its fragment has gone. The stub still stores all
        // four records.
        nav.navController.navigateUp() // left before the answer
        val api = APIClient.getClient(RuntimeEnvironment.getApplication()).create(APIInterface::class.java)
        waitFor { api.getDailyAttendance(4).execute().body()!!.attendance_data.size == 4 }
        // Nothing further is asserted, so the test passes as long as handling the late answer does
        // not throw.
        Thread.sleep(300)
        waitFor { true }
    }

    @Test
    fun viewShowsTheStoredMarksWithCountsUnmarkedAbsentAndTheLastRecordWinning() {
        // Schedule 1's stored marks give 2 present, 1 absent and 1 late, and late is counted under
        // Other.
        val list = open(R.id.dailyAttendanceViewFragment, 1)
        assertEquals("Present, Present, Absent, Late",
            (0..3).joinToString { row(list, it).findViewById<TextView>(R.id.textViewAttendanceType).text })
        assertEquals("Present : 2, Absent : 1, Other : 1", counts())
        open(R.id.dailyAttendanceViewFragment, 4)
        assertEquals("Present : 0, Absent : 4, Other : 0", counts())
        open(R.id.dailyAttendanceViewFragment, 6) // data.json: student 111 late, then absent
        // The later absent mark replaces the earlier late one, so Other stays at 0.
        assertEquals("Present : 1, Absent : 1, Other : 0", counts())
    }
}
