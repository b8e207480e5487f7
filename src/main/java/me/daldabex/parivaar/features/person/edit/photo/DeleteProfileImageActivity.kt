package me.daldabex.parivaar.features.person.edit.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The photo chooser's "remove" choice: answers at once, and PersonEditActivity clears the photo.
 */
class DeleteProfileImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtra("remove_image", true))
        finish()
    }
}
