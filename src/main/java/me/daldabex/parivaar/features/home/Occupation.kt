/*
 * Models one occupation card for a FastAdapter list. The ViewHolder looks up the name and icon
 * views once for each inflated row. bindView writes title and has Glide load iconURL into the
 * icon, and unbindView clears both so the holder can be rebound.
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

class Occupation(val title: String, val value: String, val iconURL: String) : AbstractItem<Occupation, Occupation.ViewHolder>() {

    override fun bindView(viewHolder: Occupation.ViewHolder, payloads: List<Any>?) {
        super.bindView(viewHolder, payloads)
        viewHolder.title.text = title
        // The placeholder drawable stays visible while the iconURL image is loading.
        Glide.with(viewHolder.icon.context).load(iconURL).apply(RequestOptions().placeholder(R.drawable.placeholder)).into(viewHolder.icon)
    }

    /** defines the layout which will be used for this item in the list */
    override fun getLayoutRes() = R.layout.occupation_list_card

    /**
     * Serves as the view type, so items that report the same id share recycled holders.
     */
    override fun getType() = R.id.occupation_list_card_item

    override fun getViewHolder(v: View) = ViewHolder(v)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.occupation_list_card_name)
        var icon: AppCompatImageView = view.findViewById(R.id.occupation_list_card_icon)
    }

    override fun unbindView(holder: Occupation.ViewHolder?) {
        super.unbindView(holder)
        holder!!.title.text = null
        holder.icon.setImageDrawable(null)
    }
}
