/*
 * Collects one exam question (number, mark, text, descriptive or objective type with a list of
 * options, and an optional image from the camera, the gallery or a drawing pad) and posts it to
 * the server for the paper given in the arguments. Tapping Save disables the menu item and calls
 * uploadAndSave, which validates the form, uploads any image not yet uploaded through
 * UploadToS3DialogFragment, and then calls addQuestion to send the Retrofit request. On success
 * the screen pops off the back stack. The fields attachmentUri, photoTempUri, uploaded_url and
 * optionsAdapter are shared across these steps. Validation failures, upload errors and server
 * replies each re-enable the Save item.
 */
package com.valvirix.sactin.OnlineExam

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.PermissionUtil
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Common.SharedPrefManager
import com.valvirix.sactin.Homework.UploadToS3DialogFragment
import com.valvirix.sactin.R
import com.valvirix.sactin.School.PhotoFullPopupWindow
import com.valvirix.sactin.Student.StudentModel

import es.dmoral.toasty.Toasty

import org.json.JSONArray

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Because onCreate sets retainInstance, this object and its fields survive configuration changes
 * while its view is rebuilt, so the wiring in onActivityCreated runs again on each new view.
 */
class AddQuestionFragment : Fragment(){
    /**
     * onActivityResult tells results apart only by request code, so this value,
     * CAMERA_REQUEST_CODE (0) and WRITE_REQ_CODE (123) must stay distinct.
     */
    val GALLERY_REQUEST_CODE = 1
    var CAMERA_REQUEST_CODE = 0
        private set
    private val WRITE_REQ_CODE = 123
    /**
     * The reduced copy of the chosen image, used for the preview, the full-size popup and the
     * upload. Null means no image, and only then must the question text be non-empty.
     */
    private var attachmentUri: Uri? = null
    /**
     * The camera writes its photo here. It is stored in the saved state and read back in
     * onActivityCreated, so a recreated fragment can still find the capture when the result
     * arrives.
     */
    private var photoTempUri: Uri? = null
    /**
     * Filled from the "question" argument, whose presence also switches the screen into edit mode.
     */
    private var mQuestion: QuestionModel? = null
    private var isEdit = false
    /**
     * Stays 0 when the "question_paper_id" argument is absent, and is sent as the paper id in
     * createQuestion.
     */
    private var question_paper_id = 0
    private var optionsAdapter: OptionsAdapter? = null
    /**
     * Remote path returned by the upload dialog. An empty value means the current attachment has
     * not been uploaded. After an upload succeeds but the server rejects the question, a second
     * Save skips the upload and reuses this path.
     */
    var uploaded_url = ""


    companion object {
        /**
         * Returns a fragment with no arguments, which onActivityCreated treats as add mode with
         * paper id 0.
         */
        fun newInstance(): AddQuestionFragment {
            return AddQuestionFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This keeps attachmentUri, uploaded_url and the options adapter alive across rotation,
        // while photoTempUri also goes through the saved-state bundle.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_add_question, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // All view wiring lives here rather than in onCreateView because it uses requireView and
        // the host activity's toolbar, both available by this point.
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            photoTempUri = savedInstanceState.getParcelable("photoTempUri")
        }
        if (arguments != null) {
            // A "question" argument means edit mode, which changes the toolbar title.
            if (requireArguments().containsKey("question")) {
                mQuestion = requireArguments().getSerializable("question") as QuestionModel
                isEdit = true
            }
            // When present, the number is copied into the field as it is; for example, 4 shows as
            // "4".
            if(requireArguments().containsKey("last_question_number")){
                requireView().findViewById<EditText>(R.id.editTextQuestionNumber).setText(
                    requireArguments().getInt("last_question_number" , 0).toString()
                )
            }
            if (requireArguments().containsKey("question_paper_id")) {
                question_paper_id = requireArguments().getInt("question_paper_id", 0)
            }
        }

        (activity?.findViewById(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout) as Toolbar?)?.subtitle = ""

        if (isEdit) {
            (activity?.findViewById(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout) as Toolbar?)?.title = "Edit Question"
        } else {
            (activity?.findViewById(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout) as Toolbar?)?.title = "Add Question"
        }

        // Only in add mode does the mark field get focus and an implicit request for the soft
        // keyboard.
        if (!isEdit) {
            requireView().findViewById<EditText>(R.id.editTextMark)?.requestFocus()
            requireView().findViewById<EditText>(R.id.editTextMark)?.performClick()
            val imm: InputMethodManager? =
                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm?.showSoftInput(requireView().findViewById<EditText>(R.id.editTextMark), InputMethodManager.SHOW_IMPLICIT)
        }
        requireView().findViewById<LinearLayout>(R.id.layoutWriteButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                openWritePad()
            }
        })
        requireView().findViewById<ImageView>(R.id.imageViewRemoveImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Both uris and the uploaded path are cleared, so a later save neither uploads,
                // sends nor previews the removed image.
                requireView().findViewById<FrameLayout>(R.id.layoutImage)?.visibility = View.GONE
                attachmentUri = null
                photoTempUri = null
                uploaded_url = ""
            }
        })
        // Both camera and storage permission must already be granted. This click only reports a
        // missing permission and does not request it.
        requireView().findViewById<LinearLayout>(R.id.layoutAddPhoto).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if (PermissionUtil.hasPermission(
                        activity as Activity,
                        android.Manifest.permission.CAMERA
                    ) && PermissionUtil.hasPermission(
                        activity as Activity,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    context?.let { showChooseDialog(it) }
                } else {
                    context?.let { Toasty.error(it, "Camera and Storage Permission Required", Toasty.LENGTH_SHORT).show() }
                }
            }
        })
        // The full-size popup opens only after an image has been attached.
        requireView().findViewById<ImageView>(R.id.imageViewImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                if (attachmentUri != null) {
                    PhotoFullPopupWindow(
                        activity as Context,
                        R.layout.popup_photo_full,
                        requireView().findViewById<ImageView>(R.id.imageViewImage),
                        "",
                        null,
                        attachmentUri
                    )
                }
            }
        })

        // Switching to descriptive only hides the options section and leaves entered options in
        // the adapter. addQuestion sends them only for the objective type.
        requireView().findViewById<RadioGroup>(R.id.radioGroupQuestionType).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup, i: Int) {
                if (i == R.id.radioDescriptive) {
                    requireView().findViewById<LinearLayout>(R.id.layoutOptions).visibility = View.GONE
                } else if (i == R.id.radioObjective) {
                    requireView().findViewById<LinearLayout>(R.id.layoutOptions).visibility = View.VISIBLE
                }
                // Focus moves from the text fields to the radio group before the keyboard is
                // hidden, so the keyboard is not reopened by a field that still has focus.
                requireView().findViewById<EditText>(R.id.editTextQuestionNumber)?.clearFocus()
                requireView().findViewById<EditText>(R.id.editTextMark)?.clearFocus()
                requireView().findViewById<EditText>(R.id.editTextQuestion)?.clearFocus()
                requireView().findViewById<RadioGroup>(R.id.radioGroupQuestionType)?.requestFocus()
                hideSoftKeyboard()
            }
        })

        setUpOptions()
    }

    /**
     * Wires the Add Option button and binds the options RecyclerView to a single adapter kept
     * across view rebuilds.
     */
    private fun setUpOptions(){
        requireView().findViewById<Button>(R.id.buttonAddOption).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                context?.let { showAddOptionDialog(it) }
                hideSoftKeyboard()
            }
        })

        // Turns off the RecyclerView's own nested scrolling inside the screen's layout.
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<RecyclerView>(R.id.recyclerViewOptions), false)
        // A retained instance keeps its adapter, so options added before a rotation stay listed.
        optionsAdapter = optionsAdapter ?:
            OptionsAdapter(
                ArrayList<OptionModel>()
            )


        requireView().findViewById<RecyclerView>(R.id.recyclerViewOptions).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewOptions).adapter = optionsAdapter
    }

    /**
     * Shows a dialog with one text field. Non-empty text is appended to optionsAdapter and the
     * dialog closes; empty text sets an error and keeps the dialog open. The text is not trimmed,
     * so a single space counts as an option.
     */
    fun showAddOptionDialog(context: Context) {
        val mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_option, null)
        val mAlertDialog: AlertDialog = AlertDialog.Builder(context).setView(mDialogView).create()
        // Setting the soft input mode and clearing these flags lets the EditText inside the
        // AlertDialog bring up the keyboard. window is non-null here because create() has already
        // run.
        mAlertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        mAlertDialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        mAlertDialog.show()
        mDialogView.findViewById<EditText>(R.id.editTextOption).requestFocus()
        // The keyboard follows the option field's focus: it is shown when the field gains focus
        // and hidden when it loses focus.
        mDialogView.findViewById<EditText>(R.id.editTextOption)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(p0: View?, p1: Boolean) {
                    if (!p1) {
                        val imm: InputMethodManager =
                            mDialogView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(mDialogView.windowToken, 0)
                    } else {
                        val imm: InputMethodManager =
                            mDialogView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(
                            mDialogView.findViewById(R.id.editTextOption),
                            InputMethodManager.SHOW_IMPLICIT
                        )

                    }

                }

            })
        mDialogView.findViewById<Button>(R.id.buttonAdd).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val option = mDialogView.findViewById<EditText>(R.id.editTextOption).text.toString()
                if (option.isNotEmpty()) {
                    optionsAdapter?.addOption(OptionModel(option))
                    mAlertDialog.dismiss()
                } else {
                    mDialogView.findViewById<EditText>(R.id.editTextOption).error = "Please Type Something"
                    mDialogView.findViewById<EditText>(R.id.editTextOption).requestFocus()
                }
            }
        })

        }

    /**
     * For a content URI this asks the resolver for the display-name column. If that gives nothing,
     * or the scheme is not content, it falls back to the part of the URI path after the last
     * slash, so "/storage/pics/a.jpg" yields "a.jpg".
     */
    fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        if (uri.scheme.equals("content")) {
            val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            } finally {
                cursor!!.close();
            }
        }
        if (result == null) {
            result = uri.getPath()
            // lastIndexOf returns -1 when there is no slash, and then the whole path is kept as
            // the name.
            var cut: Int? = result!!.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut!! + 1);
            }
        }
        return result;
    }

    /**
     * Reads the form again and posts it. Type 2 is descriptive and type 1 is objective, and the
     * type stays 2 if neither radio button is checked. For objective questions the options are
     * sent as a JSON array string; for example, options A and B become ["A","B"]. Otherwise an
     * empty string is sent.
     */
    private fun addQuestion(menuItem: MenuItem){
        val question = requireView().findViewById<EditText>(R.id.editTextQuestion).text.toString().trim()
        val questionNumber = requireView().findViewById<EditText>(R.id.editTextQuestionNumber).text.toString().trim()
        val qMark = requireView().findViewById<EditText>(R.id.editTextMark).text.toString().trim()
        var type = 2
        var optionsJson = ""
        if(requireView().findViewById<RadioGroup>(R.id.radioGroupQuestionType).checkedRadioButtonId == R.id.radioDescriptive){
            type = 2
        }else if(requireView().findViewById<RadioGroup>(R.id.radioGroupQuestionType).checkedRadioButtonId == R.id.radioObjective){
            type = 1

            val mOptionList : ArrayList<String> = optionsAdapter!!.options
            optionsJson = JSONArray(mOptionList).toString()

        }

        // The progress bar is hidden again in both Retrofit callbacks.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        var retrofit: Retrofit? = null

        context?.let {
            retrofit =
                APIClient.getInstance()!!.getClient(it)
        }

        val service = retrofit!!.create<APIInterface>(APIInterface::class.java)
        val call = service.createQuestion(question_paper_id,questionNumber.toInt(),question,type,optionsJson,uploaded_url,qMark.toDouble())

        // The call runs asynchronously, and Retrofit on Android delivers these callbacks on the
        // main thread, so they may run after the user has left the screen.
        call.enqueue(object : Callback<APIInterface.Model.CreateQuestionResult> {
            override fun onResponse(
                call: Call<APIInterface.Model.CreateQuestionResult>,
                response: Response<APIInterface.Model.CreateQuestionResult>
            ) {
                menuItem.isEnabled = true
                // The view is null once the user has left this screen.
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.GONE
                // isSuccessful covers only HTTP 2xx codes.
                if (response.isSuccessful) {
                    context?.let {
                        Toasty.success(
                            it,
                            "Created Successfully !",
                            Toasty.LENGTH_SHORT,
                            true
                        ).show()
                    }
                    // Sets the static reload flag on QuestionPaperViewFragment before this screen
                    // is popped.
                    QuestionPaperViewFragment.setShouldReload(true)
                    // Navigation happens only while this fragment still has a view.
                    if (view != null) findNavController().popBackStack()
                } else {
                    // A 500 reply gets its own server-error message, and every other non-2xx code
                    // gets the generic failure message.
                    if (response.code() == 500) {
                        context?.let {
                            Toasty.error(
                                it,
                                "Server Error! Please Try again Later",
                                Toasty.LENGTH_SHORT,
                                true
                            ).show()
                        }
                    } else {
                        context?.let {
                            Toasty.error(
                                it,
                                "Failed to Create Online Exam",
                                Toasty.LENGTH_LONG,
                                true
                            ).show()
                        }
                    }
                }
            }

            // Retrofit calls this when no HTTP response was obtained or the response could not be
            // processed, for example on a network error.
            override fun onFailure(
                call: Call<APIInterface.Model.CreateQuestionResult>,
                t: Throwable
            ) {
                context?.let {
                    Toasty.error(
                        it,
                        R.string.no_network_message,
                        Toasty.LENGTH_SHORT,
                        true
                    ).show()
                }
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.GONE
                menuItem.isEnabled = true
            }
        })



    }

    /**
     * Checks run in this order: question number, mark, then question text or image, then options
     * when the type is objective. The first failing check shows its message, re-enables the Save
     * item and returns. A question with empty text but an attached image passes.
     */
    fun uploadAndSave(menuItem: MenuItem){
        val question = requireView().findViewById<EditText>(R.id.editTextQuestion).text.toString().trim()
        val questionNumber = requireView().findViewById<EditText>(R.id.editTextQuestionNumber).text.toString().trim()
        val qMark = requireView().findViewById<EditText>(R.id.editTextMark).text.toString().trim()
        if(questionNumber.isEmpty()){
            requireView().findViewById<EditText>(R.id.editTextQuestionNumber).error = "Please Enter Question Number"
            requireView().findViewById<EditText>(R.id.editTextQuestionNumber).requestFocus()
            menuItem.isEnabled = true
            return
        }

        if(qMark.isEmpty()){
            requireView().findViewById<EditText>(R.id.editTextMark).error = "Please Enter Mark"
            requireView().findViewById<EditText>(R.id.editTextMark).requestFocus()
            menuItem.isEnabled = true
            return
        }
        if (question.isEmpty() && attachmentUri == null) {
            Toast.makeText(context, "Question Cannot Be Empty !", Toast.LENGTH_SHORT).show()
            menuItem.isEnabled = true
            return
        }
        if(requireView().findViewById<RadioGroup>(R.id.radioGroupQuestionType).checkedRadioButtonId == R.id.radioObjective){
            if(optionsAdapter!!.options.size == 0){
                Toast.makeText(context, "Please Add Options For Objective Question !", Toast.LENGTH_SHORT).show()
                menuItem.isEnabled = true
                return
            }
        }
        // An upload runs only when an image is attached and uploaded_url is still empty, which
        // setAttachment guarantees for each new image.
        if (attachmentUri != null && uploaded_url.isEmpty() ){
            //generate filename from uploader id and timestamp
            //upload the file
            val mOnDialogClickListener = object : UploadToS3DialogFragment.OnDialogClickListener {
                // The returned path is stored before addQuestion runs, so addQuestion sends it as
                // the image path.
                override fun onUploadComplete(uploaded_path: String) {
                    uploaded_url = uploaded_path
                    addQuestion(menuItem)
                }

                // Both upload error and cancellation leave uploaded_url empty, so the next Save
                // tries the upload again.
                override fun onUploadError() {
                    Toast.makeText(context, "Upload Failed !", Toast.LENGTH_SHORT).show()
                    menuItem.isEnabled = true
                }

                override fun onUploadCancelled() {
                    Toast.makeText(context, "Upload Failed", Toast.LENGTH_SHORT).show()
                    menuItem.isEnabled = true
                }
            }
            var uploadDialog = UploadToS3DialogFragment(mOnDialogClickListener)
            // Builds names of the form QUES_<user id>_<current millis>.<extension of the
            // attachment>.
            val upload_filename =
                "QUES_${context?.let { SharedPrefManager.getInstance(it).user.id  }}_${System.currentTimeMillis()}.${context?.let {
                    SMSUtils.getExtensionFromUri(it,
                        attachmentUri!!
                    )
                }}"
            // The upload path is the school id, then online_exams/questions/, then the file name.
            val upload_path = SMSUtils.getSchool_Id() + "/online_exams/questions/" + upload_filename

            Log.d("file name", upload_path)

            val bundle = Bundle()
            bundle.putString("file_uri", attachmentUri.toString())
            bundle.putString("upload_path", upload_path) // storage path of the file e.g "ABC/abc.PNG"
            uploadDialog.arguments = bundle
            // The dialog is shown with childFragmentManager, so it belongs to this fragment.
            uploadDialog.show(childFragmentManager, "UploadtoS3")
        }else{
            // With no image, or with an image already uploaded, the question is posted directly.
            addQuestion(menuItem)
        }



    }

    private fun showChooseDialog(context: Context) {
        val pictureDialogItems =
            arrayOf<CharSequence>("Camera", "Gallery")
        val mDialog = AlertDialog.Builder(context)
        mDialog.setTitle("Add Attachment")
        // The item index matches the order of pictureDialogItems: 0 opens the camera and 1 opens
        // the gallery.
        mDialog.setItems(pictureDialogItems) { dialog: DialogInterface, which: Int ->
            when (which) {
                0 -> camera()
                1 -> gallery()
            }
        }
        val mAlertDialog = mDialog.create()
        mAlertDialog.show()
    }
    private fun gallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY_REQUEST_CODE)
    }
    private fun camera() {
        // photoTempUri must be set before launch, because with EXTRA_OUTPUT the camera writes to
        // that URI and the result handler reads the URI, not the returned intent.
        photoTempUri = SMSUtils.getUri(context, "Images")
        val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoTempUri)
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE)
    }
    /**
     * Clearing uploaded_url marks the new image for upload. The URI is then replaced with the
     * reduced copy from saveReducedPhotoToFile, and that copy is what gets previewed and uploaded.
     */
    fun setAttachment(context: Context, uri: Uri) {
        attachmentUri = uri
        uploaded_url = ""
        attachmentUri = SMSUtils.saveReducedPhotoToFile(context, attachmentUri)
         requireView().findViewById<ImageView>(R.id.imageViewImage)?.setImageURI(attachmentUri)
        requireView().findViewById<FrameLayout>(R.id.layoutImage)?.visibility = View.VISIBLE
    }
    /**
     * Results are handled only with RESULT_OK and are routed by request code: camera, gallery, or
     * drawing pad.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
                if (photoTempUri != null) {
                    context?.let { setAttachment(it, photoTempUri!!) }
                }
            } else if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
                var photoUri: Uri? = null
                if (data != null) {
                    // The gallery returns the picked image's URI in the intent's data. When there
                    // is no intent or no URI, nothing changes.
                    photoUri = data.data
                }
                if (photoUri != null) {
                    context?.let { setAttachment(it, photoUri) }
                }
            }
            else if (requestCode == WRITE_REQ_CODE && resultCode == RESULT_OK) {
                // The drawing pad returns a Bitmap in the "drawing" extra. It is written to the
                // cache and then goes through setAttachment like any other image.
                val bitmap = data?.getParcelableExtra<Parcelable>("drawing") as Bitmap
                context?.let {
                    setAttachment(it, SMSUtils.saveBitmapImageToCache(it, bitmap))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only photoTempUri goes into the bundle; the other fields rely on the retained instance.
        outState.putParcelable("photoTempUri", photoTempUri)
    }

    /**
     * Any earlier write-pad dialog with the same tag is removed before a new one is shown, so only
     * one exists. This fragment is set as its target with WRITE_REQ_CODE, the code
     * onActivityResult matches for a drawing.
     */
    private fun openWritePad() {
        val ft: FragmentTransaction = requireFragmentManager().beginTransaction()
        val prev: Fragment? = requireFragmentManager().findFragmentByTag("dialogwritepad")
        if (prev != null) {
            ft.remove(prev)
        }
        val newFragment: DialogFragment = DialogWritePad()
        newFragment.setTargetFragment(this@AddQuestionFragment, WRITE_REQ_CODE)
        newFragment.show(ft, "dialogwritepad")
    }


     /**
      * This does nothing without a view, since the window token comes from the view.
      */
     private fun hideSoftKeyboard() {
         if (view != null) {
             val inputMethodManager: InputMethodManager =
                 requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
             inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)
         }
     }



    /**
     * Hides the keyboard when the screen stops, so it does not stay open over the next screen.
     */
    override fun onStop() {
        if (view != null) {
            hideSoftKeyboard()
        }
        super.onStop()
    }







    interface OnListClickListener{
        fun onListClick(item : StudentModel)
    }

    /**
     * This is called only because onActivityCreated calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_question, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            // The Save item is disabled at once so repeated taps cannot start a second validation,
            // upload or request; the validation, upload and response handlers turn it back on.
            item.isEnabled = false
            uploadAndSave(item)

        }
        return super.onOptionsItemSelected(item)


    }
}
