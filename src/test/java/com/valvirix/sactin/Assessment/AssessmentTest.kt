/*
 * Robolectric tests of the assessment screens against a local SchoolServer that starts fresh for
 * each test. A signed-in parent opens the student description screen to see the details, download
 * the assessment PDF, upload an answer sheet and submit it. A signed-in teacher opens an answer
 * screen to see the reply or original sheet, share it, download it, mark it and open the
 * annotation editor. Screens are opened from intents built with NavDeepLinkBuilder on the
 * assessment nav graph. The answer screen's answer is set through the static
 * AnswerDescriptionFragment.mAnswer before each start. Loads, uploads and toasts are asynchronous,
 * so the helpers poll with waitFor. Expected values follow the server's seeded data for assessment
 * 1 and its answers 1 and 2.
 */
package com.valvirix.sactin.Assessment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.navigation.NavDeepLinkBuilder
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.SharedPrefManager
import com.valvirix.sactin.Homework.SubjectModel
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.StudentModel
import com.valvirix.sactin.TestSupport
import com.valvirix.sactin.TestSupport.waitFor
import com.valvirix.sactin.eLearn.student.DownloadActivity
import com.valvirix.sactin.pdfeditor.activity.AssessmentAnnotationActivity
import com.valvirix.sactin.stubserver.SchoolServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AssessmentTest {

    /**
     * Started in setUp and stopped in tearDown, so each test sees the seeded data with none of
     * another test's submissions.
     */
    private lateinit var server: SchoolServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Student 101, the signed-in parent's child, used for the parent's screens.
     */
    private val student = StudentModel(id = 101, student_name = "Arjun Kumar")

    @Before
    fun setUp() {
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    /** Assessment 1 of the server data as its list hands it over. */
    private fun assessment(attachment: String = "files/assessment/algebra.pdf") = AssessmentModel(
        1, "Algebra assessment", SubjectModel(2, "Mathematics"), 20, "2026-07-06 09:00:00", "2026-07-13 17:45:00",
        "Solve the five problems and upload your answer sheet as one PDF.", server.url() + attachment
    )

    /** Answer 1 (student 102, not marked) or 2 (student 103, marked with a reply) of the server data. */
    private fun answer(id: Int) = if (id == 1) AssessmentAnswerModel(
        1, StudentModel(102, "Chitra Nair"), server.url() + "uploads/1/assessment/answers/algebra-102.pdf", created_at = "2026-07-07 20:10:00"
    ) else AssessmentAnswerModel(
        2, StudentModel(103, "Dev Menon"), server.url() + "uploads/1/assessment/answers/algebra-103.pdf",
        server.url() + "uploads/1/assessment/replies/algebra-103.pdf", "Good work", 17f, "2026-07-08 08:00:00"
    )

    /**
     * The last intent of the deep-link task stack opens AssessmentActivity at the chosen
     * destination with its arguments. The controller is returned unstarted so a test can drive the
     * lifecycle itself, including destroying the screen early.
     */
    private fun controller(destination: Int, args: Bundle) = Robolectric.buildActivity(AssessmentActivity::class.java,
        NavDeepLinkBuilder(app).setGraph(R.xml.nav_assessment).setDestination(destination).setArguments(args)
            .setComponentName(AssessmentActivity::class.java).createTaskStackBuilder().intents.last())

    /**
     * setup() creates, starts and resumes the activity, so its screen is live when this returns.
     */
    private fun start(destination: Int, args: Bundle): AssessmentActivity = controller(destination, args).setup().get()

    private fun openStudent(a: AssessmentModel = assessment()) =
        start(R.id.studentAssessmentDescriptionFragment, bundleOf("Assessment" to a, "student" to student))

    /**
     * The answer has to be in place before the fragment is created, because it is not passed in
     * the arguments.
     */
    private fun openAnswer(id: Int): AssessmentActivity {
        AnswerDescriptionFragment.mAnswer = answer(id)
        return start(R.id.answerDescriptionFragment, bundleOf("assessment" to assessment()))
    }

    /**
     * The nav host's primary navigation fragment is the destination currently shown.
     */
    private fun AssessmentActivity.screen() = supportFragmentManager.findFragmentById(R.id.navHostFragmentAssessment)!!
        .childFragmentManager.primaryNavigationFragment!!

    private fun AssessmentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AssessmentActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The loading bar goes away once the sheet has been downloaded or has failed, so later cache
     * checks see the final state.
     */
    private fun AssessmentActivity.loaded() = waitFor { findViewById<View>(R.id.progressBarLoading).visibility == View.GONE }
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun bytes(path: String) = URL(server.url() + path).readBytes()
    private fun api() = APIClient.getClient(app).create(APIInterface::class.java)
    /**
     * walk() is recursive and single() throws on zero or several matches, so this also checks that
     * exactly one cached file has that name.
     */
    private fun cached(name: String) = app.cacheDir.walk().single { it.name == name }

    /** Stores [text] on the server at [path], as an upload does. */
    private fun put(path: String, text: String) = (URL(server.url() + path).openConnection() as HttpURLConnection).run {
        // Writes a file straight to the server, letting a test add data without going through the
        // app. Anything but 200 fails the test.
        requestMethod = "PUT"; doOutput = true; outputStream.use { it.write(text.toByteArray()) }; assertEquals(200, responseCode)
    }

    /**
     * Depth-first search of the view tree for a TextView showing exactly this text.
     */
    private fun shows(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) })

    /** Picks a PDF through the answer row's "Select PDF". */
    private fun AssessmentActivity.pickPdf(file: File) {
        // Tapping the answer row's head opens a chooser dialog, and its first item starts the PDF
        // picker.
        click(R.id.textViewHead)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.getChildAt(0), 0, 0)
        // The intent the screen started for the picker, checked to ask for PDFs only.
        val pick = shadowOf(this).nextStartedActivity
        assertEquals("application/pdf", pick.type)
        // Hands back a file Uri the way the picker would, which starts the upload.
        shadowOf(this).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun AssessmentActivity.submitGives(message: String) {
        // Clears any earlier toast with the same text, so the wait below can only be met by this
        // submit.
        ShadowToast.reset()
        click(R.id.textViewSubmit)
        waitFor { toast() == message }
    }

    @Test
    fun studentSeesDetailsDurationDatesDescriptionAndThePdf() {
        TestSupport.signInParent()
        val a = openStudent()
        assertEquals("Algebra assessment", a.text(R.id.textViewTitle))
        assertEquals("Mathematics", a.text(R.id.textViewSubject))
        assertEquals("20", a.text(R.id.textViewMarks))
        // Start and end are seven days and 8 h 45 min apart, giving 7 × 24 + 8 = 176 hr 45 min.
        assertEquals("176 hr 45 min", a.text(R.id.textViewExamTime))
        assertEquals("06 Jul, 09:00 AM - 05:45 PM", a.text(R.id.textViewDate))
        a.click(R.id.imageViewInfo)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(assessment().vchr_assessment_description,
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textViewDescription).text.toString())
        // Once loading ends, the cached copy must match the server's bytes exactly.
        a.loaded()
        assertArrayEquals(bytes("files/assessment/algebra.pdf"), cached("algebra.pdf").readBytes())
    }

    @Test
    fun cachedPdfIsReusedAndAFailedDownloadSaysSoAndLeavesNoFile() {
        TestSupport.signInParent()
        openStudent().loaded()
        // The cached file is overwritten and the screen opened again. Finding the new text
        // afterwards shows the cached file was reused and not fetched again.
        cached("algebra.pdf").writeText("kept")
        openStudent().loaded()
        assertEquals("kept", cached("algebra.pdf").readText())

        // This file does not exist on the server, so the screen shows the failure text and no
        // partial file is left in the cache.
        val a = openStudent(assessment("files/assessment/missing.pdf"))
        waitFor { shows(a.findViewById(R.id.root_layout), "Failed To Load") }
        assertTrue(app.cacheDir.walk().none { it.name == "missing.pdf" })
    }

    @Test
    fun studentUploadsAnAnswerSheetAndSubmitsIt() {
        TestSupport.signInParent()
        val a = openStudent()
        val sheet = File(app.filesDir, "sheet.pdf").apply { writeBytes(bytes("files/assessment/algebra.pdf")) }
        a.pickPdf(sheet)
        waitFor { a.findViewById<View>(R.id.layoutAttachment).visibility == View.VISIBLE }
        val screen = a.screen() as StudentAssessmentDescriptionFragment
        // The uploaded URL lies under the upload bucket in the assessment answers folder. Reading
        // it back below must give the picked file's bytes.
        assertTrue(screen.uploaded_url.startsWith(APIClient.FILE_UPLOAD_BUCKET + "1/assessment/answers/ANS_3_"))
        assertArrayEquals(sheet.readBytes(), URL(screen.uploaded_url).readBytes())

        a.click(R.id.textViewSubmit)
        waitFor { a.screen() is SuccessAssessmentFragment }
        // A second submit for the same assessment and student is refused, which shows the screen's
        // submit was recorded.
        assertEquals("Already Attempted", api().submitAssessment(1, 101, screen.uploaded_url).execute().body()!!.message)
        a.findViewById<Button>(R.id.buttonBack).performClick()
        // The success screen's back button finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun submitRefusesWithoutAFileWhileUploadingAndWhenAlreadyAttempted() {
        TestSupport.signInParent()
        val a = openStudent()
        // Nothing picked yet.
        a.submitGives("Please Choose a File")

        // This file does not exist, so the upload fails and there is still nothing to submit.
        a.pickPdf(File(app.filesDir, "gone.pdf"))
        waitFor { toast() == "Upload Failed !" }
        a.submitGives("Please Choose a File")

        a.pickPdf(File(app.filesDir, "sheet.pdf").apply { writeText("%PDF-1.4 answer") })
        var upload: View? = null
        // The upload dialog is a child fragment tagged "UploadtoS3". Polling stops once its view
        // exists, so its Cancel button can be pressed.
        waitFor { upload = a.screen().childFragmentManager.findFragmentByTag("UploadtoS3")?.view; upload != null }
        // A cancelled upload also leaves nothing to submit.
        upload!!.findViewById<View>(R.id.buttonCancel).performClick()
        a.submitGives("Please Choose a File")

        a.pickPdf(File(app.filesDir, "sheet.pdf"))
        // Submitting before the upload finishes is refused.
        a.submitGives("Uploading in Progress")
        waitFor { a.findViewById<View>(R.id.layoutAttachment).visibility == View.VISIBLE }

        // An answer recorded directly on the server makes the screen's own submit come back as
        // already attempted. The screen then stays on the description.
        assertTrue(api().submitAssessment(1, 101, "elsewhere.pdf").execute().body()!!.success)
        a.submitGives("Already Attempted")
        assertTrue(a.screen() is StudentAssessmentDescriptionFragment)
    }

    @Test
    fun teacherSeesTheReplySheetSharesItAndDownloadsTheAnswer() {
        TestSupport.signInTeacher()
        val a = openAnswer(2)
        assertEquals("Dev Menon", a.text(R.id.textViewTitles))
        assertEquals("Good work", a.text(R.id.textViewRemarks))
        assertEquals("08 Jul, 08:00 AM", a.text(R.id.textViewDate))
        assertEquals("17.0", a.text(R.id.textViewMark))
        a.loaded()
        // A marked answer with a reply shows the reply sheet, so that is the file cached.
        assertArrayEquals(bytes("uploads/1/assessment/replies/algebra-103.pdf"), cached("algebra-103.pdf").readBytes())

        a.click(R.id.imageViewShare)
        // Share goes through a chooser, and the actual ACTION_SEND intent is carried in its
        // EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val shared = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.valvirix.sactin.lfskpuram.provider", shared.authority)
        // The shared content Uri must resolve to the same bytes as the cached sheet.
        assertArrayEquals(cached("algebra-103.pdf").readBytes(), app.contentResolver.openInputStream(shared)!!.readBytes())

        // The view id is spelled as it is in the layout.
        a.click(R.id.imageViewDownlaod)
        val download = shadowOf(a).nextStartedActivity
        assertEquals(answer(2).assessment_answer, download.getStringExtra("url"))
        val name = download.getStringExtra("filename")!!
        // The name starts with the student's name and an underscore and keeps the .pdf extension.
        assertTrue(name, name.startsWith("Dev Menon_") && name.endsWith(".pdf"))
        // Running DownloadActivity with the intent the screen built checks that the two agree on
        // the url and filename extras.
        val d = Robolectric.buildActivity(DownloadActivity::class.java, download).setup().get()
        waitFor { d.findViewById<TextView>(R.id.textViewStatus).text == app.getString(R.string.download_done) }
        // DIRECTORY_DOWNLOADS resolves to "Download" under external storage.
        val saved = File(Environment.getExternalStorageDirectory(), "Download/$name")
        assertArrayEquals(bytes("uploads/1/assessment/answers/algebra-103.pdf"), saved.readBytes())
        d.findViewById<Button>(R.id.buttonOpen).performClick()
        val open = shadowOf(d).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Open also goes through a chooser, carrying ACTION_VIEW with the PDF type.
        assertEquals(Intent.ACTION_VIEW to "application/pdf", open.action to open.type)
    }

    @Test
    fun withoutAReplyTheOriginalIsShownAndTheHelpShowsOnce() {
        TestSupport.signInTeacher()
        val a = openAnswer(1)
        // An unmarked answer shows "not added" where the mark would be.
        assertEquals("not added", a.text(R.id.textViewMark))
        a.loaded()
        // With no reply, the student's original answer sheet is the one downloaded.
        assertArrayEquals(bytes("uploads/1/assessment/answers/algebra-102.pdf"), cached("algebra-102.pdf").readBytes())

        // The first tap shows the help popup. Tapping its content dismisses it and stores the
        // isOpenedAnnotationHelp flag.
        a.click(R.id.imageViewMore)
        val help = shadowOf(app).latestPopupWindow
        assertTrue(help.isShowing)
        help.contentView.performClick()
        assertFalse(help.isShowing)
        assertEquals("true", SharedPrefManager.getInstance(app).getKeyValue("isOpenedAnnotationHelp"))
        a.click(R.id.imageViewMore)
        // With the flag set, a second tap shows no new popup, so the latest popup is still the
        // first one.
        assertSame(help, shadowOf(app).latestPopupWindow)
    }

    @Test
    fun teacherMarksAnAnswerWithAReplyPdf() {
        TestSupport.signInTeacher()
        val a = openAnswer(1)
        // Opens the mark dialog with fields for the mark, the remark and an attachment.
        a.click(R.id.textViewAddMark)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editTextMarks).setText("15")
        dialog.findViewById<EditText>(R.id.editTextRemark).setText("Neat, check step 3")
        dialog.findViewById<View>(R.id.textViewAddAttachment).performClick()
        val pick = shadowOf(a).nextStartedActivity
        val reply = File(app.filesDir, "reply-102.pdf").apply { writeBytes(bytes("files/assessment/algebra.pdf")) }
        val uri = FileProvider.getUriForFile(app, "com.valvirix.sactin.lfskpuram.provider", reply)
        // A FileProvider content Uri is returned as the pick, the way a document picker would hand
        // one over.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        // The picked PDF is copied into the cache under its own name, then uploaded.
        assertArrayEquals(reply.readBytes(), File(app.cacheDir, "reply-102.pdf").readBytes())
        // Saving while the reply upload is still running is refused.
        dialog.findViewById<View>(R.id.buttonSave).performClick()
        assertEquals("Uploading in Progress", toast())
        waitFor { dialog.findViewById<View>(R.id.layoutAttachment).visibility == View.VISIBLE }

        // Once the attachment row shows that the upload is done, Save sends the mark.
        dialog.findViewById<View>(R.id.buttonSave).performClick()
        waitFor { toast() == "Mark Submitted" }
        assertFalse(dialog.isShowing)
        // The mark is shown as a float, so 15 appears as "15.0".
        assertEquals("15.0", a.text(R.id.textViewMark))
        assertEquals("Neat, check step 3", a.text(R.id.textViewRemarks))
        val sent = AnswerDescriptionFragment.mAnswer.assessment_answer_reply!!
        // The reply was uploaded under the answers_reply folder of the bucket, and it is read back
        // below to compare the bytes.
        assertTrue(sent, sent.startsWith(APIClient.FILE_UPLOAD_BUCKET + "1/assessment/answers_reply/ANS_2_"))
        assertArrayEquals(reply.readBytes(), URL(sent).readBytes())
        // A second evaluation of the same answer is refused by the server.
        assertEquals("Submitted Already", api().evaluateAssessment(1, "16", "", "").execute().body()!!.message)
    }

    @Test
    fun markDialogAsksForAMarkAndReportsAnAnswerMarkedAlready() {
        TestSupport.signInTeacher()
        val a = openAnswer(2)
        a.click(R.id.textViewAddMark)
        val dialog = ShadowDialog.getLatestDialog()
        val mark = dialog.findViewById<EditText>(R.id.editTextMarks)
        // The dialog is prefilled with the existing mark and remark.
        assertEquals("17.0", mark.text.toString())
        assertEquals("Good work", dialog.findViewById<EditText>(R.id.editTextRemark).text.toString())
        mark.setText("")
        dialog.findViewById<View>(R.id.buttonSave).performClick()
        // An empty mark sets an error on the field and keeps the dialog open without calling the
        // server.
        assertEquals("Please Enter Mark", mark.error)
        assertTrue(dialog.isShowing)

        mark.text.replace(0, 0, "18")  // as typed: typing clears the error
        dialog.findViewById<View>(R.id.buttonSave).performClick()
        // Answer 2 is marked already, so the server refuses and the shown mark stays unchanged.
        waitFor { toast() == "Submitted Already" }
        assertEquals("17.0", a.text(R.id.textViewMark))
    }

    @Test
    fun annotateOpensTheEditorStandInWhichLeavesTheAnswerAlone() {
        TestSupport.signInTeacher()
        val a = openAnswer(1)
        a.click(R.id.fabEdit)
        val edit = shadowOf(a).nextStartedActivity
        // fabEdit starts the annotation activity. Since answer 1 has no reply, is_original is
        // true.
        assertEquals(AssessmentAnnotationActivity::class.java.name, edit.component!!.className)
        assertTrue(edit.getBooleanExtra("is_original", false))
        assertEquals(1, (edit.getSerializableExtra("assessment_answer") as AssessmentAnswerModel).id)
        val editor = Robolectric.buildActivity(AssessmentAnnotationActivity::class.java, edit).setup().get()
        // The editor finishes at once with RESULT_CANCELED, so the answer keeps its null mark.
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
        assertNull(AnswerDescriptionFragment.mAnswer.float_mark)
    }

    @Test
    fun aRefusedOrUnsentSubmitSaysSoAndStopsLoading() {
        TestSupport.signInParent()
        // Student 102 is not this parent's child, so the server answers 403 with a message.
        val a = start(R.id.studentAssessmentDescriptionFragment, bundleOf("Assessment" to assessment(), "student" to StudentModel(102, "Chitra Nair")))
        a.pickPdf(File(app.filesDir, "sheet.pdf").apply { writeText("%PDF-1.4 answer") })
        waitFor { a.findViewById<View>(R.id.layoutAttachment).visibility == View.VISIBLE }
        // The refusal is shown with its code and message, and the progress bar is hidden again.
        a.submitGives("Error 403: Not your child")
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressBar).visibility)
        // With the server stopped, submit fails without a response and shows the no-network text.
        server.stop()
        a.submitGives(app.getString(R.string.no_network_message))
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun leavingBeforeTheSheetOrTheSubmitAnswerArrivesDoesNotCrash() {
        TestSupport.signInTeacher()
        val path = "uploads/1/assessment/answers/algebra-102.pdf"
        // A TestSupport proxy that the answer sheet's requests go through, so the download can be
        // slowed down.
        val proxy = TestSupport.slowProxy(server, 300) { path in it }
        AnswerDescriptionFragment.mAnswer = answer(1).apply { assessment_answer = "http://127.0.0.1:${proxy.address.port}/$path" }
        // The screen is torn down while the slowed download is still running.
        controller(R.id.answerDescriptionFragment, bundleOf("assessment" to assessment())).setup().pause().stop().destroy()
        // Real time lets the background download finish. Idling the main looper then runs its
        // callbacks against the destroyed screen, and the test fails if any of them throws.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        // The download still completes into the cache even though the screen is gone.
        assertArrayEquals(bytes(path), cached("algebra-102.pdf").readBytes())

        TestSupport.signInParent()
        val c = controller(R.id.studentAssessmentDescriptionFragment, bundleOf("Assessment" to assessment(), "student" to student)).setup()
        c.get().pickPdf(File(app.filesDir, "answer.pdf").apply { writeText("%PDF-1.4 answer") })
        waitFor { c.get().findViewById<View>(R.id.layoutAttachment).visibility == View.VISIBLE }
        c.get().click(R.id.textViewSubmit)
        // The screen is destroyed right after submit, before the answer returns.
        c.pause().stop().destroy()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // The submit still reached the server, so a later one is refused.
        assertEquals("Already Attempted", api().submitAssessment(1, 101, "again.pdf").execute().body()!!.message)
        proxy.stop(0)
    }

    @Test
    fun filesOfTheSameNameAtOtherUrlsAreEachDownloaded() {
        TestSupport.signInParent()
        // Files with the same names as the seeded sheets but at other paths.
        put("uploads/other/algebra.pdf", "other")
        put("uploads/other/algebra-102.pdf", "other answer")
        openStudent().loaded()
        openStudent(assessment("uploads/other/algebra.pdf")).loaded()
        // any() and not single(): the same name at another URL is downloaded again, not taken from
        // the first copy.
        assertTrue(app.cacheDir.walk().any { it.name == "algebra.pdf" && it.readText() == "other" })

        TestSupport.signInTeacher()
        openAnswer(1).loaded()
        AnswerDescriptionFragment.mAnswer = answer(1).apply { assessment_answer = server.url() + "uploads/other/algebra-102.pdf" }
        start(R.id.answerDescriptionFragment, bundleOf("assessment" to assessment())).loaded()
        // The teacher side behaves the same for an answer sheet at another URL.
        assertTrue(app.cacheDir.walk().any { it.name == "algebra-102.pdf" && it.readText() == "other answer" })
    }
}
