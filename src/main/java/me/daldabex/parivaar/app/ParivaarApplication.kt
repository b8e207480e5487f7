/*
 * Connects the Parse SDK to the backend once at app start, using the application id, client key
 * and server URL read from string resources.
 */
package me.daldabex.parivaar.app

import android.app.Application
import com.parse.Parse
import me.daldabex.parivaar.R

class ParivaarApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Parse.initialize(Parse.Configuration.Builder(this)
            .applicationId(getString(R.string.parse_application_id))
            .clientKey(getString(R.string.parse_client_key))
            .server(getString(R.string.parse_server_url))
            .build())
    }
}
