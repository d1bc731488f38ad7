/*
 * Lets the user compose a new notice from a title, a rich-text description and uploaded
 * attachments, then hands it to the next screen. The description is a Quill delta JSON string kept
 * in the companion `description`, which outlives any single fragment instance. It is shown in a
 * WebView that loads a local asset page and receives the delta through `javascript:setData(...)`
 * calls. A tap on that view opens the editor activity, and when the editor returns OK the view is
 * redrawn from `description`. Attachments go from the options menu through a bottom sheet and a
 * picker into `onActivityResult`, then `setAttachment` uploads them and `setValues` redraws the
 * list. The Next button packs everything into a `NewNoticeModel` on the activity-scoped
 * `NoticeViewModel`.
 */
package com.valvirix.sactin.NoticeNew

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvirix.sactin.Common.PermissionUtil
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Homework.Teacher.ChooseAttachmentTypeBottomSheet
import com.valvirix.sactin.Homework.UploadToS3DialogFragment
import com.valvirix.sactin.R
import com.valvirix.sactin.School.PhotoFullPopupWindow
import com.valvirix.sactin.TempExam.CreatePDFActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

class CreateNewNoticeFragment : Fragment() {
    /**
     * Scoped to the host activity, so the screen reached by Next reads the same notice object set
     * here.
     */
    lateinit var viewModel: NoticeViewModel
    /**
     * Request codes 0, 5233, 100, 111 and 1 are all different, so `onActivityResult` can tell
     * which launcher a result belongs to.
     */
    var CAMERA_REQUEST_CODE = 0
        private set
    val SCAN_DOC = 5233
    val REQ_CODE = 100
    val FILE_CHOOSE_REQ_CODE = 111
    val GALLERY_REQUEST_CODE = 1
    private var listener: NoticeNewAttachmentAdapter.OnListClickListener? = null
    var mAdapter: NoticeNewAttachmentAdapter? = null
    /**
     * Written only by `getFileName`.
     */
    private var attachmentFileName: String = ""
    private var attachmentUri: Uri? = null
    /**
     * Where the camera is told to write its photo. It is read back when the result arrives,
     * because that branch uses this field and not the returned intent.
     */
    private var photoTempUri: Uri? = null
    var uploaded_url=""
    /**
     * Remote paths of finished uploads, in upload order. The adapter is built over this same list,
     * and Next serialises it with Gson into a JSON array string.
     */
    var uploaded_attachments:ArrayList<String> = arrayListOf()
    lateinit var mNotice:NewNoticeModel


    companion object {
         /**
          * The default delta holds only a newline, and `setDescription` treats that value as
          * empty. Because it lives in the companion, `onDestroy` resets it so the next instance
          * starts blank.
          */
         var description: String = "{\"ops\":[{\"insert\":\"\\n\"}]}"
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, `onCreateOptionsMenu` and `onOptionsItemSelected` would not be called for
        // this fragment.
        setHasOptionsMenu(true)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_new_notice, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(NoticeViewModel::class.java)

        (activity?.findViewById<Toolbar>(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout))?.setTitle("Create")
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).setBackgroundColor(Color.TRANSPARENT)
        // JavaScript must be on because the description is pushed into the page through
        // `javascript:` URLs in `setDescription`.
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).settings.setAppCacheEnabled(true)
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).settings.setAppCachePath(requireActivity().getCacheDir()?.getPath())
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).settings.setCacheMode(WebSettings.LOAD_DEFAULT)
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).settings.allowFileAccess = true
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).settings.allowContentAccess = true
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).settings.domStorageEnabled = true
        // This client calls `setDescription` again when the asset page finishes loading, so the
        // delta is re-applied once the page is present.
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).webViewClient = MyWebViewClient()
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).webChromeClient = WebChromeClient()
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).loadUrl("file:///android_asset/quill_view.html")
        val gestureDetector = GestureDetector(context,GestureListener())
        // A tap on the preview opens the editor
        requireView().findViewById<WebView>(R.id.webViewNoticeDescription).setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
        // This first call may run before the page has loaded, and `MyWebViewClient` repeats it
        // afterwards.
        setDescription(description)
        requireView().findViewById<FloatingActionButton>(R.id.fabNext).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                val title =requireView().findViewById<EditText>(R.id.editTextTitle).text.toString()
                  // Only a non-empty title and a non-empty `description` lead to navigation. An
                  // empty title shows an error on the field, and an empty description shows a
                  // toast.
                  if(title.isEmpty()){
                      requireView().findViewById<EditText>(R.id.editTextTitle).setError("Please enter a title")
                     requireView().findViewById<EditText>(R.id.editTextTitle).requestFocus()
                      requireView().findViewById<FloatingActionButton>(R.id.fabNext).isEnabled=true
                  } else if (description.isEmpty()){
                      Toast.makeText(context, "Please enter description", Toast.LENGTH_SHORT).show()
                  }else{
                      findNavController().navigate(R.id.action_createNewNoticeFragment_to_selectUserNewNoticeFragment)
                  }
                // This runs after every branch above, so the view model gets the current title,
                // description and attachments even when validation stopped navigation.
                val notice_id = 0
                // Attachments travel as one JSON string, for example
                // `["S1/Notifications/NN_1234.pdf"]`.
                val notice = NewNoticeModel(notice_id,title, description,"","","",Gson().toJson(uploaded_attachments),"","","")
                viewModel.setNewNotice(notice)
            }

        })


    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_create_new_notice,menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * A real delta is passed to the page unchanged. An empty string or the one-newline default
     * shows a grey italic "Add description" placeholder instead. Only the view changes, so
     * `description` keeps its value and the editor still receives the real text.
     */
    fun setDescription(description: String) {
            if (description.isNotEmpty() && description != "{\"ops\":[{\"insert\":\"\\n\"}]}") {
                requireView().findViewById<WebView>(R.id.webViewNoticeDescription)?.loadUrl("javascript:setData($description)")
            } else {
                val description = "{\"ops\":[{\"attributes\":{\"color\":\"#bbbbbb\",\"italic\":true},\"insert\":\"Add description\"},{\"insert\":\"\\n\\n\"}]}"
                requireView().findViewById<WebView>(R.id.webViewNoticeDescription)?.loadUrl("javascript:setData($description)")
            }

    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            setDescription(description)
        }
    }

   inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Opens the editor with the current delta as the `notice_description` extra.
            val intent = Intent(context, QuillEditorNoticeActivty::class.java)

            Log.d("description", description)
            intent.putExtra("notice_description", description)
            // The result comes back under `REQ_CODE`. `overridePendingTransition(0, 0)` removes
            // the switch animation.
            startActivityForResult(intent, REQ_CODE)
            requireActivity().overridePendingTransition(0, 0)
            // `SimpleOnGestureListener` returns false here, so the tap is not marked as consumed.
            return super.onSingleTapUp(e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        description = "{\"ops\":[{\"insert\":\"\\n\"}]}"
    }

    /**
     * Each call builds a new layout manager and adapter over `uploaded_attachments`, and it runs
     * after every finished upload.
     */
    fun setValues() {
        val layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )
                requireView().findViewById<RecyclerView>(R.id.recycler_view_notice_attachment).layoutManager = layoutManager
        listener = object : NoticeNewAttachmentAdapter.OnListClickListener {
            override fun onListClick(item: String) {
                // The MIME type's first part decides the viewer. For example, "image/png" gives
                // "image", which opens the full-screen photo popup, while anything else goes to
                // `openAttachement`.
                if (SMSUtils.getMimeType(item).split("/")[0] == "image") {
                    PhotoFullPopupWindow(
                        context, R.layout.popup_photo_full, requireView().findViewById<LinearLayout>(R.id.linearLayout5),
                        item, null, null
                    )
                } else {
                    openAttachement(item)
                }
            }

        }
        mAdapter = NoticeNewAttachmentAdapter(uploaded_attachments, listener!!)
        requireView().findViewById<RecyclerView>(R.id.recycler_view_notice_attachment) .adapter = mAdapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.onBackPressed()
            // The bottom sheet opens only when both camera and storage permissions are already
            // held. Otherwise the call falls through and returns false.
            R.id.action_attachment -> if (PermissionUtil.hasPermission(
                    context as Activity, Manifest.permission.CAMERA
                ) && PermissionUtil.hasPermission(
                    context as Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                val bottomSheet = ChooseAttachmentTypeBottomSheet.newInstance(object :
                    ChooseAttachmentTypeBottomSheet.Listener {
                    override fun onDocumentClicked() {
                        document()
                    }

                    override fun onGalleryClicked() {
                        gallery()
                    }

                    override fun onCameraClicked() {
                        camera()
                    }

                    override fun onScanClicked() {
                        createPdf()
                    }
                })
                // `fragmentManager` is null while the fragment is detached, and then the sheet is
                // not shown.
                fragmentManager?.let { bottomSheet.show(it, "dialog") }

                return true
            }
        }

        return false
    }

    private fun document() {
        // Any MIME type is allowed, and `CATEGORY_OPENABLE` limits the choices to content that can
        // be opened as a stream.
        var intent: Intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(Intent.createChooser(intent, "Select a file"), FILE_CHOOSE_REQ_CODE)
    }

    fun createPdf(){
        var intent = Intent(activity,CreatePDFActivity::class.java)
        startActivityForResult(intent,SCAN_DOC)
    }

    private fun gallery() {
        val pickPhoto = Intent(
            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(pickPhoto, GALLERY_REQUEST_CODE)
    }

    private fun camera() {
        // The URI is saved before launch so the camera branch of `onActivityResult` can find the
        // photo.
        photoTempUri = SMSUtils.getUri(context, "Images")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoTempUri)
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are dropped, and each branch below also requires `RESULT_OK`.
        if(resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK) {
                setDescription(description)
            } else if(requestCode==FILE_CHOOSE_REQ_CODE && resultCode == Activity.RESULT_OK){
                // When `checkFilesize` reports the picked file over the 300 limit, only the toast
                // is shown and nothing is uploaded.
                if (context?.let { SMSUtils.checkFilesize(data?.getData(), it, 300) }!!) {
                    Toast.makeText(context, "Document Size must be less than 300 Mb", Toast.LENGTH_SHORT).show()
                }else{
                    var file_uri = data?.getData()
                    if(file_uri!=null) {
                        setAttachment(file_uri, false)
                    }
                }
            } else if(requestCode == CAMERA_REQUEST_CODE && resultCode== Activity.RESULT_OK){
                // The camera result is read from `photoTempUri`, not from `data`.
                if(photoTempUri!=null){
                    setAttachment(photoTempUri!!,true)
                }
            } else if(requestCode == GALLERY_REQUEST_CODE && resultCode== Activity.RESULT_OK){
                var img_uri = data?.getData()
                if(img_uri!=null) {
                    setAttachment(img_uri, true)
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == SCAN_DOC) {
                // `CreatePDFActivity` returns its file as a URI string in the `pdf_uri` extra.
                val fileUri: Uri = Uri.parse(data!!.getStringExtra("pdf_uri"))
                setAttachment(fileUri,false)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun setAttachment(
        uri: Uri,
        isphoto: Boolean
    ) {
        // Kept in a field so the path building below can read the file's extension from it.
        attachmentUri = uri
        val uploadToS3DialogFragment = UploadToS3DialogFragment(object :
            UploadToS3DialogFragment.OnDialogClickListener {
            // Each success appends the remote path, rebuilds the list and refreshes the adapter.
            // Cancel and error leave the list as it was.
            override fun onUploadComplete(uploaded_path: String) {
                uploaded_attachments.add(uploaded_path)
                uploaded_url=uploaded_path
                setValues()
                mAdapter?.notifyDataSetChanged()
            }
            override fun onUploadCancelled() {

            }

            override fun onUploadError() {

            }
        })
        // The name combines the prefix, the current millis and the URI's extension. For example,
        // "NN_1234.pdf" becomes "<school id>/Notifications/NN_1234.pdf" on the next step.
        var upload_path =
            "NN_" + System.currentTimeMillis() + "." + context?.let { SMSUtils.getExtensionFromUri(it, attachmentUri!!) }
        upload_path =
            SMSUtils.getSchool_Id() + "/" + "Notifications" + "/" + upload_path
        Log.d("file name", upload_path)
        var bundle = Bundle()
        // The dialog takes both the local source and the remote destination from its arguments.
        bundle.putString("file_uri", attachmentUri.toString())
        bundle.putString("upload_path", upload_path)
        uploadToS3DialogFragment.setArguments(bundle)
        uploadToS3DialogFragment.show(
            requireActivity().supportFragmentManager,
            "UploadtoS3"
        )
    }

    /**
     * The intent's type comes from the path's MIME type.
     */
    private fun openAttachement(url:String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(
                Uri.parse(url), SMSUtils.getMimeType(
                    url
                )
            )
        // A chooser with `FLAG_ACTIVITY_NEW_TASK` is tried first. If starting it throws, the plain
        // view intent is started instead.
        try {
            val intent2 = Intent.createChooser(intent,"open")
            intent2.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent2)
        } catch (e: Exception) {
         startActivity(intent)
        }
    }


    /**
     * For `content` URIs the name comes from the provider's `DISPLAY_NAME` column. Otherwise, or
     * when that yields null, the last path segment is used. For example,
     * `/storage/docs/report.pdf` gives `report.pdf`, and the result is also saved in
     * `attachmentFileName`.
     */
    fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor: Cursor? = requireActivity().getContentResolver().query(uri, null, null, null, null)
            try {
                if (cursor!=null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            } finally {
                cursor!!.close()
            }
        }
        if (result == null) {
            result = uri.path
            val cut: Int = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        attachmentFileName = result
        return result
    }


}
