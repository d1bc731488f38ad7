/*
 * Fetches the notice list from the server and shows it through NoticeNewListAdapter. Once the
 * activity exists, onActivityCreated sets up the layout manager, toolbar, pull-to-refresh and add
 * button, then starts the first fetch. Each refresh runs the same getNotifictaions call. The
 * Retrofit callback replaces mValues and builds a fresh adapter on success, or shows the server
 * message or error text otherwise. Taps on rows go to listener through the adapter.
 */
package com.valvirix.sactin.NoticeNew

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.Constants
import com.valvirix.sactin.Common.ErrorUtils
import com.valvirix.sactin.R
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A fragment representing a list of Items.
 */
class NoticeNewListFragment : Fragment() {

    /**
     * Passed into every new adapter. When it is null, the adapter ignores taps.
     */
    private var listener: OnListClickListener? = null
    var mAdapter: NoticeNewListAdapter? = null
    /**
     * Holds the last successful list. Each fetch replaces it instead of merging into it.
     */
    private var mValues: List<NewNoticeModel> = ArrayList()
    /**
     * The ViewModel is scoped to the activity, so other fragments of the same activity share this
     * instance.
     */
    lateinit var viewModel: NoticeViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu is not invoked and the notification menu would not
        // appear.
        setHasOptionsMenu(true)


        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notice_new_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(NoticeViewModel::class.java)

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        activity?.findViewById<Toolbar>(R.id.toolbarLayout)
            ?.setNavigationOnClickListener { activity?.onBackPressed() }

        activity?.findViewById<Toolbar>(R.id.toolbarLayout)?.setTitle(
            "Notice"
        )

        // A swipe reruns the whole fetch, which rebuilds the adapter from scratch.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener { getNotifictaions() }

        getNotifictaions()



        // The add button navigates to the notice-creation screen through the navigation graph
        // action.
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabAdd)
            .setOnClickListener {
                findNavController().navigate(R.id.action_noticeNewListFragment_to_createNewNoticeFragment)
            }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_notification, menu)
    }


    /**
     * The no-data text is hidden and the spinner started before the request, so no message from an
     * earlier attempt stays on screen.
     */
    private fun getNotifictaions() {
        val textViewNoData = requireView().findViewById<TextView>(R.id.textViewNoData)
        textViewNoData.visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true

        // activity is asserted non-null, so this must only run while the fragment is attached.
        activity?.let {
            APIClient.getInstance()!!.getClient(it)
        }!!.create(APIInterface::class.java)
            .getNoticeNew().enqueue(object : Callback<NewNoticeResponse?> {

                override fun onResponse(
                    call: Call<NewNoticeResponse?>,
                    response: Response<NewNoticeResponse?>
                ) {
                    try {
                        // Either of two constants counts as success. Any other code clears the
                        // spinner and passes the HTTP code and the parsed error body to
                        // showServerError.
                        if (response.code() == Constants.SERVER_SUCCESS_CODE1 || response.code() == Constants.SERVER_SUCCESS_CODE2) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                                false
                            val responseData: NewNoticeResponse? = response.body()

                            if (responseData != null) {
                                // status 1 means data. list is asserted non-null, so a status-1
                                // reply without a list throws and is caught below, and the spinner
                                // has already been cleared by then.
                                if (responseData.status == 1) {
                                    mValues = responseData.list!!
                                    mAdapter =
                                        NoticeNewListAdapter(
                                            mValues,
                                            listener
                                        )
                                    requireView().findViewById<RecyclerView>(R.id.recyclerView)
                                        .setAdapter(mAdapter)
                                } else {
                                    textViewNoData.visibility = View.VISIBLE
                                }
                                // msg is written in both branches, but it is visible only when
                                // status was not 1, because visibility was set to GONE at the
                                // start of the fetch.
                                textViewNoData.text = responseData.msg
                            } else {
                                // A null body on a success code shows the error body's message in
                                // place of the list.
                                textViewNoData.visibility = View.VISIBLE
                                textViewNoData.text =
                                    ErrorUtils.getErrorBodyMessage(response.errorBody())
                            }
                        } else {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                                false
                            requireActivity().supportFragmentManager.let {
                                ErrorUtils.showServerError(
                                    context!!,
                                    response.code(), ErrorUtils.getErrorBodyMessage(response.errorBody())
                                )
                            }
                        }

                    } catch (e: Exception) {
                        // Any exception during handling, such as requireView failing after the
                        // view is gone, is only printed, and the screen keeps its prior state.
                        e.printStackTrace()
                    }

                }

                override fun onFailure(call: Call<NewNoticeResponse?>, t: Throwable) {
                    // UI work is skipped if the view was destroyed before the failure arrived.
                    // Otherwise the spinner stops and 522 is passed as the code, together with the
                    // throwable's message.
                    if (view == null) return
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                        false
                    requireActivity().supportFragmentManager.let {
                        ErrorUtils.showServerError(
                            context!!,
                            522, t.message
                        )
                    }
                }
            })
    }

    /**
     * Implemented by whoever handles row taps. The adapter passes the bound row's item.
     */
    interface OnListClickListener {
        fun onListClick(item: NewNoticeModel?)
    }


}
