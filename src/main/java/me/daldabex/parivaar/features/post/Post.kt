/*
 * Represents one post as a FastAdapter card showing a heading, a description, and a line combining
 * the author with the start time relative to now. bindView fills the three text views. unbindView
 * resets only the heading when the row is recycled.
 */
package me.daldabex.parivaar.features.post

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.fastadapter.items.AbstractItem

import java.util.Date

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

/**
 * The type property's getter is renamed on the JVM so it does not clash with the getType()
 * override below.
 */
class Post(
    var context: Context, var objectId: String?, var heading: String?, var description: String?,
    @get:JvmName("getPostType") var type: String?,
    var author: String?, var webUrl: String?, var startDate: Date?
) : AbstractItem<Post, Post.ViewHolder>() {
    override fun bindView(
        viewHolder: ViewHolder,
        payloads: List<Any>?
    ) {
        super.bindView(viewHolder, payloads)
        viewHolder.heading.text = AppUtils.capitalize(heading)
        viewHolder.description.text = AppUtils.capitalize(description)
        // startDate must be non-null here. With day resolution and a week cutoff, times within the
        // past week read relative to now in whole days and older ones as an absolute date, each
        // followed by a time of day.
        viewHolder.metaInfo.text =
            AppUtils.capitalize(author) + " ,\t" +
                    DateUtils
                        .getRelativeDateTimeString(context, startDate!!.time, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
    }

    override fun getLayoutRes(): Int {
        return R.layout.post_list_card
    }

    override fun getType(): Int {
        // This id is the view type that keeps these cards' holders apart from other item types in
        // the adapter.
        return R.id.post_list_card_item
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    /**
     * our ViewHolder
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var heading: TextView = view.findViewById(R.id.post_list_card_heading)
        var description: TextView = view.findViewById(R.id.post_list_card_description)
        var metaInfo: TextView = view.findViewById(R.id.post_list_card_info)
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
        // Only the heading is cleared; the description and meta line are overwritten on the next
        // bind.
        holder!!.heading.text = null
    }
}
