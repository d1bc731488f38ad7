/*
 * Robolectric tests that drive OnlineExamActivity against a SchoolServer started for each test. A
 * test signs a user in through TestSupport, opens the question paper with a deep-link intent, and
 * polls the main looper with waitFor until server answers have been bound to the views. Helpers
 * fill the Add Question form, add options, draw on the pad, pick a gallery image and save through
 * the toolbar. Each test then checks toasts, field errors and rows, and reads the stored questions
 * back from the server. The shared state is the server, the controller of the last opened activity
 * and the sactin.base_url system property, which some tests redirect.
 */
package com.valvirix.sactin.OnlineExam

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.NavDeepLinkBuilder
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.R
import com.valvirix.sactin.TestSupport
import com.valvirix.sactin.TestSupport.waitFor
import com.valvirix.sactin.stubserver.SchoolServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

/**
 * FileImageDecoderShadow supplies the file-descriptor decoder create, so ImageView previews of
 * picked file Uris can decode here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileImageDecoderShadow::class])
class OnlineExamTest {

    /**
     * A new server is made in setUp and stopped in tearDown. Its url() is also used to download
     * test images.
     */
    private lateinit var server: SchoolServer
    /**
     * This is set by each open() call, so it always refers to the most recently opened activity.
     * addedOptionsOutliveARotation recreates through it.
     */
    private lateinit var controller: ActivityController<OnlineExamActivity>
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // startServer also points sactin.base_url at the new server, so any test that redirects
        // the property is undone by the next setUp.
        server = TestSupport.startServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun open(): OnlineExamActivity {
        // The last intent of the deep link's task stack targets OnlineExamActivity with
        // questionPaperViewFragment as its destination and question_paper_id 1 as its argument.
        val intent = NavDeepLinkBuilder(app).setGraph(R.xml.nav_online_exam)
            .setDestination(R.id.questionPaperViewFragment).setArguments(bundleOf("question_paper_id" to 1))
            .setComponentName(OnlineExamActivity::class.java).createTaskStackBuilder().intents.last()
        // setup() runs the activity through create, start, postCreate, resume and visible before
        // the test touches any views.
        controller = Robolectric.buildActivity(OnlineExamActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * The fragment currently shown is the nav host's primary navigation fragment. The double bang
     * fails the test if there is none.
     */
    private fun OnlineExamActivity.screen() = supportFragmentManager.findFragmentById(R.id.navHostFragmentOnlineExam)!!
        .childFragmentManager.primaryNavigationFragment!!

    private fun OnlineExamActivity.list() = findViewById<RecyclerView>(R.id.recyclerViewQuestions)

    /**
     * A position only has a view holder once it is laid out, so the list scrolls first and the
     * looper runs the layout. Without that, findViewHolderForAdapterPosition returns null.
     */
    private fun OnlineExamActivity.row(i: Int): View {
        list().scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idle()
        return list().findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun OnlineExamActivity.edit(id: Int) = findViewById<EditText>(id)
    /**
     * This is null when no toast has been shown since the last ShadowToast.reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * This makes a synchronous Retrofit call through the app's own client for paper 1. It
     * therefore follows sactin.base_url, which must point at the live server when it is called.
     */
    private fun questions() = APIClient.getClient(app).create(APIInterface::class.java).getQuestions(1).execute().body()!!.data

    /** The paper, then Add Question through its button. */
    private fun openAdd(): OnlineExamActivity {
        val a = open()
        // The paper's list must have loaded before the add button is pressed.
        waitFor { a.list().adapter != null }
        a.findViewById<View>(R.id.fabAddQuestion).performClick()
        waitFor { a.screen() is AddQuestionFragment }
        return a
    }

    /** Add Question with a picked image, saved under the taken number 1, so the upload is kept and the save refused. */
    private fun openAddWithARefusedSave(question: String) = openAdd().apply {
        // Question number 1 already exists on paper 1, so the server refuses this save after the
        // image has been uploaded.
        fill("1", "1", question)
        pickFromGallery()
        saveAndWaitFor("Failed to Create Online Exam")
    }

    private fun OnlineExamActivity.fill(number: String, mark: String, question: String) {
        edit(R.id.editTextQuestionNumber).setText(number)
        edit(R.id.editTextMark).setText(mark)
        edit(R.id.editTextQuestion).setText(question)
    }

    private fun OnlineExamActivity.save() {
        // Save is triggered as a menu action on the toolbar. Idling the looper runs the posted UI
        // work, but the server's answer arrives later.
        findViewById<Toolbar>(R.id.toolbarLayout).menu.performIdentifierAction(R.id.action_save, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun OnlineExamActivity.saveAndWaitFor(message: String) {
        // Clearing earlier toasts stops an older toast with the same text from satisfying the wait
        // at once.
        ShadowToast.reset()
        save()
        waitFor { toast() == message }
        // Saving can be used again (once back on the paper, the item is gone).
        findViewById<Toolbar>(R.id.toolbarLayout).menu.findItem(R.id.action_save)?.let { assertTrue(it.isEnabled) }
    }

    private fun OnlineExamActivity.addOption(text: String) {
        findViewById<Button>(R.id.buttonAddOption).performClick()
        // The option dialog has to be the most recently shown dialog.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editTextOption).setText(text)
        dialog.findViewById<Button>(R.id.buttonAdd).performClick()
    }

    /** Draws a stroke on the write pad and takes it with Done. */
    private fun OnlineExamActivity.drawOnPad() {
        findViewById<View>(R.id.layoutWriteButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The drawing view is the first child of layoutPad.
        val pad = dialog.findViewById<FrameLayout>(R.id.layoutPad).getChildAt(0)
        // Each event uses the same value for x and y. The stroke goes down at (10,10), moves to
        // (80,80) and lifts at (120,120).
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 120f))
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))
        dialog.findViewById<Button>(R.id.buttonDone).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks an image through Add Photo > Gallery. */
    private fun OnlineExamActivity.pickFromGallery() {
        // The camera and storage permissions are granted before Add Photo is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        findViewById<View>(R.id.layoutAddPhoto).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Position 1 of the chooser list is taken as the Gallery entry.
        list.performItemClick(list.getChildAt(1), 1, 1)
        // The started activity is the pick request. Checking for ACTION_PICK confirms that the
        // gallery path, not the camera, was chosen.
        val pick = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The nanoTime suffix gives every pick its own file, even when one test picks several
        // times.
        val image = File(app.filesDir, "photo${System.nanoTime()}.png")
        // A real PNG is fetched from the server so the preview decoder has valid image data.
        image.writeBytes(URL(server.url() + "files/exam/triangle.png").readBytes())
        // The pick is answered with RESULT_OK and the image's file Uri, as a gallery app would
        // return it.
        shadowOf(this).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cast fails if the screen is not Add Question.
     */
    private fun OnlineExamActivity.uploadedUrl() = (screen() as AddQuestionFragment).uploaded_url

    @Test
    fun paperListsItsQuestionsAndAddOpensWithTheNextNumber() {
        TestSupport.signInTeacher()
        val a = open()
        // The server's data holds three questions for paper 1.
        waitFor { a.list().adapter?.itemCount == 3 }
        assertEquals("Questions", a.findViewById<Toolbar>(R.id.toolbarLayout).title)
        val first = a.row(0)
        assertEquals("Question No. 1", first.text(R.id.textViewQuestionNumber))
        assertEquals("What is 7 x 8?", first.text(R.id.textViewQuestion))
        assertEquals("1 Marks", first.text(R.id.textViewMark))

        a.findViewById<View>(R.id.fabAddQuestion).performClick()
        waitFor { a.screen() is AddQuestionFragment }
        // The number field is prefilled with 4, the number after the three existing questions.
        assertEquals("4", a.edit(R.id.editTextQuestionNumber).text.toString())
    }

    @Test
    fun addsAnObjectiveQuestionDrawnOnThePadAndThePaperListsIt() {
        TestSupport.signInTeacher()
        val a = openAdd()
        a.fill("4", "2.5", "Which of these is prime?")
        a.findViewById<RadioButton>(R.id.radioObjective).performClick()
        a.addOption("4")
        a.addOption("7")
        a.drawOnPad()
        // A drawing taken from the pad makes the image section visible.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layoutImage).visibility)

        a.saveAndWaitFor("Created Successfully !")
        // The test waits both for navigation back to the paper and for the list to reload with the
        // new, fourth question.
        waitFor { a.screen() is QuestionPaperViewFragment && a.list().adapter?.itemCount == 4 }
        val row = a.row(3)
        assertEquals("2.5 Marks", row.text(R.id.textViewMark))
        val q = questions().last()
        assertEquals(1, q.answer_type)
        // Options are stored as a JSON array of strings, in the order they were added.
        assertEquals("[\"4\",\"7\"]", q.answer_options)
        assertTrue(q.attachment!!.startsWith(APIClient.FILE_UPLOAD_BUCKET + "1/online_exams/questions/QUES_2_"))
        // The stored attachment must be downloadable and non-empty.
        assertTrue(URL(q.attachment).readBytes().isNotEmpty())
        // An absolute image URL is loaded as it is.
        waitFor { row.findViewById<ImageView>(R.id.imageViewQuestionImage).drawable != null }
    }

    @Test
    fun saveNamesEachMissingFieldAndAnEmptyOption() {
        TestSupport.signInTeacher()
        val a = openAdd()
        a.fill("", "", "")
        a.save()
        assertEquals("Please Enter Question Number", a.edit(R.id.editTextQuestionNumber).error)
        a.edit(R.id.editTextQuestionNumber).setText("4")
        a.save()
        assertEquals("Please Enter Mark", a.edit(R.id.editTextMark).error)
        a.edit(R.id.editTextMark).setText("1")
        a.saveAndWaitFor("Question Cannot Be Empty !")
        a.edit(R.id.editTextQuestion).setText("Pick one")
        a.findViewById<RadioButton>(R.id.radioObjective).performClick()
        a.saveAndWaitFor("Please Add Options For Objective Question !")

        a.addOption("")
        val option = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.editTextOption)
        assertEquals("Please Type Something", option.error)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Still three questions on the server: none of the failed saves created anything.
        assertEquals(3, questions().size)
    }

    @Test
    fun serverRefusalsAndErrorsGiveTheirMessages() {
        TestSupport.signInTeacher()
        val a = openAdd()
        a.fill("1", "1", "Number one again")
        a.saveAndWaitFor("Failed to Create Online Exam")
        assertTrue(a.screen() is AddQuestionFragment)

        // Port 0 lets the system choose a free port.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request is answered with status 500. A length of -1 sends no body.
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        // The app is redirected to the failing server. The next setUp restores the property.
        System.setProperty("sactin.base_url", "http://127.0.0.1:${failing.address.port}/")
        try {
            a.edit(R.id.editTextQuestionNumber).setText("4")
            a.saveAndWaitFor("Server Error! Please Try again Later")
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun anUploadedImageIsReusedOnlyWhileItIsStillTheQuestionsImage() {
        TestSupport.signInTeacher()
        // The same image: the path uploaded before a refused save is sent again.
        var a = openAddWithARefusedSave("Find the area.")
        val first = a.uploadedUrl()
        assertTrue(first.startsWith(APIClient.FILE_UPLOAD_BUCKET + "1/online_exams/questions/QUES_2_"))
        a.edit(R.id.editTextQuestionNumber).setText("4")
        a.saveAndWaitFor("Created Successfully !")
        assertEquals(first, questions().last().attachment)

        // A new image after a refused save is uploaded.
        a = openAddWithARefusedSave("Find the perimeter.")
        val second = a.uploadedUrl()
        // The pad drawing replaces the picked image after the refused save, so the saved
        // attachment must differ from the earlier upload.
        a.drawOnPad()
        a.edit(R.id.editTextQuestionNumber).setText("5")
        a.saveAndWaitFor("Created Successfully !")
        assertNotEquals(second, questions().last().attachment)

        // A removed image is not sent.
        a = openAddWithARefusedSave("Name the shape.")
        a.findViewById<View>(R.id.imageViewRemoveImage).performClick()
        a.edit(R.id.editTextQuestionNumber).setText("6")
        a.saveAndWaitFor("Created Successfully !")
        // Once the image has been removed, the saved attachment is an empty string.
        assertEquals("", questions().last().attachment)
    }

    @Test
    fun studentSeesAnswerStatusAndChoosesOneOptionOnlyWhileUnanswered() {
        TestSupport.signInParent()  // child 101 answered questions 1 (right) and 2 (wrong)
        var a = open()
        waitFor { a.list().adapter?.itemCount == 3 }
        var row = a.row(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.layoutAnswer).visibility)
        // Question 1 asks 7 x 8, and the child's stored answer is 56.
        assertEquals("56", row.text(R.id.textViewAnswer))
        assertEquals("Correct Answer", row.text(R.id.textViewAnswerStatus))
        assertEquals("1 Marks", row.text(R.id.textViewMarkObtained))
        val answered = row.findViewById<RecyclerView>(R.id.recyclerViewOptions)
        // Options of an answered question are disabled.
        assertFalse(answered.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RadioButton>(R.id.radioOption).isEnabled)
        row = a.row(1)
        assertEquals("Incorrect Answer", row.text(R.id.textViewAnswerStatus))
        assertEquals("0 Marks", row.text(R.id.textViewMarkObtained))
        // A server-relative image is loaded under BASE_URL.
        waitFor { row.findViewById<ImageView>(R.id.imageViewQuestionImage).drawable != null }
        row = a.row(2)
        // The unanswered question hides both its answer section and its status.
        assertEquals(View.GONE, row.findViewById<View>(R.id.layoutAnswer).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.textViewAnswerStatus).visibility)

        // A different user is written to the preferences, and a new activity is opened for them.
        TestSupport.signIn(5, 5, "parent2-token")  // child 111 has answered nothing
        a = open()
        waitFor { a.list().adapter?.itemCount == 3 }
        val options = a.row(0).findViewById<RecyclerView>(R.id.recyclerViewOptions)
        fun option(i: Int) = options.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<RadioButton>(R.id.radioOption)
        // Options 1 and 2 are clicked in turn. Only the last click stays checked, so the choice is
        // single.
        for (i in 1..2) {
            option(i).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(false, false, true), (0..2).map { option(it).isChecked })
        val adapter = a.list().adapter as QuestionsViewStudentAdapter
        // The adapter reports the option from the last click, 58, as the choice for question 0.
        assertEquals("58", adapter.getSelectedItem(0).option)
        // Bound again, as when scrolled away and back: the choice still shows.
        adapter.notifyItemChanged(0)
        val again = a.row(0).findViewById<RecyclerView>(R.id.recyclerViewOptions)
        assertEquals(listOf(false, false, true), (0..2).map {
            again.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<RadioButton>(R.id.radioOption).isChecked })
    }

    @Test
    fun absoluteUrlsOfTheOtherAnswerImagesLoadAsGiven() {
        TestSupport.signInParent()
        val a = open()
        waitFor { a.list().adapter?.itemCount == 3 }
        val adapter = a.list().adapter as QuestionsViewStudentAdapter
        // The adapter's data is changed directly and row 0 is rebound, so its answer images are
        // loaded from absolute URLs.
        adapter.mValues[0].answer_attachemnt1 = server.url() + "files/exam/triangle.png"
        adapter.mValues[0].answer_attachemnt2 = server.url() + "files/exam/triangle.png"
        adapter.notifyItemChanged(0)
        val row = a.row(0)
        waitFor { listOf(R.id.imageViewImageAnswer1, R.id.imageViewImageAnswer2).all { row.findViewById<ImageView>(it).drawable != null } }
    }

    @Test
    fun addedOptionsOutliveARotation() {
        TestSupport.signInTeacher()
        val a = openAdd()
        a.fill("4", "1", "Which of these is prime?")
        a.findViewById<RadioButton>(R.id.radioObjective).performClick()
        a.addOption("4")
        a.addOption("7")
        // recreate() destroys and rebuilds the activity, as a rotation does. The looper is then
        // idled so the fragments restore.
        val b = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, b.findViewById<RecyclerView>(R.id.recyclerViewOptions).adapter!!.itemCount)
        b.saveAndWaitFor("Created Successfully !")
        assertEquals("[\"4\",\"7\"]", questions().last().answer_options)
    }

    @Test
    fun leavingBeforeTheServerAnswersDoesNotCrash() {
        TestSupport.signInTeacher()
        // Refused (number 1 exists), created, and no server at all.
        for (number in listOf("1", "4", "5")) {
            val a = openAdd()
            a.fill(number, "1", "Left early")
            // For number 5, the app is pointed at port 1, where no server is expected.
            if (number == "5") System.setProperty("sactin.base_url", "http://127.0.0.1:1/")
            // The save is not idled before Back is pressed, so the server's answer arrives after
            // the screen has already been left.
            a.findViewById<Toolbar>(R.id.toolbarLayout).menu.performIdentifierAction(R.id.action_save, 0)
            a.onBackPressedDispatcher.onBackPressed()
            // The pause gives the background request time to finish, so its callbacks run in the
            // idle that follows.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(a.screen() is QuestionPaperViewFragment)
        }
        // The property has to point back at the live server before questions() is called.
        System.setProperty("sactin.base_url", server.url())
        // The newest question is the one saved with number 4: the save was kept even though the
        // screen was left before the answer arrived.
        assertEquals("Left early", questions().last().online_exam_question)
    }
}
