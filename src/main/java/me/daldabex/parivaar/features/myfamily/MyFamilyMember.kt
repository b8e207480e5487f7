/*
 * Shows one family member as a FastAdapter list row with a round profile picture, a name and an
 * age. bindView picks the picture in this order: the uploaded photo if one exists, then a male or
 * female drawable based on the gender string, otherwise nothing. The age appears only when a birth
 * date is known. unbindView clears the image and both texts so a recycled row shows nothing from
 * before. The context and photo file are marked transient, so Java serialization skips them.
 */
package me.daldabex.parivaar.features.myfamily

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

class MyFamilyMember constructor(@Transient val context: Context,
                                 val objectId: String,
                                 val name: String,
                                 val gender: String?,
                                 private val dob: Date?, @Transient private val photoFile: ParseFile?) : AbstractItem<MyFamilyMember, MyFamilyMember.ViewHolder>(), Serializable{

    override fun getType(): Int {
        return R.id.my_family_members_list_card_item
    }

    override fun getLayoutRes(): Int {
        return R.layout.my_family_members_list_card
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun bindView(viewHolder: ViewHolder, payloads: List<Any>?) {
        super.bindView(viewHolder, payloads)
        if (photoFile != null) {
            // The placeholder covers the wait while the remote photo URL loads. The local gender
            // drawables below are loaded without one.
            Glide.with(context).load(photoFile.url)
                .apply(RequestOptions().placeholder(R.drawable.placeholder))
                .apply(RequestOptions.circleCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.profileIcon)
        } else if (gender != null && gender.isNotEmpty()) {
            // Matching is exact and case-sensitive. A value such as "Male" or "other" matches
            // neither branch, so no image is loaded.
            if (gender == "male") {
                Glide.with(context).load(R.drawable.male).
                    apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.profileIcon)
            } else if (gender == "female") {
                Glide.with(context).load(R.drawable.female)
                    .apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.profileIcon)
            }
        }
        viewHolder.name.text = name
        // Without a birth date the age text is not set here. It keeps whatever the view already
        // holds, which is empty after unbindView.
        if (dob != null) {
            // The years format string receives the computed age as its argument. For example, an
            // age of 34 is inserted into the format's placeholder.
            val age = String.format(context.getString(R.string.years_string_format), AppUtils.getAgeFromDOB(dob))
            viewHolder.age.text = age
        }
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
        // The !! throws on a null holder. Clearing the image also stops a previous member's photo
        // from lingering when the next member has no photo and an unmatched gender.
        holder!!.profileIcon.setImageDrawable(null)
        holder.name.text = null
        holder.age.text = null
    }

    class ViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        internal val profileIcon: ImageView = view.findViewById(R.id.my_family_members_list_card_member_icon)
        internal val name: TextView = view.findViewById(R.id.my_family_members_list_card_member_name)
        internal val age: TextView = view.findViewById(R.id.my_family_members_list_card_member_age)
    }
}
