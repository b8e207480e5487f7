/*
 * Provides the FastAdapter item for a village's family list. FastAdapter calls getViewHolder once
 * per inflated family_list_card, bindView to fill that holder from this item's fields, and
 * unbindView before the holder is reused for another family. The item keeps a Context only to
 * start Glide loads. objectId, familyId and familyHeadName are public so code outside the item can
 * read which family a row shows, while the display-only fields stay private.
 */
package me.daldabex.parivaar.features.browse

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.mikepenz.fastadapter.items.AbstractItem
import com.parse.ParseFile
import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

/**
 * One family head in a village's list: photo or gender icon, name and family branch.
 */
class Family(
    private val context: Context,
    val objectId: String,
    val familyId: String,
    val familyHeadName: String,
    private val gender: String?,
    private val familyBranch: String,
    private val photoFile: ParseFile?
) : AbstractItem<Family, Family.ViewHolder>() {

    override fun bindView(viewHolder: ViewHolder, payloads: List<Any>) {
        super.bindView(viewHolder, payloads)
        // A photo takes priority; without one only "male" or "female" pick an icon.
        if (photoFile != null) {
            // Each load is cropped to a circle and cross-faded, and shows the placeholder drawable
            // while the photo downloads.
            Glide.with(context).load(photoFile.url).apply(RequestOptions().placeholder(R.drawable.placeholder))
                .apply(RequestOptions.circleCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.profileIcon)
        } else if (gender == "male" || gender == "female") {
            // For any other gender, or none, no load starts and the icon keeps whatever the layout
            // or unbindView left.
            Glide.with(context).load(if (gender == "male") R.drawable.male else R.drawable.female)
                .apply(RequestOptions.circleCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.profileIcon)
        }
        // capitalize title-cases each word and keeps inner spacing, so "ram  lal" shows as "Ram
        // Lal".
        viewHolder.name.text = AppUtils.capitalize(familyHeadName)
        viewHolder.familyBranch.text = AppUtils.capitalize(familyBranch)
    }

    override fun getLayoutRes() = R.layout.family_list_card

    /**
     * FastAdapter uses this id as the view type, so it must differ from every other item type.
     */
    override fun getType() = R.id.family_list_card_item

    override fun getViewHolder(v: View) = ViewHolder(v)

    /**
     * All three views are cleared so a recycled holder shows nothing of its previous family, which
     * matters when the next family has no photo and no known gender.
     */
    override fun unbindView(holder: ViewHolder) {
        super.unbindView(holder)
        holder.profileIcon.setImageDrawable(null)
        holder.name.text = null
        holder.familyBranch.text = null
    }

    /**
     * The three views are looked up once per inflated card, so binding does not search the layout
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val profileIcon: ImageView = view.findViewById(R.id.family_list_card_icon)
        var name: TextView = view.findViewById(R.id.family_list_card_name)
        var familyBranch: TextView = view.findViewById(R.id.family_list_card_family_branch)
    }
}
