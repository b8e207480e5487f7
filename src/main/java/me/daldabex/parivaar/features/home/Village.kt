/*
 * Village is a FastAdapter list item that shows one village's name and short code in a
 * village_list_card row. The adapter uses getType, getLayoutRes and getViewHolder to create the
 * row. bindView then fills both text views, and unbindView clears them before the row is reused.
 */
package me.daldabex.parivaar.features.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.items.AbstractItem
import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

class Village(var objectId: String?, var name: String?, var shortCode: String?) :
    AbstractItem<Village, Village.ViewHolder>() {

    override fun getType(): Int {
        return R.id.village_list_card_item
    }

    override fun getLayoutRes(): Int {
        return R.layout.village_list_card
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(viewHolder: ViewHolder, payloads: List<Any>?) {
        super.bindView(viewHolder, payloads)
        // The name goes through AppUtils.capitalize, while the short code is shown exactly as
        // stored.
        viewHolder.name.text = AppUtils.capitalize(name)
        viewHolder.code.text = shortCode
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
        // The !! throws if a null holder is passed. Clearing both texts stops a recycled row from
        // briefly showing the previous village.
        holder!!.name.text = null
        holder.code.text = null
    }

    class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.village_list_card_name)
        var code: TextView = view.findViewById(R.id.village_list_card_code)
    }
}
