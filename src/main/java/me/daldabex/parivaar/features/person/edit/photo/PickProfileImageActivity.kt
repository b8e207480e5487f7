package me.daldabex.parivaar.features.person.edit.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The photo chooser's "pick" choice: answers at once, and PersonEditActivity opens the cropper.
 */
class PickProfileImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtra("pick_image", true))
        finish()
    }
}
