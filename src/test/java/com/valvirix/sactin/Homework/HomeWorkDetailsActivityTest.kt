/*
 * Robolectric tests that drive HomeWorkDetailsActivity against a stub school server, which is
 * started before each test and stopped after it. Each test signs in a role through TestSupport and
 * places the homework in the static mDetails before building the activity. It then checks views,
 * started intents, dialogs, toasts and the server's own data. Role and mDetails are shared global
 * state, so every sign-in has to come before the open() it should affect. Helpers walk the view
 * tree for visible text and unwrap the intent that a chooser carries.
 */
package com.valvirix.sactin.Homework

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.StrictMode
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Homework.Teacher.AddHomeworkActivity
import com.valvirix.sactin.Homework.Teacher.HomeworksAnswersActivity
import com.valvirix.sactin.R
import com.valvirix.sactin.TestSupport
import com.valvirix.sactin.TestSupport.waitFor
import com.valvirix.sactin.stubserver.SchoolServer
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HomeWorkDetailsActivityTest {
    /**
     * Replaced in every setUp, so any value read from it, such as url(), is only valid once setUp
     * has run.
     */
    private lateinit var server: SchoolServer

    // Homeworks 1-3 of stubs/server/data.json, as a list screen hands them over.
    private val hw1 = HomeWorkModel(1, 2, "Mathematics", "10", "A", "2026-07-06", "2026-07-08",
        "{\"ops\":[{\"insert\":\"Solve exercise 4.2, sums 1 to 10.\\n\"}]}", "files/homework/worksheet-4-2.png", "")
    private val hw2 = HomeWorkModel(2, 3, "Science", "10", "A", "2026-07-07", "2026-07-10",
        "Read chapter 3.", "files/homework/chapter-3.pdf", "")
    /**
     * A function rather than a field because its bucket link is built from server.url(), and the
     * server does not exist yet while fields are initialised.
     */
    private fun hw3() = HomeWorkModel(3, 1, "English", "10", "A", "2026-07-08", "2026-07-09",
        "Write an essay on the monsoon.", "", server.url() + "uploads/1/homework/essay-guide.pdf")

    /**
     * The server starts first, so the signed-in teacher talks to it. Teacher is the default role,
     * and tests that need another role sign in again before calling open().
     */
    @Before fun setUp() { server = TestSupport.startServer(); TestSupport.signInTeacher() }
    @After fun tearDown() = server.stop()

    /**
     * mDetails is static and read while the activity is created, so it is set before
     * buildActivity. setup() drives the activity to the resumed state. The default empty intent
     * gains the component here, and any extras the caller put on it, such as student_id, are kept.
     */
    private fun open(hw: HomeWorkModel, intent: Intent = Intent()): HomeWorkDetailsActivity {
        HomeWorkDetailsActivity.mDetails = hw
        intent.setClass(RuntimeEnvironment.getApplication(), HomeWorkDetailsActivity::class.java)
        return Robolectric.buildActivity(HomeWorkDetailsActivity::class.java, intent).setup().get()
    }

    /**
     * Depth-first walk that collects the text of every shown TextView, Buttons included. isShown
     * also needs all ancestors to be visible, so text inside hidden containers is left out.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.takeIf { it.isShown }?.text?.toString())

    /**
     * Builds an APIInterface client from the application context, so it queries the stub server
     * directly with whichever role is signed in at that moment.
     */
    private fun api() = APIClient.getClient(RuntimeEnvironment.getApplication()).create(APIInterface::class.java)

    /** The chooser's ACTION_VIEW intent the activity started last. */
    private fun viewed(a: Activity): Intent {
        // nextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // exactly one started activity.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun menu(a: Activity) = a.findViewById<Toolbar>(R.id.toolbarLayout).menu

    /**
     * The stored dates are re-rendered as two-digit day, short month and year, and class and
     * section are joined with a space. The icon and background come from the subject, and the
     * attachment label is the last path segment. The image preview loads asynchronously, hence the
     * waitFor.
     */
    @Test fun h1ShowsHomeworkAndHandsDescriptionToPageWhenLoaded() {
        val a = open(hw1)
        assertEquals("06 Jul, 2026", a.findViewById<TextView>(R.id.textViewHomeworkDate).text.toString())
        assertEquals("08 Jul, 2026", a.findViewById<TextView>(R.id.textViewSubmissionDate).text.toString())
        assertEquals("Mathematics", a.findViewById<TextView>(R.id.textViewSubject).text.toString())
        assertEquals("10 A", a.findViewById<TextView>(R.id.textViewClass).text.toString())
        val icon = a.findViewById<ImageView>(R.id.ImageViewIcon)
        assertEquals(R.drawable.ic_subject_maths, shadowOf(icon.drawable).createdFromResId)
        assertEquals(R.drawable.bg_subject_maths, shadowOf(icon.background).createdFromResId)
        assertEquals("worksheet-4-2.png", a.findViewById<TextView>(R.id.textViewAttachment).text.toString())
        val preview = a.findViewById<ImageView>(R.id.imageViewAttachment)
        waitFor { preview.drawable != null }
        assertEquals(View.VISIBLE, preview.visibility)

        val web = shadowOf(a.findViewById<WebView>(R.id.webViewHomework))
        // The description is only handed to the page once the page has finished loading. Before
        // that, no script has run.
        assertEquals("file:///android_asset/quill_view.html", web.lastLoadedUrl)
        assertNull(web.lastEvaluatedJavascript)
        web.webViewClient.onPageFinished(a.findViewById(R.id.webViewHomework), web.lastLoadedUrl)
        // A JSON description goes into setData unquoted, exactly as stored.
        assertEquals("setData(" + hw1.homework_description + ")", web.lastEvaluatedJavascript)
    }

    /**
     * Traces how the description becomes the setData argument. null becomes the null literal, JSON
     * arrays, objects, numbers and booleans pass through raw, and the word null or any other plain
     * text is wrapped in quotes with inner quotes escaped.
     */
    @Test fun toScriptArgumentPassesJsonLiteralsAndQuotesText() {
        val a = open(hw2)
        val view = a.findViewById<WebView>(R.id.webViewHomework)
        val web = shadowOf(view)
        fun arg(description: String?): String {
            // homeworkData is swapped directly and onPageFinished is fired again, so each call
            // re-evaluates the script for one description.
            a.homeworkData = HomeWorkModel(homework_description = description)
            web.webViewClient.onPageFinished(view, "file:///android_asset/quill_view.html")
            return web.lastEvaluatedJavascript.removePrefix("setData(").removeSuffix(")")
        }
        assertEquals("null", arg(null))
        assertEquals("[1,2]", arg("[1,2]"))
        assertEquals("{\"ops\":[]}", arg("{\"ops\":[]}"))
        assertEquals("12", arg("12"))
        assertEquals("true", arg("true"))
        assertEquals("\"hello\"", arg("hello"))
        assertEquals("\"null\"", arg("null"))
        assertEquals("\"he said \\\"hi\\\"\"", arg("he said \"hi\""))
        assertEquals("\"2 pages of copy writing\"", arg("2 pages of copy writing"))
    }

    /**
     * A PDF gets no image preview. Tapping the row starts a chooser around ACTION_VIEW, whose Uri
     * is the server URL plus the relative path and whose MIME type follows the extension.
     */
    @Test fun h2RowTapOpensAttachmentFromServer() {
        val a = open(hw2)
        assertEquals(View.GONE, a.findViewById<View>(R.id.imageViewAttachment).visibility)
        a.findViewById<View>(R.id.layout_attachment).performClick()
        val view = viewed(a)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(server.url() + "files/homework/chapter-3.pdf", view.dataString)
        assertEquals("application/pdf", view.type)
    }

    /**
     * Three cases. With both set, the relative attachment path is joined to the server URL. With
     * only a bucket link, that link is opened unchanged and labelled by its last segment. With
     * neither, the attachment row is gone.
     */
    @Test fun attachmentPathWinsOverBucketLinkWhichIsUsedAsIsElseRowHidden() {
        val both = open(HomeWorkModel(homework_attachment = "files/homework/chapter-3.pdf", homework_bucket_link = hw3().homework_bucket_link))
        both.findViewById<View>(R.id.layout_attachment).performClick()
        assertEquals(server.url() + "files/homework/chapter-3.pdf", viewed(both).dataString)

        val bucket = open(hw3())
        assertEquals("essay-guide.pdf", bucket.findViewById<TextView>(R.id.textViewAttachment).text.toString())
        bucket.findViewById<View>(R.id.layout_attachment).performClick()
        assertEquals(hw3().homework_bucket_link, viewed(bucket).dataString)

        val none = open(HomeWorkModel(homework_description = "x"))
        assertEquals(View.GONE, none.findViewById<View>(R.id.layout_attachment).visibility)
    }

    /**
     * Tapping imageViewClose starts the download and shows the progress bar. On completion a
     * message gives the saved path under the external storage Homeworks folder, the bytes match
     * the server's copy, and the progress bar is hidden again.
     */
    @Test fun h3DownloadsIntoHomeworksFolderAndViewOpensIt() {
        val a = open(hw1)
        val root = a.findViewById<ViewGroup>(R.id.coordinateLayout)
        a.findViewById<View>(R.id.imageViewClose).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progressbardownloading).visibility)
        waitFor { texts(root).any { it.startsWith("File Downloaded : ") } }
        val file = File(Environment.getExternalStorageDirectory(), "Sactin/Homeworks/worksheet-4-2.png")
        assertTrue(texts(root).contains("File Downloaded : " + file.path))
        assertTrue(file.readBytes().contentEquals(URL(server.url() + hw1.homework_attachment).readBytes()))
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressbardownloading).visibility)

        // As on a device for targetSdk >= 24: a file:// Uri leaving the app throws.
        ReflectionHelpers.callStaticMethod<Unit>(StrictMode::class.java, "enableDeathOnFileUriExposure")
        try {
            // The View button belongs to the completion message. It must hand the file on as a
            // content Uri, or the StrictMode death set just above would throw.
            findButton(root, "View")!!.performClick()
        } finally {
            ReflectionHelpers.callStaticMethod<Unit>(StrictMode::class.java, "disableDeathOnFileUriExposure")
        }
        assertNull(ShadowToast.getTextOfLatestToast())
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("image/png", started.type)
        assertEquals("content", started.data!!.scheme)
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * Depth-first search that returns the first Button whose label matches exactly, or null.
     */
    private fun findButton(v: View, text: String): Button? =
        if (v is Button && v.text.toString() == text) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { findButton(v.getChildAt(it), text) }
        else null

    /**
     * Port 0 binds a free port, and closing the socket leaves a port with nothing listening, so
     * the connection is refused. The failure message then appears and the close icon is hidden.
     */
    @Test fun h3FailedDownloadSaysSo() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val a = open(HomeWorkModel(homework_bucket_link = "http://127.0.0.1:$closedPort/guide.pdf"))
        a.findViewById<View>(R.id.imageViewClose).performClick()
        waitFor { texts(a.findViewById(R.id.coordinateLayout)).contains("Failed To Download") }
        assertEquals(View.GONE, a.findViewById<View>(R.id.imageViewClose).visibility)
    }

    /**
     * A PUT with no body stores a zero-length file on the stub server. The test passes only if
     * downloading a file whose length is zero still reaches the completion message.
     */
    @Test fun h3EmptyFileDownloadsWithoutDividingByItsLength() {
        (URL(server.url() + "uploads/empty.txt").openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"; doOutput = true; outputStream.close(); assertEquals(200, responseCode)
        }
        val a = open(HomeWorkModel(homework_attachment = "uploads/empty.txt"))
        a.findViewById<View>(R.id.imageViewClose).performClick()
        waitFor { texts(a.findViewById(R.id.coordinateLayout)).any { it.startsWith("File Downloaded : ") } }
    }

    /**
     * A parent opening the homework with a student_id records a view, and the views endpoint is
     * polled until it is non-empty. A teacher then opens the views screen, whose list holds that
     * one student's name.
     */
    @Test fun h4ParentOpenMarksViewedAndH6ViewsListsThatStudent() {
        TestSupport.signInParent()
        open(hw2, Intent().putExtra("student_id", 101))
        waitFor { api().getHomeworkViews(2).execute().body()!!.data.isNotEmpty() }

        TestSupport.signInTeacher()
        val details = open(hw2)
        shadowOf(details).clickMenuItem(R.id.action_views)
        val intent = shadowOf(details).nextStartedActivity
        assertEquals(HomeworkViewsActivity::class.java.name, intent.component!!.className)
        val views = Robolectric.buildActivity(HomeworkViewsActivity::class.java, intent).setup().get()
        val list = views.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount > 0 }
        assertEquals(listOf("Arjun Kumar"), texts(list))
    }

    /**
     * The teacher's menu items arrive asynchronously, hence the waitFor. For principal and parent,
     * the main looper is idled so that any late inflation would have happened before the empty
     * menus are checked.
     */
    @Test fun teacherMenuOnlyForTeacherWhoIsNotPrincipal() {
        val teacher = open(hw1)
        waitFor { menu(teacher).findItem(R.id.action_delete) != null }
        TestSupport.signInPrincipal()
        val principal = open(hw1)
        TestSupport.signInParent()
        val parent = open(hw1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, menu(principal).size())
        assertEquals(0, menu(parent).size())
    }

    /**
     * The subject spinner fills to four entries. Pressing Done with the first entry selected only
     * shows a toast. Choosing index 2 shares the homework to that class, which creates homework 4
     * on the server, so its views endpoint answers successfully.
     */
    @Test fun h5SharesToChosenClassAfterPlaceholderCheck() {
        val a = open(hw1)
        shadowOf(a).clickMenuItem(R.id.action_share)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val spinner = dialog.findViewById<AppCompatSpinner>(R.id.appCompatSpinnerSubject)!!
        waitFor { spinner.adapter?.count == 4 }
        assertEquals("Mathematics (10 B)", spinner.adapter.getItem(2))
        dialog.findViewById<View>(R.id.buttonDone)!!.performClick()
        assertEquals("Please Choose a Subject !", ShadowToast.getTextOfLatestToast())

        spinner.setSelection(2)
        dialog.findViewById<View>(R.id.buttonDone)!!.performClick()
        waitFor { !dialog.isShowing }
        assertEquals("Homework shared to 10 B", ShadowToast.getTextOfLatestToast())
        assertTrue(api().getHomeworkViews(4).execute().isSuccessful)
    }

    /**
     * The edit screen receives the raw stored date and the plain text taken from the delta
     * description. Saving writes to the server and finishes with RESULT_OK. The server's private
     * db field is read by reflection to confirm the stored text.
     */
    @Test fun h7EditSavesToServerAndClosesDetails() {
        val a = open(hw1)
        shadowOf(a).clickMenuItem(R.id.action_edit)
        val intent = shadowOf(a).nextStartedActivity
        val edit = Robolectric.buildActivity(AddHomeworkActivity::class.java, intent).setup().get()
        assertEquals("2026-07-08", edit.findViewById<TextView>(R.id.textViewSubmissionDate).text.toString())
        val text = edit.findViewById<TextView>(R.id.editTextDescription)
        assertEquals("Solve exercise 4.2, sums 1 to 10.\n", text.text.toString())
        text.text = "Solve exercise 4.3."
        edit.findViewById<View>(R.id.buttonSave).performClick()
        waitFor { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val db = SchoolServer::class.java.getDeclaredField("db").apply { isAccessible = true }.get(server) as JsonObject
        val stored = db.getAsJsonArray("homeworks").map { it.asJsonObject }.first { it["id"].asInt == 1 }
        assertEquals("Solve exercise 4.3.", stored["homework_description"].asString)

        // Delivering the editor's OK result back makes the details screen finish with
        // create_status success.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, Intent())
        assertTrue(a.isFinishing)
        assertEquals("success", shadowOf(a).resultIntent.getStringExtra("create_status"))
    }

    /**
     * After confirmation, the activity finishes with success and homework 1 no longer exists, so
     * its views endpoint returns 404. Deleting the same id again fails, shows a toast and keeps
     * the screen open.
     */
    @Test fun h8DeleteAfterConfirmationElseFailureMessage() {
        val a = open(hw1)
        shadowOf(a).clickMenuItem(R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.isFinishing }
        assertEquals("success", shadowOf(a).resultIntent.getStringExtra("create_status"))
        assertEquals(404, api().getHomeworkViews(1).execute().code())

        val gone = open(hw1)
        shadowOf(gone).clickMenuItem(R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed To Delete !" }
        assertTrue(!gone.isFinishing)
    }

    /**
     * The FAB starts the answers screen, which lists two answers. Each row shows name, text and,
     * when present, the attachment name. Tapping the first row opens its JPEG attachment from the
     * server through a chooser.
     */
    @Test fun h9AnswersListedAndAttachmentOpens() {
        val a = open(hw1)
        a.findViewById<View>(R.id.fabViewAnswers).performClick()
        val answers = Robolectric.buildActivity(HomeworksAnswersActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val list = answers.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 2 }
        assertEquals(listOf("Arjun Kumar", "All ten sums done.", "hw1-101.jpg", "Chitra Nair", "Sums 1 to 6."), texts(list))
        list.getChildAt(0).performClick()
        val view = viewed(answers)
        assertEquals(server.url() + "files/answers/hw1-101.jpg", view.dataString)
        assertEquals("image/jpeg", view.type)
    }
}
