/*
 * Shows a single image, cropped to a circle, under an app bar titled with the capitalized title
 * extra. onCreate reads the image path and title from the launching intent's extras, which are
 * asserted non-null, so the activity must be started with extras. While loading, a placeholder is
 * shown, and the empty-profile icon appears if the load fails.
 */
package me.daldabex.parivaar.features.person.view

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import me.daldabex.parivaar.R
import me.daldabex.parivaar.app.utils.AppUtils

class ViewImageActivity : AppCompatActivity() {
    private var imageView: ImageView? = null
    private var imgPath: String? = null
    private var imageTitle: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_image)
        imgPath = intent!!.extras!!.getString("image")
        imageTitle = intent!!.extras!!.getString("title")
        imageView = findViewById(R.id.imageView)

        AppUtils.setAppBar(this, AppUtils.capitalize(imageTitle), true)
        // TextUtils.isEmpty is true for both null and an empty string, so either case falls
        // through to the placeholder branch.
        if (!TextUtils.isEmpty(imgPath)) {
            // The path also serves as the transition name, so a shared-element transition from a
            // view given the same path can land on this image.
            ViewCompat.setTransitionName(imageView!!, imgPath)
            Glide.with(this)
                .load(imgPath)
                .apply(RequestOptions.circleCropTransform())
                .apply(RequestOptions().placeholder(R.drawable.placeholder))
                .apply(RequestOptions().error(R.drawable.icon_profile_empty))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView!!)
        } else {
            // A fixed name keeps the view named when there is no path; only a sender using the
            // same name would match it.
            ViewCompat.setTransitionName(imageView!!, "NotAvailable")
            Glide.with(this)
                .load(R.drawable.placeholder)
                .apply(RequestOptions.circleCropTransform())
                .apply(RequestOptions().placeholder(R.drawable.placeholder))
                .apply(RequestOptions().error(R.drawable.icon_profile_empty))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView!!)
        }
    }
}
