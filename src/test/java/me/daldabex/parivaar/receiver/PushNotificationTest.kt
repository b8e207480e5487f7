/*
 * Robolectric tests of how push messages become notifications, whether they arrive as a Parse push
 * broadcast or through MyFirebaseMessagingService. A foreground payload with a webUrl must post
 * one notification titled Meeting. Its content intent carries the heading, description and URL as
 * extras. A Parse push opens HomeActivity, while a Firebase message opens PostWebViewActivity.
 * Background payloads, and Parse payloads without a webUrl, post nothing.
 */
package me.daldabex.parivaar.receiver

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import me.daldabex.parivaar.features.home.HomeActivity
import me.daldabex.parivaar.features.post.PostWebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The payload has is_background plus a data object; passing url = false leaves webUrl out.
     */
    private fun payload(background: Boolean = false, url: Boolean = true) = JSONObject().put("is_background", background)
        .put("data", JSONObject().put("title", "Meeting").put("description", "Sunday at ten")
            .apply { if (url) put("webUrl", "http://127.0.0.1:1337/posts/1") })

    private fun parsePush(data: JSONObject) {
        // Sent as the Parse receive broadcast, with the payload nested as alert inside the
        // com.parse.Data JSON.
        context.sendBroadcast(Intent("com.parse.push.intent.RECEIVE").setPackage(context.packageName)
            .putExtra("com.parse.Data", JSONObject().put("alert", data).toString()))
        // Receivers run on the main looper, so idling it delivers the broadcast before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun all() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * singleOrNull gives null when no Meeting notification exists, and also when more than one
     * does.
     */
    private fun ours(): Notification? = all().singleOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Meeting" }

    private fun assertOpens(activity: Class<*>) {
        val notification = ours()!!
        assertEquals("Sunday at ten", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The shadow exposes the intent wrapped by the notification's PendingIntent.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(activity.name, intent.component!!.className)
        assertEquals(listOf("Meeting", "Sunday at ten", "http://127.0.0.1:1337/posts/1"),
            listOf("HEADING", "DESCRIPTION", "WEB_URL").map { intent.getStringExtra(it) })
    }

    @Test
    fun parsePushPostsNotificationOpeningHome() {
        parsePush(payload())
        assertOpens(HomeActivity::class.java)
        assertEquals(1, all().size)
    }

    @Test
    fun backgroundOrIncompleteParsePushPostsNothing() {
        parsePush(payload(background = true))
        // Both pushes are sent, and neither may post anything.
        parsePush(payload(url = false))
        assertEquals(0, all().size)
    }

    @Test
    fun firebaseMessagePostsNotificationOpeningPost() {
        // Checks the manifest: exactly one service handles the Firebase messaging action, and it
        // is ours.
        val services = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0)
        assertEquals(MyFirebaseMessagingService::class.java.name, services.single().serviceInfo.name)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("x").addData("data", payload(background = true).toString()).build())
        // A background Firebase message must not post a notification.
        assertNull(ours())
        service.onMessageReceived(RemoteMessage.Builder("x").addData("data", payload().toString()).build())
        assertOpens(PostWebViewActivity::class.java)
    }
}
