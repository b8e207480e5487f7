// Stand-in for Android-Image-Cropper's CropImageView: only the option enums the builder takes.
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {
    enum class Guidelines { OFF, ON_TOUCH, ON }

    enum class CropShape { RECTANGLE, OVAL }
}
