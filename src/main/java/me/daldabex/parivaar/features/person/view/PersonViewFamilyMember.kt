/*
 * Binds one family member to a FastAdapter list card, showing a photo or gender icon, the
 * capitalized name, an age worked out from the date of birth, and the relation. FastAdapter
 * inflates the layout from getLayoutRes and wraps it with getViewHolder. It then calls bindView to
 * fill the card, and unbindView empties every view when the row is recycled. The item is
 * Serializable, but context and photoFile are transient, so a deserialized copy holds null for
 * both.
 */
package me.daldabex.parivaar.features.person.view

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

class PersonViewFamilyMember(
    @Transient private val context: Context?,
    val objectId: String?,
    var name: String?,
    private val gender: String?,
    private val relation: String?,
    private val dob: Date?,
    @Transient private val photoFile: ParseFile?
) :
    AbstractItem<PersonViewFamilyMember, PersonViewFamilyMember.ViewHolder>(), Serializable {
    override fun bindView(
        viewHolder: ViewHolder,
        payloads: List<Any>?
    ) {
        super.bindView(viewHolder, payloads)
        // A photo takes precedence over the gender icon; its URL is loaded with a placeholder
        // shown while loading and cropped to a circle.
        if (photoFile != null) {
            Glide.with(context!!)
                .load(photoFile.url)
                .apply(RequestOptions().placeholder(R.drawable.placeholder))
                .apply(RequestOptions.circleCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.profileIcon)

        } else {
            // Without a photo, fall back to a gender icon when the gender is known
            if (gender != null && gender.isNotEmpty()) {
                // Only the exact lowercase strings male and female get an icon; any other
                // non-empty value leaves the image view unchanged.
                when (gender) {
                    "male" -> Glide.with(context!!)
                        .load(R.drawable.male)
                        .apply(RequestOptions.circleCropTransform())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(viewHolder.profileIcon)
                    "female" -> Glide.with(context!!)
                        .load(R.drawable.female)
                        .apply(RequestOptions.circleCropTransform())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(viewHolder.profileIcon)
                }
            }
        }
        viewHolder.name.text = AppUtils.capitalize(name)
        // Without a date of birth the age view is not set, so it keeps whatever text it already
        // had.
        if (dob != null) {
            viewHolder.age.text =
                String.format(
                    context!!.getString(R.string.years_string_format),
                    AppUtils.getAgeFromDOB(dob)
                )
        }
        viewHolder.relation.text = AppUtils.capitalize(relation)
    }

    override fun getLayoutRes(): Int {
        return R.layout.person_view_family_member_list_card
    }

    override fun getType(): Int {
        // This id is the item's view type, so cards of this class share recycled holders only with
        // each other.
        return R.id.person_view_family_member_list_card_item
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per holder and reused across every later bind.
         */
        internal val profileIcon: ImageView =
            view.findViewById(R.id.person_view_family_member_list_card_icon)
        var name: TextView =
            view.findViewById(R.id.person_view_family_member_list_card_name)
        var age: TextView =
            view.findViewById(R.id.person_view_family_member_list_card_age)
        var relation: TextView =
            view.findViewById(R.id.person_view_family_member_list_card_relation)
    }

    /**
     * The holder is asserted non-null, and clearing the drawable drops the image the previous bind
     * loaded.
     */
    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
        holder!!.profileIcon.setImageDrawable(null)
        holder.name.text = null
        holder.age.text = null
        holder.relation.text = null
    }
}
