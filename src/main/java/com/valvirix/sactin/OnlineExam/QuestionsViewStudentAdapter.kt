/*
 * Shows a list of exam questions as answer-review cards. Each card has the question text and mark,
 * up to four images loaded with Glide, a single-choice options list when answer_type is 1, and
 * labels for the result. onBindViewHolder sends image taps and card taps to the
 * OnListClickListener given to the constructor. It adds APIClient.BASE_URL in front of any
 * attachment path that does not start with http. Each ViewHolder builds a selection listener once,
 * and that listener writes the chosen option into the shared mValues entries. getSelectedItem
 * reads those entries back later, so the caller's list is both the source of the cards and where
 * the answers are stored.
 */
package com.valvirix.sactin.OnlineExam

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.R
import java.text.DecimalFormat
import org.json.JSONArray

class QuestionsViewStudentAdapter(
    val mValues: ArrayList<QuestionModel>,
    private val mListner: OnListClickListener
) :
    RecyclerView.Adapter<QuestionsViewStudentAdapter.ViewHolder>() {

    /**
     * The host gets onListClick with the bound item and the holder's position at the moment of the
     * tap. onImageClicked always receives a full URL, because relative paths already have BASE_URL
     * added, along with the ImageView that was tapped.
     */
    interface OnListClickListener {
        fun onListClick(item: QuestionModel, position: Int)
        fun onImageClicked(imageurl: String, imageView: ImageView)
    }

    /**
     * Looks up every child view once per inflated row, so that later binds only set values on
     * views already found.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val textViewQuestionNumber = mView.findViewById<TextView>(R.id.textViewQuestionNumber)
        val textViewQuestion = mView.findViewById<TextView>(R.id.textViewQuestion)
        val textViewMark = mView.findViewById<TextView>(R.id.textViewMark)
        val textViewAnswer = mView.findViewById<TextView>(R.id.textViewAnswer)
        val textViewAnswerStatus = mView.findViewById<TextView>(R.id.textViewAnswerStatus)
        val textViewMarkObtained = mView.findViewById<TextView>(R.id.textViewMarkObtained)
        val textviewRemark = mView.findViewById<TextView>(R.id.textviewRemark)

        val imageViewQuestionImage = mView.findViewById<ImageView>(R.id.imageViewQuestionImage)
        val imageViewImageAnswer = mView.findViewById<ImageView>(R.id.imageViewImageAnswer)
        val imageViewImageAnswer1 = mView.findViewById<ImageView>(R.id.imageViewImageAnswer1)
        val imageViewImageAnswer2 = mView.findViewById<ImageView>(R.id.imageViewImageAnswer2)
        val recyclerViewOptions = mView.findViewById<RecyclerView>(R.id.recyclerViewOptions)
        val layoutAnswer = mView.findViewById<ConstraintLayout>(R.id.layoutAnswer)
        val context = itemView.context
        /**
         * Both of these are created once in init and reused on every bind, so a recycled row gives
         * its options list the same layout manager and listener again.
         */
        val layoutmanager: LinearLayoutManager
        val onselectionchangelistener : OptionsAdapter.OnSelectionChangeListener

        init {
            layoutmanager =  LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            onselectionchangelistener = object : OptionsAdapter.OnSelectionChangeListener{
                override fun onSelectCheckBox(options: ArrayList<OptionModel>) {
                        // adapterPosition is read when the callback fires, not when the row was
                        // bound. If the row has been recycled, the choice goes to the question it
                        // shows now. Only the first element is kept, which fits the options
                        // adapter being built with allowMultiSelection = false.
                        mValues[this@ViewHolder.adapterPosition].selected_option = options[0]
                }

            }
        }


    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params come from it.
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_answer_question, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every optional view below is set to visible or gone on each bind. Without this, a
        // recycled row would keep the images, labels and options of the question it showed before.
        val item = mValues[position]

        holder.textViewQuestionNumber.text = "Question No. ${item.question_number}"
        holder.textViewQuestion.text = item.online_exam_question
        holder.textviewRemark.text = item.remark


        // Load image if available
        item.attachment.let {
            // A null attachment and an empty one both hide the image.
            if (it.isNullOrEmpty()) {
                holder.imageViewQuestionImage.visibility = View.GONE
            } else {
                holder.imageViewQuestionImage.visibility = View.VISIBLE
                // Any value starting with http also covers https, so a full URL loads unchanged. A
                // path such as uploads/q1.png is appended straight to BASE_URL, with no separator
                // added.
                if (it.startsWith("https") || it.startsWith("http")) {
                    Glide.with(holder.context)
                        .load(it)
                        .into(holder.imageViewQuestionImage)
                }
                else {
                    Glide.with(holder.context)
                        .load(APIClient.BASE_URL + it)
                        .into(holder.imageViewQuestionImage)
                }
            }
        }
        // Both URL branches load the value unchanged; only values without an http prefix get
        // BASE_URL in front.
        item.answer_attachemnt.let {
            if (it.isNullOrEmpty()) {
                holder.imageViewImageAnswer.visibility = View.GONE
            } else {
                holder.imageViewImageAnswer.visibility = View.VISIBLE
                if (it.startsWith("https")) {
                    Glide.with(holder.context)
                        .load(it)
                        .into(holder.imageViewImageAnswer)
                } else if (it.startsWith("http")) {
                    Glide.with(holder.context)
                        .load(it)
                        .into(holder.imageViewImageAnswer)
                }
                else {
                    Glide.with(holder.context)
                        .load(APIClient.BASE_URL + it)
                        .into(holder.imageViewImageAnswer)
                }
            }
        }
        item.answer_attachemnt1.let {
            if (it.isNullOrEmpty()) {
                holder.imageViewImageAnswer1.visibility = View.GONE
            } else {
                holder.imageViewImageAnswer1.visibility = View.VISIBLE
                // Absolute URLs load as given, like the click handler below passes them.
                Glide.with(holder.context)
                    .load(if (it.startsWith("http")) it else APIClient.BASE_URL + it)
                    .into(holder.imageViewImageAnswer1)
            }
        }
        // Uses the same rule as the first answer image: hide it when empty, otherwise load a full
        // URL as given or a relative path after BASE_URL.
        item.answer_attachemnt2.let {
            if (it.isNullOrEmpty()) {
                holder.imageViewImageAnswer2.visibility = View.GONE
            } else {
                holder.imageViewImageAnswer2.visibility = View.VISIBLE
                Glide.with(holder.context)
                    .load(if (it.startsWith("http")) it else APIClient.BASE_URL + it)
                    .into(holder.imageViewImageAnswer2)
            }
        }
        // The pattern keeps at most one decimal digit and drops a trailing zero, so a mark of 3.0
        // shows as "3 Marks" and 2.5 shows as "2.5 Marks".
        val df = DecimalFormat("#.#")
        holder.textViewMark.text = "${df.format(item.mark)} Marks"

        // Each bind sets a new listener, so the closure always holds the current item. The view is
        // visible only when attachment is non-empty, so a tap here only comes with a non-null
        // value.
        holder.imageViewQuestionImage.setOnClickListener {
            item.attachment!!.let {
                if (it.startsWith("https") || it.startsWith("http")) {
                    mListner.onImageClicked(it, holder.imageViewQuestionImage)
                }else {
                    mListner.onImageClicked(
                        APIClient.BASE_URL + it,
                        holder.imageViewQuestionImage
                    )
                }
            }
        }
        // If the attachment is null, the tap does nothing. The URL is built the same way as when
        // the image is loaded.
        holder.imageViewImageAnswer.setOnClickListener {
            item.answer_attachemnt?.let {
                if (it.startsWith("https")) {
                    mListner.onImageClicked(it, holder.imageViewImageAnswer)
                } else if (it.startsWith("http")) {
                    mListner.onImageClicked(it, holder.imageViewImageAnswer)
                }
                else {
                    mListner.onImageClicked(
                        APIClient.BASE_URL + it,
                        holder.imageViewImageAnswer
                    )
                }
            }
        }

        holder.imageViewImageAnswer1.setOnClickListener {
            item.answer_attachemnt1?.let {
                if (it.startsWith("https")) {
                    mListner.onImageClicked(it, holder.imageViewImageAnswer1)
                } else if (it.startsWith("http")) {
                    mListner.onImageClicked(it, holder.imageViewImageAnswer1)
                }
                else {
                    mListner.onImageClicked(
                        APIClient.BASE_URL + it,
                        holder.imageViewImageAnswer1
                    )
                }
            }
        }
        holder.imageViewImageAnswer2.setOnClickListener {
            item.answer_attachemnt2?.let {
                if (it.startsWith("https")) {
                    mListner.onImageClicked(it, holder.imageViewImageAnswer2)
                } else if (it.startsWith("http")) {
                    mListner.onImageClicked(it, holder.imageViewImageAnswer2)
                }
                else {
                    mListner.onImageClicked(
                        APIClient.BASE_URL + it,
                        holder.imageViewImageAnswer2
                    )
                }
            }
        }

        // The item is stored as the row's tag for code that reads the view. The click passes the
        // position current at tap time, not the one from this bind.
        with(holder.itemView) {
            tag = item
            setOnClickListener {
                mListner.onListClick(item, holder.adapterPosition)
            }
        }

        // Stops the inner options list from handling scroll gestures separately from the outer
        // question list.
        ViewCompat.setNestedScrollingEnabled(holder.recyclerViewOptions, false)

        // Only answer type 1 gets an options list. Any other type detaches the adapter and hides
        // the list, so a recycled row cannot show options left over from an earlier question.
        if (item.answer_type == 1) {
            // Options can only be changed while the question is unanswered
            val editable : Boolean
            // Options can be changed only while answer_id is null; once an answer has an id, the
            // options adapter gets editable = false.
            if(item.answer_id == null){
                editable = true
            } else {
                editable = false
            }

            // A fresh adapter is built on each bind from the JSON option strings, with the option
            // stored for this question selected again.
            val options = getListFromJSONString(item.answer_options)
            val adapter  =
                OptionsAdapter(
                    options,
                    allowMultiSelection = false,
                    editable = editable,
                    listener = holder.onselectionchangelistener
                )
            // Options are matched by their text, so a stored choice is selected again when its
            // option string is equal to one in the list. If the text matches none, nothing is
            // selected. If two options share the same text, the first one is marked.
            options.find { it.option == item.selected_option.option }?.let { adapter.selected.add(it) }
            holder.recyclerViewOptions.layoutManager = holder.layoutmanager
            holder.recyclerViewOptions.adapter = adapter

            holder.recyclerViewOptions.visibility = View.VISIBLE
        } else {
            holder.recyclerViewOptions.adapter = null
            holder.recyclerViewOptions.visibility = View.GONE
        }

        // The answer section appears only when the question has an answer_id, the same condition
        // that locks the options.
        if(item.answer_id != null) {
            holder.layoutAnswer.visibility = View.VISIBLE
        }
        else
        {
            holder.layoutAnswer.visibility = View.GONE
        }

        // Status 1 shows the obtained mark and a green "Correct Answer", and 0 shows a red
        // "Incorrect Answer". Any other value hides both labels. online_exam_mark uses the same
        // one-decimal format as the full mark.
        if(item.online_exam_answer_status == 1) {
            holder.textViewMarkObtained.visibility = View.VISIBLE
            holder.textViewAnswerStatus.visibility = View.VISIBLE
            holder.textViewMarkObtained.text = "${df.format(item.online_exam_mark)} Marks"
            holder.textViewAnswerStatus.text = "Correct Answer"
            holder.textViewAnswerStatus.setTextColor(holder.context.resources.getColor(R.color.green))
        }
        else if(item.online_exam_answer_status == 0) {
            holder.textViewMarkObtained.visibility = View.VISIBLE
            holder.textViewAnswerStatus.visibility = View.VISIBLE
            holder.textViewMarkObtained.text = "${df.format(item.online_exam_mark)} Marks"
            holder.textViewAnswerStatus.text = "Incorrect Answer"
            holder.textViewAnswerStatus.setTextColor(holder.context.resources.getColor(R.color.red))
        }
        else {
            holder.textViewMarkObtained.visibility = View.GONE
            holder.textViewAnswerStatus.visibility = View.GONE
        }

        // The written answer is shown only when it is non-empty. Null and "" both hide it.
        if(!item.online_exam_answer.isNullOrEmpty()) {
            holder.textViewAnswer.text = item.online_exam_answer
            holder.textViewAnswer.visibility = View.VISIBLE
        }
        else {
            holder.textViewAnswer.visibility = View.GONE
        }
    }

    /**
     * The input must be a JSON array string. For example, ["A","B"] gives two OptionModel entries
     * with option "A" and "B", and "[]" gives an empty list. Text that is not an array makes the
     * JSONArray constructor throw JSONException, which this method does not catch.
     */
    fun getListFromJSONString(options: String): ArrayList<OptionModel> {
        val optionsList = ArrayList<OptionModel>()
        // Parse JSON array
        val jsonArray = JSONArray(options)
        // Iterate over each string in the JSON array
        for (i in 0 until jsonArray.length()) {
            val option = jsonArray.getString(i)
            // Create an OptionModel object and add it to the list
            optionsList.add(OptionModel(option = option))
        }
        return optionsList
    }

    /**
     * Returns the option stored for the question at pos, which the holder's selection listener
     * keeps up to date. A pos outside mValues throws IndexOutOfBoundsException.
     */
    fun getSelectedItem(pos : Int) : OptionModel
    {
        return mValues[pos].selected_option
    }

    /**
     * The number of rows always follows the current size of mValues, the list shared with the
     * caller.
     */
    override fun getItemCount(): Int = mValues.size
}
