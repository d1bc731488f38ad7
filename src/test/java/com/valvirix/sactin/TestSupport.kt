package com.valvirix.sactin

import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import com.valvirix.sactin.stubserver.SchoolServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

/** Starts the stand-in school server, signs a user in the way the app's login does, and waits for answers. */
object TestSupport {

    /** A fresh server on a free port with the default data; the app is pointed at it. Stop it after the test. */
    fun startServer(): SchoolServer {
        // FileProvider keeps its roots in a static map, while each test has its own storage folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val server = SchoolServer.start(0, null)
        System.setProperty("sactin.base_url", server.url())
        return server
    }

    /** Writes the signed-in user into the preferences SharedPrefManager reads (users of stubs/server/data.json). */
    fun signIn(id: Int, role: Int, token: String, principal: Boolean = false) {
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("sactin_user", Context.MODE_PRIVATE).edit()
            .putInt("id", id).putInt("role", role).putString("token", token)
            .putBoolean("is_principal", principal).putString("school_id", "1").commit()
    }

    fun signInTeacher() = signIn(2, 3, "teacher-token")
    fun signInPrincipal() = signIn(1, 3, "principal-token", true)
    fun signInParent() = signIn(3, 5, "parent-token")

    /**
     * Points the app at a proxy to [server] that holds each answer whose path and query match [slow]
     * for [delayMs], so that answers arrive late or out of order. Stop it after the test.
     */
    fun slowProxy(server: SchoolServer, delayMs: Long = 1500, slow: (String) -> Boolean): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex -> try {
                if (slow(ex.requestURI.toString())) Thread.sleep(delayMs)
                val c = URL(server.url() + ex.requestURI.toString().substring(1)).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                ex.requestHeaders.forEach { (k, v) -> if (k != null) v.forEach { c.addRequestProperty(k, it) } }
                val body = ex.requestBody.readBytes()
                if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.write(body) }
                val answer = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0)
                ex.sendResponseHeaders(c.responseCode, if (answer.isEmpty()) -1 else answer.size.toLong())
                ex.responseBody.write(answer)
            } finally { ex.close() } }
            start()
            System.setProperty("sactin.base_url", "http://127.0.0.1:${address.port}/")
        }

    /** Runs the main looper until the condition holds (server answers arrive on other threads first). */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
