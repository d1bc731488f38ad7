/*
 * Hosts the notice list screen: it loads notices from the API with Retrofit and shows them through
 * NotificationNewListAdapter. onActivityCreated gets the activity-scoped NoticeViewModel, sets up
 * the RecyclerView, the activity's toolbar and pull-to-refresh, and then starts the first load.
 * Both the first load and each swipe-to-refresh call getNotifictaions, which replaces mValues and
 * builds a new adapter on success. Empty, non-success and failed responses show a message in
 * textViewNoData instead. listener has to be assigned before a response arrives, because it is
 * read only when the adapter is created.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationNewListFragment : Fragment()
{
    var mAdapter: NotificationNewListAdapter? = null
    lateinit var viewModel: NoticeViewModel
    var mValues: List<NewNoticeModel> = ArrayList<NewNoticeModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
        arguments
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {


        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification_new, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping the ViewModel to the activity means fragments of the same activity share one
        // instance.
        viewModel = ViewModelProvider(requireActivity()).get(NoticeViewModel::class.java)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = linearLayoutManager
        // The toolbar belongs to the activity, so the lookup is null-safe; its navigation button
        // acts as the back button.
        activity?.findViewById<Toolbar>(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout)?.setNavigationOnClickListener { activity?.onBackPressed() }
        activity?.findViewById<Toolbar>(com.valvirix.sactin.lfskpuram.R.id.toolbarLayout)?.title = "Notice"

        // Each pull-to-refresh repeats the full request and rebuilds the adapter.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        getNotifictaions()
                    }
                })

        getNotifictaions()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)


        inflater.inflate(R.menu.menu_notification, menu)

    }


    /**
     * Hides any earlier message and shows the refresh spinner, then sends the request
     * asynchronously; Retrofit on Android delivers the callbacks on the main thread.
     */
    private fun getNotifictaions() {
        requireView().findViewById<TextView>(R.id.textViewNoData).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        // The client is built from the host activity, so this needs the fragment to be attached
        // when it runs.
        val client = activity?.let { APIClient.getInstance()!!.getClient(it) }
        val apiInterface = client!!.create(APIInterface::class.java)
        val call = apiInterface.getNotifictaionsNew()

        call.enqueue(object : Callback<NotificationNewList> {

            override fun onResponse(call: Call<NotificationNewList>, response: Response<NotificationNewList>) {
                // The response can arrive after the fragment has lost its view. The UI is
                // updated only while the view is present.
                if (view != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                    // A missing body or status makes this comparison false, so it falls through to
                    // the "No new notice" branch.
                    if (response.body()?.status.equals("success")) {
                        mValues = response.body()?.notice?.data as ArrayList<NewNoticeModel>
                        // The adapter reads listener at this moment, so a listener assigned later
                        // takes effect only on the next successful load.
                        mAdapter = NotificationNewListAdapter(mValues, listener)
                        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                        recyclerView.adapter = mAdapter


                        // An empty list keeps the new empty adapter and shows the "No new notice"
                        // text in place of rows.
                        if (mValues.size > 0) {
                            requireView().findViewById<TextView>(R.id.textViewNoData).visibility = View.GONE

                        } else {
                            requireView().findViewById<TextView>(R.id.textViewNoData).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.textViewNoData).text = "No new notice"

                        }
                    } else {
                        // A non-success status gets the same message as an empty list, and the
                        // previous adapter, if any, stays in place.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        requireView().findViewById<TextView>(R.id.textViewNoData).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.textViewNoData).text = "No new notice"
                    }
                }
            }

            override
            // Network or conversion errors land here; the view check guards against a callback
            // arriving after the view is gone.
            fun onFailure(call: Call<NotificationNewList>, t: Throwable) {
                if (view != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    requireView().findViewById<TextView>(R.id.textViewNoData).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.textViewNoData).text = "Failed to load"

                }
            }
        })
    }

    /**
     * Assigned from outside the fragment; if it stays null, row clicks do nothing.
     */
    var listener: OnListClickListener? = null

    /**
     * Implemented by whoever should react to a tapped notice; the adapter calls it with the tapped
     * row's item.
     */
    interface OnListClickListener {
        fun onListClick(item: NewNoticeModel)
    }
}
