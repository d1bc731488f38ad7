/*
 * Runs an upload in two stages with a finish step that every outcome shares. onViewCreated wires
 * Cancel and calls startUpload. startUpload turns the Uri into a File on a plain thread, copying
 * content Uris into the cache, and posts the result back to the main thread. From there the result
 * is either dropped, reported as an error, or handed to upload. upload builds an S3 client aimed
 * at APIClient's endpoint, starts a public-read TransferUtility upload and listens to it. Cancel,
 * the posted copy result and the transfer callbacks all go through finish, and its finished flag
 * decides which of them reports the outcome.
 */
package com.valvirix.sactin.Homework

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.internal.StaticCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.R

import java.io.File

/**
 * Uploads the file of argument "file_uri" to the upload bucket under the key of argument
 * "upload_path", showing its progress. The listener gets the public URL of the upload
 * (APIClient.FILE_UPLOAD_BUCKET + key), the failure, or the cancel, on the main thread, after the
 * dialog is dismissed. The listener defaults to null so the framework can recreate the dialog.
 */
class UploadToS3DialogFragment(var listener: OnDialogClickListener? = null) : DialogFragment() {

    /**
     * The dialog calls one of these at most once, from finish.
     */
    interface OnDialogClickListener {
        fun onUploadComplete(uploaded_path: String)
        fun onUploadError()
        fun onUploadCancelled()
    }

    /**
     * These views are bound in onCreateView. The transfer's progress callback writes to them, and
     * the transfer only starts after the view exists.
     */
    lateinit var progressBar: ProgressBar
    lateinit var textViewPercent: TextView
    lateinit var buttonCancel: Button
    private var transferUtility: TransferUtility? = null
    /**
     * observer stays null until upload runs, and onViewCreated uses that to decide whether to
     * start.
     */
    private var observer: TransferObserver? = null
    // The copy made of a content Uri; deleted once the upload ends.
    private var tempFile: File? = null
    /**
     * Besides blocking a second report, this flag tells the posted copy result that Cancel was
     * pressed while the file was still being copied.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches are ignored, so the dialog only ends through Cancel or
        // a transfer outcome, and both pass through finish.
        isCancelable = false
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_upload_to_s3, container, false)
        progressBar = view.findViewById(R.id.progressBar)
        textViewPercent = view.findViewById(R.id.textViewPercent)
        buttonCancel = view.findViewById(R.id.buttonCancel)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonCancel.setOnClickListener {
            // While the copy is still running there is no observer to cancel; the finished flag
            // set by finish makes the posted result delete the copy instead of uploading it.
            observer?.let { transferUtility?.cancel(it.id) }
            finish { it.onUploadCancelled() }
        }
        // If onViewCreated runs again after a transfer has started, it does not start a second
        // one.
        if (observer == null) startUpload()
    }

    /** The file is read off the main thread, as a content Uri may need copying first. */
    private fun startUpload() {
        val fileUri = Uri.parse(requireArguments().getString("file_uri"))
        // Both arguments are required, and a missing upload_path throws here on the main thread.
        val uploadPath = requireArguments().getString("upload_path")!!
        // The application context is used because the thread and the TransferUtility can outlive
        // the dialog.
        val context = requireContext().applicationContext
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val file = try {
                toFile(context, fileUri)
            } catch (e: Exception) {
                // Any failure while reading or copying, including a null input stream, becomes
                // null and is reported as an upload error.
                null
            }
            handler.post {
                when {
                    // Cancelled while copying.
                    finished -> tempFile?.delete()
                    // The exists check also catches plain paths that point to no file.
                    file == null || !file.exists() -> finish { it.onUploadError() }
                    else -> upload(context, file, uploadPath)
                }
            }
        }.start()
    }

    private fun toFile(context: Context, uri: Uri): File {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return File(uri.path ?: uri.toString())
        // The copy is named only by the current time, for example "upload_1700000000000", with no
        // extension.
        val copy = File(context.cacheDir, "upload_" + System.currentTimeMillis())
        // tempFile is recorded before the copy runs, so finish also deletes a partial copy when
        // copying fails.
        tempFile = copy
        context.contentResolver.openInputStream(uri)!!.use { input ->
            copy.outputStream().use { input.copyTo(it) }
        }
        return copy
    }

    private fun upload(context: Context, file: File, uploadPath: String) {
        val provider = StaticCredentialsProvider(BasicAWSCredentials(APIClient.accesskey, APIClient.secretkey))
        // The region passed here is overridden by the endpoint set on the next line, so requests
        // go to spaceregion_endpoint.
        val s3Client = AmazonS3Client(provider, Region.getRegion("us-east-1"), ClientConfiguration())
        s3Client.setEndpoint(APIClient.spaceregion_endpoint)
        val utility = TransferUtility.builder().context(context).s3Client(s3Client).build()
        transferUtility = utility
        // The object goes to the bucket under uploadPath with a public-read ACL, which lets the
        // bucket URL plus the key be opened without credentials.
        observer = utility.upload(APIClient.FILE_UPLOAD_BUCKET_NAME, uploadPath, file, CannedAccessControlList.PublicRead)
        observer?.setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                when (state) {
                    // The URL is FILE_UPLOAD_BUCKET and the key joined with nothing between them.
                    // Other states, including CANCELED, report nothing; a cancel is reported by
                    // the button.
                    TransferState.COMPLETED -> finish { it.onUploadComplete(APIClient.FILE_UPLOAD_BUCKET + uploadPath) }
                    TransferState.FAILED -> finish { it.onUploadError() }
                    else -> {
                    }
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                // For example, 512 of 2048 bytes gives 25. The product is taken in Long before
                // dividing, and a total of zero shows 0 instead of dividing by zero.
                val percent = if (bytesTotal > 0) (bytesCurrent * 100 / bytesTotal).toInt() else 0
                progressBar.progress = percent
                textViewPercent.text = "$percent %"
            }

            override fun onError(id: Int, ex: Exception) {
                finish { it.onUploadError() }
            }
        })
    }

    /** Reports the outcome once: the transfer's error and its FAILED state come both. */
    private fun finish(report: (OnDialogClickListener) -> Unit) {
        // The flag is set first so that any later path returns at once. The listener is detached,
        // the copy deleted and the dialog dismissed before the listener hears the result.
        // Dismissing allows state loss because this can run after the host has saved its state.
        if (finished) return
        finished = true
        observer?.cleanTransferListener()
        tempFile?.delete()
        if (isAdded) dismissAllowingStateLoss()
        listener?.let(report)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A dialog that goes away mid-upload stops hearing from the transfer.
        observer?.cleanTransferListener()
    }
}
