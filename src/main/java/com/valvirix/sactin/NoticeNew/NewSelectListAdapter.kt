/*
 * The checked flag on each ListItemModel is the only selection state the adapter has. Binding
 * copies the flag into the CheckBox, a click writes it back and notifies the fragment's listener,
 * and selectedList is recomputed from the flags every time it is read.
 */
package com.valvirix.sactin.NoticeNew

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.valvirix.sactin.R
import com.valvirix.sactin.VoiceMessage.ListItemModel

/**
 * Check list of class-division rows; the checked rows make up selectedList.
 */
class NewSelectListAdapter(
    private var mValues: ArrayList<ListItemModel>,
    private val mListener: SelectUserNewNoticeFragment.OnListClickListener
) : RecyclerView.Adapter<NewSelectListAdapter.ViewHolder>() {

    /**
     * This is a new list in list order on each read, and it is empty when nothing is checked.
     */
    val selectedList: List<ListItemModel>
        get() = mValues.filter { it.checked }

    fun setList(list: ArrayList<ListItemModel>) {
        // Checks live on the items, so items passed in again keep their checked state.
        mValues = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_new_select, parent, false)
        // The layout's root view must itself be a CheckBox, or this cast throws.
        return ViewHolder(view as CheckBox)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.checkBox.text = item.label
        holder.checkBox.isChecked = item.checked
        // The listener is replaced on every bind, so a recycled box always updates the item it
        // currently shows.
        holder.checkBox.setOnClickListener {
            // The click has already toggled the box.
            item.checked = holder.checkBox.isChecked
            // onCheckChanged runs before onListClick, and both run after the item's flag is
            // updated.
            mListener.onCheckChanged()
            mListener.onListClick(item)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)
}
