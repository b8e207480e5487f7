/*
 * Handles Parse push broadcasts. It reads the JSON in the "com.parse.Data" extra, takes
 * alert.is_background and the title, description and webUrl under alert.data, and, for a push not
 * marked background, shows its own notification that opens HomeActivity with those values as
 * extras. onPushReceive must store the incoming intent in parseIntent before parsing, because
 * showNotificationMessage copies that intent's extras onto the notification's intent. A missing or
 * malformed field ends in a logged JSONException and no notification.
 */
package me.daldabex.parivaar.receiver

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.parse.ParsePushBroadcastReceiver

import me.daldabex.parivaar.app.utils.NotificationUtils
import me.daldabex.parivaar.features.home.HomeActivity

import org.json.JSONException
import org.json.JSONObject

class CustomPushReceiver : ParsePushBroadcastReceiver() {

    private val tag = CustomPushReceiver::class.java.simpleName
    private var notificationUtils: NotificationUtils? = null
    private var parseIntent: Intent? = null

    override fun onPushDismiss(context: Context?, intent: Intent?) {
        super.onPushDismiss(context, intent)
    }

    override fun onPushOpen(context: Context?, intent: Intent?) {
        super.onPushOpen(context, intent)
    }

    // The base receiver posts no notification of its own: parsePushJson shows this app's one, and
    // none for a background push. The base builds what this returns without a null check, so it
    // gets a builder that builds nothing.
    override fun getNotification(context: Context, intent: Intent): NotificationCompat.Builder =
        object : NotificationCompat.Builder(context) { override fun build(): Notification? = null }

    override fun onPushReceive(context: Context, intent: Intent?) {
        // The base receiver runs first; its notification comes from getNotification below.
        super.onPushReceive(context, intent)

        if (intent == null)
            return

        try {
            // The Parse payload is expected in the extras; a missing extras bundle throws here.
            val json = JSONObject(intent.extras!!.getString("com.parse.Data"))
            Log.e(tag, "Push received: $json")
            // Kept for showNotificationMessage, which copies these extras onto the result intent.
            parseIntent = intent

            parsePushJson(context, json)

        } catch (e: JSONException) {
            Log.e(tag, "Push message json exception: " + e.message)
        }

    }

    private fun parsePushJson(context: Context, json: JSONObject) {

        try {
            // Expected shape:
            // {"alert":{"is_background":false,"data":{"title":..,"description":..,"webUrl":..}}}.
            // getString throws on any missing key, so all three are required even for background
            // pushes.
            val data = json.getJSONObject("alert")
            val isBackground = data.getBoolean("is_background")

            val payload = data.getJSONObject("data")
            val title = payload.getString("title")
            val description = payload.getString("description")
            val webUrl = payload.getString("webUrl")

            val resultIntent = Intent(context, HomeActivity::class.java)
            resultIntent.putExtra("HEADING", title)
            resultIntent.putExtra("DESCRIPTION", description)
            resultIntent.putExtra("WEB_URL", webUrl)

            // A background push is parsed but shows nothing.
            if (!isBackground) {
                showNotificationMessage(context, title, description, resultIntent)
            }

        } catch (e: JSONException) {
            Log.e(tag, "Push message json exception: " + e.message)
        }

    }

    private fun showNotificationMessage(context: Context, title: String, message: String,
                                        intent: Intent) {
        // A fresh NotificationUtils is made for every message shown.
        notificationUtils = NotificationUtils(context)
        // HomeActivity thus receives the original Parse extras alongside HEADING, DESCRIPTION and
        // WEB_URL.
        intent.putExtras(parseIntent!!.extras!!)
        // Opening the notification clears any existing task and starts HomeActivity as the root of
        // a new one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils!!.showNotificationMessage(title, message, intent)
    }
}
