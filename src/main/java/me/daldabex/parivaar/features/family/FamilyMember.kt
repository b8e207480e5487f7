/*
 * A FastAdapter list item for one family member. bindView fills the card's photo, name, age and
 * relation from the stored fields, and unbindView clears the same views so a recycled card shows
 * no leftover data. getLayoutRes and getType tell the adapter which layout to inflate and how to
 * tell this item kind apart from others. ViewHolder looks up the card's four views once, when the
 * view is created.
 */
package me.daldabex.parivaar.features.family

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

/**
 * One row in the family list. context is used by Glide and to read the age format string. It and
 * the photo file are not serializable, so serializing a row leaves them out.
 */
class FamilyMember(
    @Transient private val context: Context,
    val objectId: String,
    var name: String?,
    private val gender: String?,
    private val relation: String,
    private val dob: Date?,
    @Transient private val photoFile: ParseFile?
) : AbstractItem<FamilyMember, FamilyMember.ViewHolder>(), Serializable {

    /**
     * Picture precedence: the uploaded photo's URL first, then a default icon chosen by gender. If
     * neither applies, nothing is loaded and the icon stays as unbindView left it.
     */
    override fun bindView(viewHolder: ViewHolder, payloads: List<Any?>?) {
        super.bindView(viewHolder, payloads)

        //load image
        if (photoFile != null) {
            Glide.with(context)
                .load(photoFile.url)
                .apply(RequestOptions().placeholder(R.drawable.placeholder))
                .apply(RequestOptions.circleCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.profileIcon)
        } else if (gender != null && gender.isNotEmpty()) {
            // Matches only the exact lowercase values "male" and "female"; any other value gets no
            // icon.
            if (gender == "male") {
                Glide.with(context)
                    .load(R.drawable.male)
                    .apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.profileIcon)
            } else if (gender == "female") {
                Glide.with(context)
                    .load(R.drawable.female)
                    .apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.profileIcon)
            }
        }

        viewHolder.name.text = AppUtils.capitalize(name)

        if(dob != null)
            // Age text is set only when a date of birth exists; otherwise it stays empty after
            // unbindView.
            viewHolder.age.text = String.format(context.getString(R.string.years_string_format), AppUtils.getAgeFromDOB(dob))

        viewHolder.relation.text = AppUtils.capitalize(relation)
        // A relation of exactly "self" hides the label. Both branches set visibility, so a
        // recycled card never keeps the previous row's state.
        if(relation == "self")
            viewHolder.relation.visibility = View.GONE
        else
            viewHolder.relation.visibility = View.VISIBLE
    }

    override fun getLayoutRes(): Int {
        return R.layout.family_member_list_card
    }

    override fun getType(): Int {
        // Serves as this item's view type, so it must not be reused by another item kind in the
        // same adapter.
        return R.id.family_member_list_card_item
    }

    override fun getViewHolder(v: View): ViewHolder {
        return ViewHolder(v)
    }

    override fun unbindView(holder: ViewHolder?) {
        super.unbindView(holder)
        // Assumes the adapter never passes a null holder.
        holder!!.profileIcon.setImageDrawable(null)
        holder.name.text = null
        holder.age.text = null
        holder.relation.text = null
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        internal val profileIcon: ImageView = view.findViewById(R.id.family_member_list_card_icon)
        var name: TextView = view.findViewById(R.id.family_member_list_card_name)
        var age: TextView = view.findViewById(R.id.family_member_list_card_age)
        var relation: TextView = view.findViewById(R.id.family_member_list_card_relation)
    }
}
