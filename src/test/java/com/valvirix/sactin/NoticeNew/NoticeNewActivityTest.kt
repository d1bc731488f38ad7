/*
 * Robolectric tests for NoticeNewActivity, a Navigation host whose fragments list notices, create
 * one, choose recipients and show a user's notifications. Each test starts a stub server, signs in
 * a role, and starts the host either on its start screen or deep-linked to a destination. Views
 * are looked up in whichever fragment the NavHostFragment currently shows. Results are checked
 * against the server's own records, fetched with raw HTTP under the principal's bearer token.
 * Toasts, the current destination and adapter contents are polled with waitFor because network
 * replies arrive asynchronously.
 */
package com.valvirix.sactin.NoticeNew

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valvirix.sactin.Homework.Teacher.ChooseAttachmentTypeBottomSheet
import com.valvirix.sactin.R
import com.valvirix.sactin.TempExam.CreatePDFActivity
import com.valvirix.sactin.TestSupport
import com.valvirix.sactin.TestSupport.waitFor
import com.valvirix.sactin.stubserver.SchoolServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class NoticeNewActivityTest {
    /**
     * Reassigned in the finally block of the dropped-answers test, so that tearDown stops a live
     * server.
     */
    private lateinit var server: SchoolServer
    /**
     * Set by open(). The getters below re-resolve from it on every use, so they follow a newly
     * opened host.
     */
    private lateinit var host: NoticeNewActivity
    private val app get() = RuntimeEnvironment.getApplication()
    private val nav get() = host.supportFragmentManager.findFragmentById(R.id.navHostFragmentNotice) as NavHostFragment
    /**
     * Id of the Navigation destination currently shown, used to wait for and assert screen
     * changes.
     */
    private val at get() = nav.navController.currentDestination!!.id

    @Before fun setUp() { server = TestSupport.startServer() }
    @After fun tearDown() = server.stop()

    /** Starts the host on its start screen, or on [destination] the Navigation way. */
    private fun open(destination: Int? = null) {
        // NavDeepLinkBuilder builds the synthetic back stack. Its last intent targets the
        // destination itself, and a null intent starts the graph's start screen.
        val intent = destination?.let {
            NavDeepLinkBuilder(app).setGraph(R.xml.nav_notice_new).setDestination(it)
                .setComponentName(NoticeNewActivity::class.java).createTaskStackBuilder().intents.last()
        }
        host = Robolectric.buildActivity(NoticeNewActivity::class.java, intent).setup().get()
    }

    /** Create, titled [title], then Next to the recipients screen. */
    private fun openChooseUserFor(title: String) {
        // Once the title is set, Next moves on. The waitFor covers the navigation happening after
        // the click returns.
        open(R.id.createNewNoticeFragment)
        v<EditText>(R.id.editTextTitle).setText(title)
        v<View>(R.id.fabNext).performClick()
        waitFor { at == R.id.selectUserNewNoticeFragment }
    }

    /**
     * primaryNavigationFragment is the fragment the NavHostFragment is showing. This throws if
     * none is shown or if its view is gone.
     */
    private fun <T : View> v(id: Int): T = nav.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(id)

    /** Each row of the list as (title, view type, time), bound as the RecyclerView binds it. */
    @Suppress("UNCHECKED_CAST")
    private fun rows(list: RecyclerView) = (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).let { a ->
        (0 until a.itemCount).map { i ->
            val h = a.createViewHolder(list, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }
            Triple(h.itemView.findViewById<TextView>(R.id.textViewTitle).text.toString(), a.getItemViewType(i),
                h.itemView.findViewById<TextView>(R.id.textViewTimeNotice).text.toString())
        }
    }

    /** The server's own record of the notices, as the principal sees them. */
    private fun notices(): List<JsonObject> = http("notice/list").getAsJsonArray("list").map { it.asJsonObject }

    /**
     * A GET unless form is given. Writing the form body makes HttpURLConnection send a POST. The
     * whole response body is parsed as one JSON object.
     */
    private fun http(path: String, form: String? = null): JsonObject {
        val c = URL(server.url() + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer principal-token")
        if (form != null) { c.doOutput = true; c.outputStream.use { it.write(form.toByteArray()) } }
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
    }

    /**
     * Callers pass already URL-encoded values, for example a plus sign for a space and %3A for a
     * colon. recipients is a comma-terminated list of role or class ids.
     */
    private fun post(title: String, time: String, recipients: String) =
        http("notice/create", "title=$title&description=%7B%7D&date=16%2F07%2F2026&time=$time&attachment_link=%5B%5D" +
            "&permission_level=1&recipients=$recipients")

    /** Taps the attachment menu item, then [option] of the bottom sheet; returns the picker it starts. */
    private fun choose(option: Int): Intent {
        // Permissions are granted first so that no permission request interrupts the flow. The
        // bottom sheet is added to the nav host's child fragment manager under the tag dialog, and
        // it is only clickable once its view exists.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(host).clickMenuItem(R.id.action_attachment)
        val fm = nav.childFragmentManager
        waitFor { (fm.findFragmentByTag("dialog") as? ChooseAttachmentTypeBottomSheet)?.view != null }
        fm.findFragmentByTag("dialog")!!.requireView().findViewById<View>(option).performClick()
        return shadowOf(host).nextStartedActivityForResult.intent
    }

    /**
     * Waits until any toast has been shown, then returns the text of the latest one.
     */
    private fun toast(): String { waitFor { ShadowToast.getLatestToast() != null }; return ShadowToast.getTextOfLatestToast() }

    @Test
    fun listShowsNoticesNewestFirstWithRowLayoutByFirstAttachmentAndRefreshes() {
        TestSupport.signInPrincipal()
        open()
        val list = v<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter?.itemCount == 4 }
        assertEquals("Notice", host.supportActionBar!!.title)
        assertEquals(host.findViewById<Toolbar>(R.id.toolbarLayout).title, host.supportActionBar!!.title)
        assertEquals(listOf(Triple("Fee reminder", 2, "11:00 AM"), Triple("Science fair", 3, "03:00 PM"),
            Triple("Exam timetable", 2, "09:30 AM"), Triple("Sports day", 1, "10:00 AM")), rows(list))

        post("Bus+timings", "", "15,")
        val refresh = v<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { list.adapter?.itemCount == 5 }
        assertEquals("Bus timings", rows(list)[0].first)
        assertEquals(false, refresh.isRefreshing)
    }

    @Test
    fun listShowsTheServersMessageOrTheErrorCode() {
        TestSupport.signInParent() // sent none
        open()
        val noData = v<TextView>(R.id.textViewNoData)
        waitFor { noData.visibility == View.VISIBLE }
        assertEquals("No notices yet", noData.text.toString())

        TestSupport.signIn(3, 5, "stale-token")
        open()
        assertEquals("Error 401: Unauthenticated", toast())

        ShadowToast.reset()
        System.setProperty("sactin.base_url", "http://127.0.0.1:1/")
        open()
        assertTrue(toast().startsWith("Error 522: "))
    }

    @Test
    fun rowLayoutFollowsTheFirstAttachmentInBothLists() {
        val links = listOf("[\"a/x.PNG\",\"b.pdf\"]", "[\"v.mp4\"]", "[\"d.pdf\"]", "[]", "not json", null)
        // The fifth argument is built from the list index, so later entries sort as newer. That is
        // why the notification adapter yields the expected types reversed.
        val notices = links.map { NewNoticeModel(0, "t", "", null, "2026-07-0${links.indexOf(it)}", "", it, "", "", "") }
        val expected = listOf(1, 3, 2, 2, 2, 2)
        val mine = NoticeNewListAdapter(notices, null)
        assertEquals(expected, notices.indices.map { mine.getItemViewType(it) })
        // The notification list also sorts by created_at, newest first.
        val sent = NotificationNewListAdapter(notices, null)
        assertEquals(expected.reversed(), notices.indices.map { sent.getItemViewType(it) })
    }

    @Test
    fun createChecksTheTitleEditsTheDescriptionAndUploadsAnAttachment() {
        TestSupport.signInTeacher()
        open(R.id.createNewNoticeFragment)
        val create = nav.childFragmentManager.primaryNavigationFragment as CreateNewNoticeFragment
        assertEquals("Create", host.supportActionBar!!.title)
        val web = v<WebView>(R.id.webViewNoticeDescription)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:setData({\"ops\":[{\"attributes\":{\"color\":\"#bbbbbb\",\"italic\":true},\"insert\":\"Add description\"}"))
        v<View>(R.id.fabNext).performClick()
        assertEquals("Please enter a title", v<EditText>(R.id.editTextTitle).error)
        assertEquals(R.id.createNewNoticeFragment, at)

        // A down and an up at the same point with the same down time count as a tap, which opens
        // the description editor for a result.
        val t = SystemClock.uptimeMillis()
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val edit = shadowOf(host).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(QuillEditorNoticeActivty::class.java, edit).setup().get()
        editor.findViewById<EditText>(R.id.editTextDescription).setText("Bring the kit")
        editor.findViewById<View>(R.id.buttonSave).performClick()
        shadowOf(host).receiveResult(edit, Activity.RESULT_OK, null)
        // The editor's OK result makes the fragment load the new delta through a javascript: URL.
        assertEquals("javascript:setData({\"ops\":[{\"insert\":\"Bring the kit\\n\"}]})", shadowOf(web).lastLoadedUrl)

        val pick = choose(R.id.textViewGallery)
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = File(app.cacheDir, "kit.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val attachments = v<RecyclerView>(R.id.recycler_view_notice_attachment)
        waitFor { attachments.childCount == 1 }
        val url = create.uploaded_attachments.single()
        // The upload is stored under the user's Notifications folder with an NN_ prefix, digits
        // and the original extension.
        assertTrue(url, url.matches(Regex(Regex.escape(server.url()) + "uploads/1/Notifications/NN_\\d+\\.png")))
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(url).readBytes())
        attachments.getChildAt(0).performClick()
        // Tapping an image attachment shows it in a popup window rather than starting another app.
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)

        v<EditText>(R.id.editTextTitle).setText("Sports kit")
        v<View>(R.id.fabNext).performClick()
        waitFor { at == R.id.selectUserNewNoticeFragment }
        v<View>(R.id.layout_parents).performClick()
        v<View>(R.id.layout_staffs).performClick()
        shadowOf(host).clickMenuItem(R.id.action_done)
        waitFor { at == R.id.noticeNewListFragment }
        val sent = notices().first { it["title"].asString == "Sports kit" }
        // Parents and staff become recipients 5 and 15, each followed by a comma, with permission
        // level 1.
        assertEquals(listOf("[\"$url\"]", "{\"ops\":[{\"insert\":\"Bring the kit\\n\"}]}", "1", "5,15,"),
            listOf("attachment_link", "description", "permission_level", "recipients").map { sent[it].asString })
    }

    @Test
    fun documentCameraAndScanAttachmentsAreUploadedToo() {
        TestSupport.signInTeacher()
        open(R.id.createNewNoticeFragment)
        val uploaded = (nav.childFragmentManager.primaryNavigationFragment as CreateNewNoticeFragment).uploaded_attachments
        val doc = choose(R.id.textViewDocument)
        assertEquals(Intent.ACTION_GET_CONTENT, doc.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val fees = File(app.cacheDir, "fees.pdf").apply { writeText("fees") }
        shadowOf(host).receiveResult(doc, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fees)))
        waitFor { uploaded.size == 1 }

        val camera = choose(R.id.textViewCamera)
        // A single byte 7 is written, which reads back as the control character in the next
        // assertion.
        app.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(7) }
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, null)
        waitFor { uploaded.size == 2 }
        assertEquals(listOf("fees", "\u0007"), uploaded.map { URL(it).readText() })

        // CreatePDFActivity's PdfDocument is native, which Robolectric lacks: its answer is given as it gives it.
        val scan = choose(R.id.textViewScan)
        assertEquals(CreatePDFActivity::class.java.name, scan.component!!.className)
        val pdf = File(app.cacheDir, "scan_1.pdf").apply { writeText("%PDF-1.4") }
        val pdfUri = FileProvider.getUriForFile(app, "com.valvirix.sactin.lfskpuram.provider", pdf)
        shadowOf(host).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("pdf_uri", pdfUri.toString()))
        waitFor { uploaded.size == 3 && v<RecyclerView>(R.id.recycler_view_notice_attachment).childCount == 3 }
        assertEquals(listOf("pdf", "jpg", "pdf"), uploaded.map { it.substringAfterLast('.') })
        assertEquals("%PDF-1.4", URL(uploaded[2]).readText())
        v<RecyclerView>(R.id.recycler_view_notice_attachment).getChildAt(0).performClick() // a document opens outside
        // Tapping a document row starts a chooser whose wrapped intent points at the uploaded URL.
        assertEquals(Uri.parse(uploaded[0]), shadowOf(host).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
    }

    @Test
    fun classWiseNoticeIsPostedAndShowsInTheList() {
        TestSupport.signInTeacher()
        openChooseUserFor("Class photo")
        assertEquals("Choose User", host.supportActionBar!!.title)
        shadowOf(host).clickMenuItem(R.id.action_done) // no role chosen
        assertEquals("Notice Sent Failed", toast())
        assertTrue(host.findViewById<Toolbar>(R.id.toolbarLayout).menu.findItem(R.id.action_done).isVisible)

        v<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val classes = v<RecyclerView>(R.id.recyclerViewList)
        waitFor { classes.adapter!!.itemCount == 3 && classes.childCount == 3 }
        assertEquals(listOf("10 A", "10 B", "9 A"), (0..2).map { (classes.getChildAt(it) as TextView).text.toString() })
        classes.getChildAt(0).performClick()
        classes.getChildAt(2).performClick()
        ShadowToast.reset()
        shadowOf(host).clickMenuItem(R.id.action_done)
        waitFor { at == R.id.noticeNewListFragment }
        assertEquals("Notice Sent Successfully", toast())
        val list = v<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter?.itemCount == 2 }
        assertEquals(listOf("Class photo", "Exam timetable"), rows(list).map { it.first })
        assertEquals(listOf("2", ",1,3,"), listOf("permission_level", "recipients").map { notices()[0][it].asString })
    }

    @Test
    fun answersArrivingAfterAScreenIsLeftAreDropped() {
        TestSupport.signInTeacher()
        openChooseUserFor("Class photo")
        v<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        host.onBackPressedDispatcher.onBackPressed() // before the classes arrive
        Thread.sleep(500)
        waitFor { at == R.id.createNewNoticeFragment }

        val proxy = TestSupport.slowProxy(server, 1000) { "notice/" in it }
        try {
            TestSupport.signInParent()
            open(R.id.notificationNewListFragment)
            nav.navController.navigate(R.id.createNewNoticeFragment) // the list's view goes before its notices arrive
            Thread.sleep(1500)
            waitFor { true }

            TestSupport.signInPrincipal()
            val list = Robolectric.buildActivity(NoticeNewActivity::class.java).setup()
            server.stop() // the notice list request then fails, after the screen is closed
            list.pause().stop().destroy()
            Thread.sleep(3000)
            waitFor { true }
        } finally {
            proxy.stop(0)
            // Restarting keeps the server field live for tearDown, and for later tests in the same
            // instance order.
            server = TestSupport.startServer()
        }
    }

    @Test
    fun parentSeesTheNoticesSentToTheirRoleOrChildsClassNewestFirst() {
        post("Picnic", "14%3A05%3A00", "5,")
        post("Staff+meeting", "14%3A05%3A00", "15,")
        TestSupport.signInParent()
        open(R.id.notificationNewListFragment)
        val list = v<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter?.itemCount == 3 }
        assertEquals(listOf(Triple("Picnic", 2, "02:05 PM"), Triple("Exam timetable", 2, "09:30 AM"), Triple("Sports day", 1, "10:00 AM")),
            rows(list))
    }

    @Test
    fun notificationsShowNoNewNoticeOrFailedToLoad() {
        TestSupport.signIn(3, 5, "stale-token")
        open(R.id.notificationNewListFragment)
        val noData = v<TextView>(R.id.textViewNoData)
        waitFor { noData.visibility == View.VISIBLE }
        assertEquals("No new notice", noData.text.toString())

        System.setProperty("sactin.base_url", "http://127.0.0.1:1/")
        open(R.id.notificationNewListFragment)
        val failed = v<TextView>(R.id.textViewNoData)
        waitFor { failed.visibility == View.VISIBLE }
        assertEquals("Failed to load", failed.text.toString())
    }
}
