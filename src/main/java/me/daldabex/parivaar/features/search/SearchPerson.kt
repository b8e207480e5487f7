/*
 * A FastAdapter list item for one person in the search results, holding that person's fields and
 * binding them into a card. The adapter uses getType and getLayoutRes to inflate the card and
 * getViewHolder to look up its views once. bindView then fills the views, and unbindView resets
 * them before the holder is reused. The photo is loaded with Glide as a circle crop behind a
 * placeholder; when there is no photo, a gender icon stands in. The class is Serializable, but the
 * context and photo file are transient and are skipped when the item is written.
 */
package me.daldabex.parivaar.features.search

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

import java.io.Serializable
import java.util.Date

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

class SearchPerson(
        @Transient private val context: Context,
        val objectId: String,
        var name: String?,
        private val gender: String?,
        private val villageName: String?,
        private val dob: Date?,
        @Transient private val photoFile: ParseFile?
) : AbstractItem<SearchPerson, SearchPerson.ViewHolder>(), Serializable {

    /**
     * The layout id doubles as the view type, so every card of this kind shares the same pool of
     * recycled holders.
     */
    override fun getType(): Int {
        return R.id.search_person_list_card_item
    }

    override fun getLayoutRes(): Int {
        return R.layout.search_person_list_card
    }

    override fun bindView(holder: ViewHolder, payloads: List<Any>?) {
        super.bindView(holder, payloads)
        if (photoFile != null) {
            Glide.with(context).load(photoFile.url).apply(RequestOptions().placeholder(R.drawable.placeholder))
                    .apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade()).into(holder.profileIcon)
        } else {
            // Only the exact values "male" or "female" pick an icon. Any other gender leaves the
            // image empty, which relies on unbindView having already cleared it.
            if (!gender.isNullOrEmpty()) {
                if (gender == "male") {
                    Glide.with(context).load(R.drawable.male)
                            .apply(RequestOptions.circleCropTransform())
                            .transition(DrawableTransitionOptions.withCrossFade()).into(holder.profileIcon)
                } else if (gender == "female") {
                    Glide.with(context).load(R.drawable.female)
                            .apply(RequestOptions.circleCropTransform())
                            .transition(DrawableTransitionOptions.withCrossFade()).into(holder.profileIcon)
                }
            }
        }
        holder.name.text = AppUtils.capitalize(name)
        holder.villageName.text = AppUtils.capitalize(villageName)
        // Age is shown only when a date of birth exists; for example, a birth date twenty years
        // back fills years_string_format with 20. Otherwise the field stays blank.
        if (dob != null) {
            holder.age.text = String.format(context.getString(R.string.years_string_format),
                    AppUtils.getAgeFromDOB(dob))
        }
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
        // Cancels a photo load still on its way, so it can't land in the reused holder.
        Glide.with(context).clear(holder!!.profileIcon)
        // Resetting the image and every text here is what lets bindView skip any field it has no
        // data for without leaving the previous person's values behind.
        holder.profileIcon.setImageDrawable(null)
        holder.name.text = null
        holder.villageName.text = null
        holder.age.text = null
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val profileIcon: ImageView = view.findViewById(R.id.content_village_wise_person_list_card_icon)
        var name: TextView = view.findViewById(R.id.content_village_wise_person_list_card_name)
        var villageName: TextView = view.findViewById(R.id.content_village_wise_person_list_card_village_name)
        var age: TextView = view.findViewById(R.id.content_village_wise_person_list_card_age)
    }
}
