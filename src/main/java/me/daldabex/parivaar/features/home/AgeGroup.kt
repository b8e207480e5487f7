/*
 * Models one age-range card for a FastAdapter list: the adapter inflates the layout, wraps it
 * through getViewHolder, then calls bindView to show the title and load the icon with Glide, and
 * calls unbindView when the row is recycled.
 */
package me.daldabex.parivaar.features.home

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.mikepenz.fastadapter.items.AbstractItem

import me.daldabex.parivaar.R

class AgeGroup(val title: String, val iconURL: String, val min: Int, val max: Int) : AbstractItem<AgeGroup, AgeGroup.ViewHolder>()  {

    override fun bindView(viewHolder: AgeGroup.ViewHolder, payloads: List<Any>?) {
        super.bindView(viewHolder, payloads)
        viewHolder.title.text = title
        // Glide shows the placeholder drawable until the image at iconURL has loaded.
        Glide.with(viewHolder.icon.context).load(iconURL).apply(RequestOptions().placeholder(R.drawable.placeholder)).into(viewHolder.icon)
    }

    /** defines the layout which will be used for this item in the list */
    override fun getLayoutRes() = R.layout.age_group_list_card

    /**
     * The id is the view type, so holders are reused only among items that return the same id.
     */
    override fun getType() = R.id.age_group_list_card_item

    override fun getViewHolder(v: View) = ViewHolder(v)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.age_group_list_card_name)
        var icon: AppCompatImageView = view.findViewById(R.id.age_group_list_card_icon)
    }

    /**
     * Clears both views so a recycled holder shows nothing left over from its previous item.
     */
    override fun unbindView(holder: AgeGroup.ViewHolder?) {
        super.unbindView(holder)
        holder!!.title.text = null
        holder.icon.setImageDrawable(null)
    }
}
