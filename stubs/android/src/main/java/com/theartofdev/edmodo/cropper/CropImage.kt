// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo:android-image-cropper).
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    const val CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"
    const val CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"
    const val CROP_IMAGE_EXTRA_ASPECT_RATIO_X = "CROP_IMAGE_EXTRA_ASPECT_RATIO_X"
    const val CROP_IMAGE_EXTRA_ASPECT_RATIO_Y = "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y"

    @JvmStatic
    fun activity(): ActivityBuilder = ActivityBuilder()

    /** Never null, so callers can read it for every result code; the uri is Uri.EMPTY unless RESULT_OK. */
    @JvmStatic
    fun getActivityResult(data: Intent?): ActivityResult = ActivityResult(
        data?.getParcelableExtra<Uri>(CROP_IMAGE_EXTRA_RESULT),
        data?.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR) as Exception?
    )

    class ActivityBuilder internal constructor() {
        private var aspectRatioX = 0
        private var aspectRatioY = 0

        // setGuidelines, setCropShape and setAllowRotation ignore their argument in this stub,
        // while the library applies them to its crop screen.
        fun setGuidelines(guidelines: CropImageView.Guidelines): ActivityBuilder = this

        fun setCropShape(cropShape: CropImageView.CropShape): ActivityBuilder = this

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int): ActivityBuilder {
            this.aspectRatioX = aspectRatioX
            this.aspectRatioY = aspectRatioY
            return this
        }

        fun setAllowRotation(allowRotation: Boolean): ActivityBuilder = this

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                .putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_X, aspectRatioX)
                .putExtra(CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, aspectRatioY)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult internal constructor(private val resultUri: Uri?, val error: Exception?) {
        fun getUri(): Uri = resultUri ?: Uri.EMPTY
    }
}
