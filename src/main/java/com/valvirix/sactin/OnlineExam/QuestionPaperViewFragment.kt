/*
 * onActivityCreated runs each time the view is built. It reads the paper id, sets the toolbar
 * title and wires the add button, then loads from the server or redraws the cached questions.
 * Those questions stay on the fragment instance when only its view is destroyed, such as while
 * AddQuestionFragment is shown. The companion reload flag is shared by every instance and forces
 * one reload. Each show builds a new QuestionsViewStudentAdapter.
 */
package com.valvirix.sactin.OnlineExam

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.R
import com.valvirix.sactin.School.PhotoFullPopupWindow
import es.dmoral.toasty.Toasty
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the questions of the question paper in argument "question_paper_id" and opens
 * AddQuestionFragment with the next question number. The list is loaded once and again when
 * setShouldReload(true) was called, e.g. after a question was added.
 */
class QuestionPaperViewFragment : Fragment() {

    /**
     * This is 0 when the argument is missing.
     */
    private var question_paper_id = 0
    /**
     * null means the list has not loaded successfully yet.
     */
    private var questions: ArrayList<QuestionModel>? = null

    companion object {
        /**
         * The flag belongs to the class, not one screen, and lasts until the next view creation of
         * any instance clears it.
         */
        private var reload = false

        fun setShouldReload(shouldReload: Boolean) {
            reload = shouldReload
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_question_paper_view, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        question_paper_id = arguments?.getInt("question_paper_id", 0) ?: 0
        (activity?.findViewById(R.id.toolbarLayout) as Toolbar?)?.title = getString(R.string.exam_questions)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewQuestions).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<FloatingActionButton>(R.id.fabAddQuestion).setOnClickListener {
            // The next number is one past the highest number on the paper.
            val bundle = Bundle()
            bundle.putInt("question_paper_id", question_paper_id)
            // For example, question numbers 1, 2 and 5 give 6; with no questions, or none loaded
            // yet, it gives 1.
            bundle.putInt("last_question_number", (questions?.maxOfOrNull { it.question_number } ?: 0) + 1)
            findNavController().navigate(R.id.addQuestionFragment, bundle)
        }

        val mQuestions = questions
        if (mQuestions == null || reload) {
            // The flag is cleared before loading, so only the first view creation after it was set
            // reloads.
            reload = false
            loadQuestions()
        } else {
            showQuestions(mQuestions)
        }
    }

    private fun loadQuestions() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val apii = APIClient.getInstance()!!.getClient(requireContext()).create(APIInterface::class.java)
        apii.getQuestions(question_paper_id).enqueue(object : Callback<APIInterface.Model.QuestionListResult> {
            override fun onResponse(
                call: Call<APIInterface.Model.QuestionListResult>,
                response: Response<APIInterface.Model.QuestionListResult>
            ) {
                // The reply can arrive after the view is gone, so view is read as nullable here
                // instead of with requireView, which would throw.
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                if (response.isSuccessful) {
                    val list = response.body()?.data ?: ArrayList()
                    // The result is cached even without a view, so it is shown when the view is
                    // rebuilt. An unsuccessful reply leaves questions as it was, so a null list is
                    // fetched again next time.
                    questions = list
                    if (view != null) showQuestions(list)
                } else {
                    // context is null once the fragment is detached, and then no toast is shown.
                    context?.let { Toasty.error(it, getString(R.string.exam_questions_failed), Toasty.LENGTH_SHORT).show() }
                }
            }

            override fun onFailure(call: Call<APIInterface.Model.QuestionListResult>, t: Throwable) {
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                // A failure leaves questions unchanged.
                context?.let { Toasty.error(it, R.string.no_network_message, Toasty.LENGTH_SHORT, true).show() }
            }
        })
    }

    private fun showQuestions(list: ArrayList<QuestionModel>) {
        requireView().findViewById<TextView>(R.id.textViewNoData).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerViewQuestions).adapter =
            QuestionsViewStudentAdapter(list, object : QuestionsViewStudentAdapter.OnListClickListener {
                override fun onListClick(item: QuestionModel, position: Int) {
                }

                override fun onImageClicked(imageurl: String, imageView: ImageView) {
                    // The tapped ImageView and its URL go to PhotoFullPopupWindow.
                    PhotoFullPopupWindow(context, R.layout.popup_photo_full, imageView, imageurl, null, null)
                }
            })
    }
}
