/*
 * Lets the user choose who receives a notice, then sends it. The notice's title, description and
 * attachment link are already held in the activity-scoped NoticeViewModel. Tab 0 shows three role
 * rows that toggle flags and check icons. Tab 1 fetches class-division pairs from the server into
 * a RecyclerView backed by NewSelectListAdapter, and fetches again each time that tab is selected.
 * The Done menu item first runs an upload dialog when an attachment uri is held and no upload url
 * is stored yet; otherwise it goes straight to createNewNotice, which turns the current tab's
 * choices into a recipient string and permission level, posts the notice with today's date, and
 * pops two back-stack entries on success.
 */
package com.valvirix.sactin.NoticeNew

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Common.SharedPrefManager
import com.valvirix.sactin.Homework.UploadToS3DialogFragment
import com.valvirix.sactin.R
import com.valvirix.sactin.Student.ClassModel
import com.valvirix.sactin.Student.DivisionModel
import com.valvirix.sactin.VoiceMessage.ListItemModel
import com.google.android.material.tabs.TabLayout

import es.dmoral.toasty.Toasty

import java.util.ArrayList
import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every setup method and callback finds views through requireView() or view, so they only work
 * while the fragment's view exists; the network callbacks check for a missing view before touching
 * the screen.
 */
class SelectUserNewNoticeFragment : Fragment() {


    lateinit var classes: List<ClassModel>
    lateinit var divisions: List<DivisionModel>

    lateinit var viewModel: NoticeViewModel
    /**
     * Null until onCreateOptionsMenu runs; every use goes through ?., so a call made before the
     * menu exists does nothing.
     */
    var doneMenu: MenuItem? = null

    var title = ""
    var description = ""

    var video_url = ""




    /**
     * Backing list handed to NewSelectListAdapter; getClassesDivisions clears and refills it, so
     * it only ever holds rows from the latest fetch.
     */
    var mValues: ArrayList<ListItemModel> = ArrayList()
    private var mAdapter: NewSelectListAdapter? = null

    /**
     * Each flag mirrors whether its role's check icon is visible; showRoleChooser hides all three
     * icons and resets all three flags to false together.
     */
    private var isParentChecked = false
    private var isTeacherChecked = false
    private var isStaffChecked = false

    private var attachmentUri: Uri? = null
    private var photoTempUri: Uri? = null
    private var attachmentFileName: String = ""
    /**
     * Empty until an upload completes; once it is set, later Done taps skip the upload dialog and
     * send straight away.
     */
    var uploaded_url ="";




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, Android never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_choose_user_new_notice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.findViewById<Toolbar>(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout)
            ?.setNavigationOnClickListener { activity?.onBackPressed() }

        activity?.findViewById<Toolbar>(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout)
            ?.title = "Choose User"


        // Scoped to the activity, so this instance is shared with other fragments of the same
        // activity rather than owned by this one; createNewNotice reads the notice's content from
        // it.
        viewModel = ViewModelProvider(requireActivity()).get(NoticeViewModel::class.java)

        // The adapter is attached before any fetch, and setupRoleChoose puts the screen into the
        // tab-0 state; adding the tab listener does not fire it for the tab that is already
        // selected.
        setupRecyclerView()
        setupRoleChoose()

        requireView().findViewById<TabLayout>(R.id.tabLayout)?.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    when (it.position) {
                        0 -> {
                            // Returning to the role tab clears earlier role picks rather than
                            // restoring them.
                            showRoleChooser()
                        }
                        1 -> {
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewList).visibility =
                                View.VISIBLE
                            requireView().findViewById<NestedScrollView>(R.id.layout_rolewise).visibility =
                                View.GONE

                            // Every switch to this tab fetches again; reselecting the same tab
                            // does nothing because onTabReselected is empty.
                            getClassesDivisions()
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })


    }

    /**
     * Shows the role panel with no role checked and hides the class list, so the flags and icons
     * start out in step.
     */
    private fun showRoleChooser() {
        requireView().findViewById<ImageView>(R.id.imageViewParentsCheck).visibility =
            View.GONE
        requireView().findViewById<ImageView>(R.id.imageViewTeachersCheck).visibility =
            View.GONE
        requireView().findViewById<ImageView>(R.id.imageViewStaffsCheck).visibility =
            View.GONE

        requireView().findViewById<NestedScrollView>(R.id.layout_rolewise).visibility =
            View.VISIBLE

        requireView().findViewById<RecyclerView>(R.id.recyclerViewList).visibility =
            View.GONE

        isParentChecked = false
        isTeacherChecked = false
        isStaffChecked = false

        requireView().findViewById<RecyclerView>(R.id.recyclerViewList).visibility =
            View.GONE
    }

    private fun setupRoleChoose() {
        showRoleChooser()
        // Each row flips its flag and shows or hides the matching icon, so flag and icon stay in
        // step; two taps on the parents row, for example, return it to unchecked.
        requireView().findViewById<ConstraintLayout>(R.id.layout_parents)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    isParentChecked = !isParentChecked
                    if (isParentChecked) {
                        requireView().findViewById<ImageView>(R.id.imageViewParentsCheck).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.imageViewParentsCheck).visibility =
                            View.GONE
                    }
                }
            })

        requireView().findViewById<ConstraintLayout>(R.id.layout_teachers)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    isTeacherChecked = !isTeacherChecked
                    if (isTeacherChecked) {
                        requireView().findViewById<ImageView>(R.id.imageViewTeachersCheck).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.imageViewTeachersCheck).visibility =
                            View.GONE
                    }
                }
            })

        requireView().findViewById<ConstraintLayout>(R.id.layout_staffs)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    isStaffChecked = !isStaffChecked
                    if (isStaffChecked) {
                        requireView().findViewById<ImageView>(R.id.imageViewStaffsCheck).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<ImageView>(R.id.imageViewStaffsCheck).visibility =
                            View.GONE
                    }
                }
            })


    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_create_new_notice_done, menu)
        // Kept so the Done handler and the request callbacks can hide the item and show it again.
        doneMenu = menu.findItem(R.id.action_done)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Back is handled, but false is still returned here, as for every item other than
            // Done.
            android.R.id.home -> {
                activity?.onBackPressed()
            }
            R.id.action_done -> {

                // Hidden to stop a second tap from starting a second upload or request; each
                // upload or request outcome shows it again.
                doneMenu?.isVisible = false


                // The upload runs only when an attachment uri is held and no url is stored from an
                // earlier upload; otherwise the notice is sent at once.
                if (attachmentUri != null && uploaded_url.length <= 0) {

                    val listener = object : UploadToS3DialogFragment.OnDialogClickListener {
                        // Only a completed upload stores the path and sends the notice; an error
                        // or a cancel just restores Done so the user can tap again to retry.
                        override fun onUploadComplete(uploaded_path: String) {
                            doneMenu?.isVisible = true
                            uploaded_url = uploaded_path
                            createNewNotice()
                        }

                        override fun onUploadError() {
                            doneMenu?.isVisible = true
                        }

                        override fun onUploadCancelled() {
                            doneMenu?.isVisible = true
                        }
                    }

                    val dialog = UploadToS3DialogFragment(listener)

                    // The name is "HW_", the user id, "_", the current epoch millis, ".", then the
                    // uri's extension; for example, user 42 at millis 1000 with a pdf gives
                    // HW_42_1000.pdf.
                    val fileName =
                        "HW_" + context?.let {
                            SharedPrefManager.getInstance(it)
                                .getUser()
                                .getId()
                        } + "_" + System.currentTimeMillis() + "." + context?.let {
                            SMSUtils.getExtensionFromUri(
                                it,
                                attachmentUri!!
                            )
                        }
                    // The upload key is the school id, then /homework/questions/, then that file
                    // name.
                    val uploadToPath = SMSUtils.getSchool_Id() + "/homework/questions/" + fileName


                    Log.d("file name", uploadToPath)
                    val bundle = Bundle()
                    bundle.putString("file_uri", attachmentUri.toString())
                    bundle.putString("upload_path", uploadToPath)
                    dialog.setArguments(bundle)
                    fragmentManager?.let { it1 -> dialog.show(it1, "UploadtoS3") }

                } else {
                    createNewNotice()
                }

                return true
            }
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the tab listener registered in onViewCreated, if the view can still be reached.
        view?.findViewById<TabLayout>(R.id.tabLayout)?.clearOnTabSelectedListeners()
    }

    private fun setupRecyclerView() {
        // Both callbacks do nothing; createNewNotice later reads the selection from the adapter's
        // selectedList instead of tracking it here.
        val mListner = object : OnListClickListener {
            override fun onCheckChanged() {}
            override fun onListClick(item: ListItemModel?) {}
        }
        mAdapter = NewSelectListAdapter(mValues, mListner)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewList)?.apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerViewList)?.apply {
            adapter = mAdapter
        }
    }

    private fun getClassesDivisions() {
        // Old rows are cleared and the adapter is notified before the request, so stale classes
        // vanish while the new ones load.
        mValues.clear()
        mAdapter?.notifyDataSetChanged()
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewNoData)?.visibility =
            View.GONE
        val retrofit = activity?.let { APIClient.getInstance()!!.getClient(it) }
        val service = retrofit!!.create(APIInterface::class.java)
        val call = service.getCompleteClasses()
        call?.enqueue(object : Callback<APIInterface.Model.GetClassDivisionResult?> {
            override fun onResponse(
                call: Call<APIInterface.Model.GetClassDivisionResult?>,
                response: Response<APIInterface.Model.GetClassDivisionResult?>
            ) {
                // The answer may arrive after the view is destroyed; returning early keeps
                // requireView() from throwing.
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                if (response.isSuccessful) {
                    val model = response.body()
                    // One row per class-division pair, labelled as class name, a space, then
                    // division name (e.g. "10 A"), using the class id and starting unchecked. An
                    // earlier request's rows, if it answered first, are replaced.
                    mValues.clear()
                    for (classModel in model!!.data) {
                        mValues.add(
                            ListItemModel(
                                classModel.id,
                                classModel.class_name + " " + classModel.division_name,
                                false
                            )
                        )
                    }
                    mAdapter?.setList(mValues)
                } else {
                    // A non-2xx answer leaves the list empty and shows the no-data text instead.
                    requireView().findViewById<TextView>(R.id.textViewNoData).visibility =
                        View.VISIBLE
                }
            }

            override fun onFailure(
                call: Call<APIInterface.Model.GetClassDivisionResult?>,
                t: Throwable
            ) {
                // When the activity is still attached, a failure hides the spinner, leaves the
                // list empty and shows the network-error toast.
                if (activity != null) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        View.GONE
                    Toasty.error(requireActivity(), R.string.no_network_message, Toasty.LENGTH_SHORT, true).show()
                }

            }
        })
    }

    private fun createNewNotice() {
        // Only the tab showing at send time counts, so picks made on the other tab are ignored; a
        // position of -1 falls to else and sends both strings empty.
        val selectedTab = requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
        var receipientsDesignation = ""
        var permissionLevel = ""
        when (selectedTab) {
            // Role-wise: comma-terminated role ids (parents 5, teachers 3, staff 15)
            0 -> {
                if (isParentChecked) {
                    // With parents and staff checked the result is "5,15,"; with nothing checked
                    // it is an empty string.
                    receipientsDesignation += "5,"
                }
                if (isTeacherChecked) {
                    receipientsDesignation += "3,"
                }
                if (isStaffChecked) {
                    receipientsDesignation += "15,"
                }
                permissionLevel = "1"
            }
            // Class-wise: selected class/division ids wrapped in commas
            1 -> {
                // Selected items a and b give ",a,b", using each element's string form; an empty
                // selection gives just ",".
                receipientsDesignation = ","
                for (listItemModel in mAdapter!!.selectedList) {
                    receipientsDesignation += "$listItemModel,"
                }
                permissionLevel = "2"


            }
            else -> {

            }
        }

        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        // Calendar.MONTH counts from 0, hence the +1. The parts are not zero-padded, so day 5 of
        // month 3 yields "5-3-" followed by the year, and that string is passed to
        // SMSUtils.changeDateFormat along with both patterns.
        val month = c[Calendar.MONTH] + 1
        val day = c[Calendar.DAY_OF_MONTH]
        val strTime = "$day-$month-$year"
        val date = SMSUtils.changeDateFormat("dd-MM-yyyy", "dd/MM/yyyy", strTime)

        // The spinner stays visible for the whole request; both callbacks hide it and show Done
        // again.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        val retrofit = context?.let { APIClient.getInstance()!!.getClient(it) }
        val service = retrofit!!.create(APIInterface::class.java)

        // Title, description and attachment link come from the shared view model; a null
        // attachment link throws at the !! before any request is made.
        service.createNewNotice(
            viewModel.getNewNotice().getTitle(),
            viewModel.getNewNotice().getDescription(),
            date,
            "",
            viewModel.getNewNotice().getAttachment_link()!!,
            permissionLevel,
            receipientsDesignation
        ).enqueue(object : Callback<APIInterface.Model.CreateNewNotice?> {
            override fun onResponse(
                call: Call<APIInterface.Model.CreateNewNotice?>,
                response: Response<APIInterface.Model.CreateNewNotice?>
            ) {
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                doneMenu?.isVisible = true
                if (response.isSuccessful) {
                    val model = response.body()
                    // A 2xx answer can still carry success false, and that case is reported as a
                    // failure.
                    if (model!!.success) {
                        Toasty.success(
                            requireContext(),
                            "Notice Sent Successfully",
                            Toasty.LENGTH_SHORT,
                            true
                        ).show()
                        // The two pops remove this screen and the destination beneath it.
                        findNavController().popBackStack()
                        findNavController().popBackStack()
                    } else {
                        Toasty.error(
                            requireContext(),
                            "Notice Sent Failed",
                            Toasty.LENGTH_SHORT,
                            true
                        ).show()
                    }
                } else {

                    Toasty.error(
                        requireContext(),
                        "Notice Sent Failed",
                        Toasty.LENGTH_SHORT,
                        true
                    ).show()
                }
            }

            override fun onFailure(
                call: Call<APIInterface.Model.CreateNewNotice?>,
                t: Throwable
            ) {
                // Same early return as in onResponse, so a late failure does not touch a destroyed
                // view.
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                doneMenu?.isVisible = true
                Toasty.error(
                    requireContext(),
                    getString(R.string.no_network_message),
                    Toasty.LENGTH_SHORT,
                    true
                ).show()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
    }

    /**
     * Contract that NewSelectListAdapter is built with; setupRecyclerView supplies an instance
     * whose methods do nothing.
     */
    interface OnListClickListener {
        fun onCheckChanged()
        fun onListClick(item: ListItemModel?)

    }

}
