/*
 * Reports whether the device currently has an active network that is connected; having no active
 * network at all counts as offline.
 */
package me.daldabex.parivaar.app.utils

import android.content.Context
import android.net.ConnectivityManager

object Connectivity {

    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
