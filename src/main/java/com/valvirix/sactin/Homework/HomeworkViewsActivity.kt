/*
 * Reads a homework id from the intent, asks the API who viewed that homework and shows the result
 * with StudentAdapter. A progress bar shows while the request runs, and an empty-state text shows
 * when there are no viewers. Retrofit's enqueue runs the request in the background and delivers
 * callbacks on the main thread on Android, so the callbacks touch views directly. On a network
 * failure a toast appears and no list is set.
 */
package com.valvirix.sactin.Homework

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Parent.StudentAdapter
import com.valvirix.sactin.R
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_homework_list.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the students who viewed the homework given by the Int extra "homework_id".
 */
class HomeworkViewsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homework_list)
        setSupportActionBar(toolbarLayout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.hw_views_title)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // A missing extra yields id 0, which is still sent to the server.
        getViews(intent.getIntExtra("homework_id", 0))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun getViews(homework_id: Int) {
        progressBar.visibility = View.VISIBLE
        // The !! makes a null APIClient instance throw here, before any request goes out.
        val apii = APIClient.getInstance()!!.getClient(this).create(APIInterface::class.java)
        apii.getHomeworkViews(homework_id).enqueue(object : Callback<APIInterface.Model.HomeworkViewsResult> {
            override fun onResponse(
                call: Call<APIInterface.Model.HomeworkViewsResult>,
                response: Response<APIInterface.Model.HomeworkViewsResult>
            ) {
                progressBar.visibility = View.GONE
                // Retrofit gives a null body for non-2xx responses, and that is treated as an
                // empty list. In that case the no-data text shows rather than an error.
                val data = response.body()?.data ?: ArrayList()
                recyclerView.adapter = StudentAdapter(data, null)
                textViewNoData.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(call: Call<APIInterface.Model.HomeworkViewsResult>, t: Throwable) {
                call.cancel()
                progressBar.visibility = View.GONE
                Toasty.error(this@HomeworkViewsActivity, R.string.no_network_message, Toast.LENGTH_SHORT, true).show()
            }
        })
    }
}
