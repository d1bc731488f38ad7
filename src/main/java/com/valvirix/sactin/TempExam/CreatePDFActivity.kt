/*
 * Opens the system content picker for one or more images and waits for its result. The result
 * arrives in onActivityResult, which gathers the picked Uris. It draws each image that decodes
 * onto its own page, sized to the bitmap, and writes the document to a new cache file. Cancelling,
 * picking nothing, or having no image decode all end with RESULT_CANCELED and no file.
 */
package com.valvirix.sactin.TempExam

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Makes a PDF from images the user picks, one page per image, in the cache folder, and returns
 * its content Uri as the String extra "pdf_uri".
 */
class CreatePDFActivity : AppCompatActivity() {

    /**
     * Request code sent with the picker intent.
     */
    val PICK_IMAGES = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, so a recreated activity does not open a second picker. The
        // pending result is still delivered to the new instance.
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // With several images allowed, the picker may answer with clip data instead of a
            // single data Uri, which is why both are read below.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(intent, PICK_IMAGES)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Several images come as clip data, a single one as the data Uri.
        val images = ArrayList<Uri>()
        val clipData = data?.clipData
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) {
                images.add(clipData.getItemAt(i).uri)
            }
        } else {
            data?.data?.let { images.add(it) }
        }
        // The Uris are gathered first so a cancelled result and an empty pick share the same exit.
        if (resultCode != Activity.RESULT_OK || images.isEmpty()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // The millisecond timestamp gives each run its own file name, so an earlier PDF is not
        // overwritten while something may still read it.
        val file = File(cacheDir, "scan_" + System.currentTimeMillis() + ".pdf")
        val document = PdfDocument()
        for (image in images) {
            // An image that cannot be opened or decoded is skipped, so the PDF can have fewer
            // pages than the images picked.
            val bitmap = contentResolver.openInputStream(image)?.use { BitmapFactory.decodeStream(it) }
                ?: continue
            // Numbering from the pages written so far leaves no gaps when images are skipped. Page
            // size equals pixel size, so a 1200 x 1600 image gives a 1200 x 1600 page.
            val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, document.pages.size + 1).create()
            val page = document.startPage(pageInfo)
            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
            document.finishPage(page)
            // Safe to free the bitmap here because finishPage has already taken the drawn page
            // content.
            bitmap.recycle()
        }
        // Every image failed, so there is nothing to write.
        if (document.pages.isEmpty()) {
            document.close()
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        FileOutputStream(file).use { document.writeTo(it) }
        document.close()
        // getUriForFile throws if this authority or the cache folder is not set up for the
        // FileProvider.
        val uri = FileProvider.getUriForFile(this, "com.valvirix.sactin.lfskpuram.provider", file)
        setResult(Activity.RESULT_OK, Intent().putExtra("pdf_uri", uri.toString()))
        finish()
    }
}
