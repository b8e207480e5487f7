package me.daldabex.parivaar.app.utils

import com.parse.ParseInstallation
import com.parse.ParseUser

object ParseUtils {

    /**
     * Ties this device's installation to the signed-in user, so pushes can target the user.
     */
    fun saveInstallation() {
        val installation = ParseInstallation.getCurrentInstallation()
        installation.put("user", ParseUser.getCurrentUser())
        installation.saveInBackground()
    }
}
