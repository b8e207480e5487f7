/*
 * Posts notifications that open a caller-built Intent when tapped, all on the one "posts" channel.
 * On Android O and later the channel is created again on every call, which is allowed for an
 * existing channel, so no separate setup step has to run first. The channel name comes from
 * app_name, so it follows the app's resources.
 */
package me.daldabex.parivaar.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import me.daldabex.parivaar.R

class NotificationUtils(private val context: Context) {

    /**
     * Posts a notification whose tap starts intent. Each one gets its own id and request code, so
     * a later push neither replaces an earlier one nor changes its extras.
     */
    fun showNotificationMessage(title: String, message: String, intent: Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))

        // Truncating the millisecond clock to Int keeps only its low 32 bits, so the value can be
        // negative; it only serves to tell posts apart.
        val id = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_parivaar_24)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(id, notification)
    }

    companion object {
        /**
         * The channel and every notification share this id, so changing it would make O and later
         * create a new channel with default settings.
         */
        private const val channelId = "posts"
    }
}
