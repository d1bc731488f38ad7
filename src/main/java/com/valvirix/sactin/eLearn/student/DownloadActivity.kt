/*
 * onCreate reads the extras, wires the Open and Close buttons, and starts DownloadTask on a
 * background thread with the URL and the target path. The task streams the response into the file
 * and reports a percentage while it copies. On the main thread it then either shows the failure
 * text or stores the file in downloadedFile and reveals Open. openFile hands that file to other
 * apps through a FileProvider content Uri inside a chooser. downloadedFile is the only state the
 * activity and the task share.
 */
package com.valvirix.sactin.eLearn.student

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.R
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Downloads extra "url" into the public Downloads folder as extra "filename", showing the
 * progress, then offers to open the file; a failure shows a message.
 */
class DownloadActivity : AppCompatActivity() {

    /**
     * Set only after a successful download; until then openFile does nothing.
     */
    private var downloadedFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        // A missing URL becomes empty. URL("") then throws inside the task, which is caught and
        // reported as a failed download.
        val url = intent.getStringExtra("url") ?: ""
        // Without a filename extra, the last path segment of the URL is used, so ".../files/b.pdf"
        // gives "b.pdf".
        val filename = intent.getStringExtra("filename") ?: File(url).name
        findViewById<TextView>(R.id.textViewFileName).text = filename
        findViewById<Button>(R.id.buttonOpen).setOnClickListener { openFile() }
        findViewById<Button>(R.id.buttonClose).setOnClickListener { finish() }
        // Target folder is Download under external storage. The task creates it if it is missing.
        val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        // The order matters: doInBackground reads params[0] as the URL and params[1] as the path.
        DownloadTask().execute(url, File(dir, filename).path)
    }

    private fun openFile() {
        val file = downloadedFile ?: return
        // Must match a FileProvider authority whose paths cover the Downloads folder, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "com.valvirix.sactin.lfskpuram.provider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        // The MIME type comes from SMSUtils.getMimeType for the file path, so viewer apps can
        // filter by type.
        intent.setDataAndType(uri, SMSUtils.getMimeType(file.path))
        // The receiving app has no storage access of its own to this Uri. The grant lets it read
        // the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.download_open_with)))
    }

    /**
     * params: the URL and the target path. Returns the file, or null when the download fails
     * (the partial file is removed).
     */
    inner class DownloadTask : AsyncTask<String, Int, File?>() {

        /**
         * Runs off the main thread, so any failure, including a bad URL, ends in the catch block
         * and never reaches the UI directly.
         */
        override fun doInBackground(vararg params: String): File? {
            val file = File(params[1])
            try {
                // If the folder cannot be created, the FileOutputStream below throws and the
                // download counts as failed.
                file.parentFile?.mkdirs()
                val connection = URL(params[0]).openConnection()
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                // contentLength is -1 when the server gives no length. In that case no progress is
                // published and the bar stays indeterminate.
                val length = connection.contentLength
                connection.getInputStream().use { input ->
                    FileOutputStream(file).use { output ->
                        val data = ByteArray(8192)
                        var total = 0L
                        var count = input.read(data)
                        while (count != -1) {
                            output.write(data, 0, count)
                            total += count
                            // total is a Long, so total * 100 cannot overflow for large files. For
                            // example, 50,000 of 200,000 bytes publishes 25.
                            if (length > 0) publishProgress((total * 100 / length).toInt())
                            count = input.read(data)
                        }
                    }
                }
                // Returned only after both use blocks have closed the streams, so the file is
                // complete on disk.
                return file
            } catch (e: Exception) {
                e.printStackTrace()
                // Removes the partial file so a failed download leaves nothing behind under that
                // name.
                file.delete()
                return null
            }
        }

        /**
         * Runs on the main thread. The first update switches the bar from indeterminate to a
         * percentage.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.isIndeterminate = false
            progressBar.progress = values[0] ?: 0
        }

        /**
         * Runs on the main thread whatever the outcome and always hides the bar.
         */
        override fun onPostExecute(result: File?) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            val textViewStatus = findViewById<TextView>(R.id.textViewStatus)
            if (result == null) {
                textViewStatus.text = getString(R.string.download_failed)
            } else {
                // Stored before Open is shown, so a click on it always finds the file.
                downloadedFile = result
                textViewStatus.text = getString(R.string.download_done)
                findViewById<Button>(R.id.buttonOpen).visibility = View.VISIBLE
            }
        }
    }
}
