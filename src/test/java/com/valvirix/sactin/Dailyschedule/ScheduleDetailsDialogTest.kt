/*
 * Supplies the shared schedule fixtures and tests ScheduleDetailsDialogFragment hosted in
 * DailyScheduleActivity against a stub server. show builds a new activity and dialog for a
 * schedule, and optionally a student, then waits until the dialog is resumed. The listener appends
 * one word per option into calls, and startOrJoin reports either the link the started activity
 * would view or the toast shown instead. Tests check the displayed fields, the Start and Join
 * behaviour for each role, which options each role sees, and that each option calls the listener
 * and closes the dialog.
 */
package com.valvirix.sactin.Dailyschedule

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valvirix.sactin.Dailyschedule.DailyScheduleModel.*
import com.valvirix.sactin.R
import com.valvirix.sactin.TestSupport
import com.valvirix.sactin.TestSupport.waitFor
import com.valvirix.sactin.stubserver.SchoolServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Schedules 1, 4, 5 and 6 of stubs/server/data.json, as a schedule list passes them on. */
internal fun schedule(id: Int): DailyScheduleModel = if (id == 5)
    /**
     * Schedule 5 is the principal's English class with a meeting link. The others are the
     * teacher's Mathematics classes with an empty link.
     */
    DailyScheduleModel(5, 1, 1, 1, 0, "https://meet.invalid/english-10a", "Tenses", "14:30:00", "15:15:00", "2026-07-10",
        User("Latha Principal"), Subject("English"), MClass("10"), Division("A"))
else DailyScheduleModel(id, 2, if (id == 4) 1 else 2, if (id == 4) 1 else 2, 0, "", "Fractions", "09:00:00", "09:45:00",
    if (id == 4) "2026-07-09" else "2026-07-06", User("Anita Teacher"), Subject("Mathematics"), MClass("10"), Division(if (id == 6) "B" else "A"))

@RunWith(RobolectricTestRunner::class)
class ScheduleDetailsDialogTest {
    private lateinit var server: SchoolServer
    // The listener appends in click order, and the tests check only the newest entry.
    private val calls = mutableListOf<String>()
    private val listener = object : ScheduleDetailsDialogFragment.OnDialogClickListener {
        override fun onMarkAttendanceClicked() { calls += "mark" }
        override fun onEditClicked() { calls += "edit" }
        override fun onDeleteClicked() { calls += "delete" }
        override fun onViewAttendanceClicked() { calls += "view" }
    }
    private lateinit var host: DailyScheduleActivity
    private lateinit var dialog: ScheduleDetailsDialogFragment

    @Before fun setUp() { server = TestSupport.startServer() }
    @After fun tearDown() = server.stop()

    // Each call builds a new activity and dialog. student_id is added only when given, as in the
    // parent case.
    private fun show(id: Int, studentId: Int? = null) {
        host = Robolectric.buildActivity(DailyScheduleActivity::class.java).setup().get()
        dialog = ScheduleDetailsDialogFragment(listener)
        dialog.arguments = Bundle().apply { putSerializable("schedule", schedule(id)); studentId?.let { putInt("student_id", it) } }
        dialog.show(host.supportFragmentManager, ScheduleDetailsDialogFragment.TAG)
        // Waiting for resumed makes sure requireView has a view to return.
        waitFor { dialog.isResumed }
    }

    private fun view(id: Int): View = dialog.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    // isShown needs the view and all its ancestors visible. The result keeps the order of the ids
    // passed in.
    private fun shown(vararg ids: Int) = ids.filter { view(it).isShown }

    /** Runs Start/Join; returns the link opened, or the toast when none opened. */
    private fun startOrJoin(): String {
        // Clearing toasts stops one from an earlier run counting as this run's answer.
        ShadowToast.reset()
        view(R.id.buttonStart).performClick()
        waitFor { shadowOf(host).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null }
        // When no activity was started, the toast text is the result.
        val chooser = shadowOf(host).nextStartedActivity ?: return ShadowToast.getTextOfLatestToast()
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString()
    }

    @Test
    fun principalStartsTheMeetingThenAnotherTeacherJoins() {
        TestSupport.signInPrincipal()
        show(5)
        // Times are shown in 12-hour form joined by " - ", and the principal sees "Start Meeting".
        assertEquals(listOf("English", "10 A", "Tenses", "Latha Principal", "10 Jul, 2026", "02:30 PM - 03:15 PM", "Start Meeting"),
            listOf(R.id.textViewSubjectName, R.id.textViewClass, R.id.textViewDescription, R.id.textViewTeacherName,
                R.id.textViewDate, R.id.textViewTime, R.id.buttonStart).map(::text))
        assertEquals("https://meet.invalid/english-10a", startOrJoin())

        TestSupport.signInTeacher()
        show(5)
        // Another teacher sees "Join", which succeeds here because the principal started the
        // meeting earlier in this test.
        assertEquals("Join", text(R.id.buttonStart))
        assertEquals("https://meet.invalid/english-10a", startOrJoin())
    }

    @Test
    fun optionsAndJoinFollowTheUsersRole() {
        val rows = intArrayOf(R.id.layout_options, R.id.layout_attendance, R.id.layout_view_attendance, R.id.layout_edit,
            R.id.layout_delete, R.id.buttonStart, R.id.imageViewTick)
        TestSupport.signInTeacher()
        show(4) // own schedule: everything but the tick (attendance not taken)
        assertEquals(rows.toList().dropLast(1), shown(*rows))
        show(5) // another's, not started: view attendance only; Join is refused
        assertEquals(listOf(R.id.layout_options, R.id.layout_view_attendance, R.id.buttonStart), shown(*rows))
        // Each test starts a new server, so schedule 5's meeting has not been started here.
        assertEquals("Meeting not started", startOrJoin())
        // The dialog is closed before the refusal can arrive. This part passes as long as the late
        // answer does not throw.
        show(5) // refused again, after the dialog is closed
        view(R.id.buttonStart).performClick()
        dialog.dismissNow()
        Thread.sleep(1000)
        waitFor { true }

        TestSupport.signInParent()
        // Signed in as a parent with student 101, schedule 4 shows none of the rows.
        show(4, 101) // not published and no link: nothing to join
        assertEquals(emptyList<Int>(), shown(*rows))
        show(1, 101) // published, attendance taken
        assertEquals(listOf(R.id.buttonStart, R.id.imageViewTick), shown(*rows))
    }

    @Test
    fun eachOptionCallsTheListenerAndCloses() {
        TestSupport.signInTeacher()
        val options = mapOf(R.id.layout_attendance to "mark", R.id.layout_edit to "edit", R.id.layout_delete to "delete",
            R.id.layout_view_attendance to "view")
        // A new dialog is used for each option, and each click must remove the dialog and record
        // the matching listener call.
        for ((row, call) in options) {
            show(1)
            view(row).performClick()
            waitFor { !dialog.isAdded }
            assertEquals(call, calls.last())
        }
    }
}
