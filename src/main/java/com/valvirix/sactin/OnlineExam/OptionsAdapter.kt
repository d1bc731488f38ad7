/*
 * selected holds the chosen OptionModel objects themselves. Binding reads each button's checked
 * state from selected, and a click changes selected, rebinds every row and hands the listener a
 * copy. options exposes the texts, and addOption appends a row.
 */
package com.valvirix.sactin.OnlineExam

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R

/**
 * Lists the options of an objective question. While editable, a tap selects an option: the others
 * are cleared unless allowMultiSelection, and the listener gets the selected options (never an
 * empty list).
 */
class OptionsAdapter(
    private val mValues: ArrayList<OptionModel>,
    private val allowMultiSelection: Boolean = false,
    private val editable: Boolean = true,
    private val listener: OnSelectionChangeListener? = null
) : RecyclerView.Adapter<OptionsAdapter.ViewHolder>() {

    /**
     * Membership is by reference, since OptionModel does not override equals, so two options with
     * the same text are still separate entries.
     */
    val selected = ArrayList<OptionModel>()

    /**
     * The option texts in order.
     */
    val options: ArrayList<String>
        get() = ArrayList(mValues.map { it.option })

    interface OnSelectionChangeListener {
        fun onSelectCheckBox(options: ArrayList<OptionModel>)
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val radioOption = mView.findViewById<RadioButton>(R.id.radioOption)
    }

    fun addOption(option: OptionModel) {
        mValues.add(option)
        notifyItemInserted(mValues.size - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_option, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.radioOption.text = item.option
        // This is set on every bind because holders are recycled.
        holder.radioOption.isChecked = selected.contains(item)
        // A disabled button receives no clicks, so a read-only list keeps its selection unchanged.
        holder.radioOption.isEnabled = editable
        holder.radioOption.setOnClickListener {
            if (allowMultiSelection) {
                // remove returns false when the item is absent, so this toggles it. Deselecting
                // the last option sends no report, and the listener keeps its previous list.
                if (!selected.remove(item)) selected.add(item)
            } else {
                selected.clear()
                selected.add(item)
            }
            // A full rebind is needed because a single-choice click also unchecks other rows.
            notifyDataSetChanged()
            if (selected.isNotEmpty()) listener?.onSelectCheckBox(ArrayList(selected))
        }
    }

    override fun getItemCount(): Int = mValues.size
}
