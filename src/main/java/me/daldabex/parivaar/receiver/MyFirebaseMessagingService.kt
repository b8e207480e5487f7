/*
 * Handles Firebase data messages. It turns the message's data map into JSON and parses the string
 * under its "data" key as a second JSON object. For a message not marked background, it shows a
 * notification that opens PostWebViewActivity with title, description and webUrl as extras. Unlike
 * the Parse receiver, is_background sits at the top of the inner object, and no extras from the
 * message are copied onto the result intent. A missing key or malformed JSON is logged and no
 * notification appears.
 */
package me.daldabex.parivaar.receiver

import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import me.daldabex.parivaar.app.utils.NotificationUtils
import me.daldabex.parivaar.features.post.PostWebViewActivity

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val tag = MyFirebaseMessagingService::class.java.simpleName
    private var notificationUtils: NotificationUtils? = null
    private var parseIntent: Intent? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        remoteMessage.notification

        with (remoteMessage.data) {

            try {

                // Two levels of parsing: a data map like
                // {"data":"{\"is_background\":false,\"data\":{...}}"} carries the real payload as
                // a JSON string.
                val json = JSONObject(JSONObject(this).getString("data"))
                Log.e(tag, "Push received: $json")

                // The service itself serves as the Context for building the intent and
                // notification.
                parsePushJson(this@MyFirebaseMessagingService, json)

            } catch (e: JSONException) {
                Log.e(tag, "Push message json exception: " + e.message)
            }

        }

    }

    private fun parsePushJson(context: Context, json: JSONObject) {

        try {
            // org.json accepts either a boolean or the strings "true"/"false" here; anything else
            // throws and skips the message.
            val isBackground = json.getBoolean("is_background")

            val payload = json.getJSONObject("data")
            val title = payload.getString("title")
            val description = payload.getString("description")
            val webUrl = payload.getString("webUrl")

            val resultIntent = Intent(context, PostWebViewActivity::class.java)
            resultIntent.putExtra("HEADING", title)
            resultIntent.putExtra("DESCRIPTION", description)
            resultIntent.putExtra("WEB_URL", webUrl)

            if (!isBackground) {
                showNotificationMessage(context, title, description, resultIntent)
            }

        } catch (e: JSONException) {
            Log.e(tag, "Push message json exception: " + e.message)
        }

    }

    private fun showNotificationMessage(context: Context, title: String, message: String,
                                        intent: Intent) {
        notificationUtils = NotificationUtils(context)
        // Opening the notification clears any existing task and starts PostWebViewActivity in a
        // new one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils!!.showNotificationMessage(title, message, intent)
    }

}
