/*
 * Models one text-only education card for a FastAdapter list: bindView puts title into the single
 * TextView that the ViewHolder finds, and unbindView clears it when the row is recycled.
 */
package me.daldabex.parivaar.features.home

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.items.AbstractItem

import me.daldabex.parivaar.R

class Education(val title: String, val value: String) : AbstractItem<Education, Education.ViewHolder>() {

    override fun bindView(viewHolder: Education.ViewHolder, payloads: List<Any>?) {
        super.bindView(viewHolder, payloads)
        viewHolder.title.text = title
    }

    /** defines the layout which will be used for this item in the list */
    override fun getLayoutRes() = R.layout.education_list_card

    /**
     * The id is used as the view type when holders are reused.
     */
    override fun getType() = R.id.education_list_card_item

    override fun getViewHolder(v: View) = ViewHolder(v)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.education_list_card_name)
    }

    /**
     * Clearing the text keeps reused rows from showing a stale title.
     */
    override fun unbindView(holder: Education.ViewHolder?) {
        super.unbindView(holder)
        holder!!.title.text = null
    }
}
