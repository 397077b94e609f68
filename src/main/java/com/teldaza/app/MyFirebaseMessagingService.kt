/*
 * Handles incoming push messages and token refreshes for the app. A message with a notification
 * payload is shown as a system notification on a channel created on demand. A data-only message
 * that carries an "action" key is passed as its whole data map to the callback held by
 * NotificationCenter. A message with neither is ignored. New tokens are only logged.
 */
package com.teldaza.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The builder and createNotificationChannel both use this id, so on Android O and later
     * notifications land on the channel created here.
     */
    private val CHANNEL_ID = "NodeUserV2Channel"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.w("token", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        if (remoteMessage.notification != null) {
            // The channel is ensured before every notification, because on Android O and later a
            // notification posted to a missing channel is not shown.
            createNotificationChannel()
            val builder  = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(remoteMessage.notification!!.title)
                    .setContentText(remoteMessage.notification!!.body)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(android.app.Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
            val notificationManager = NotificationManagerCompat.from(this)
            // notify replaces only a notification with the same id, so a random id from 0 to 99998
            // lets later messages appear beside earlier ones.
            notificationManager.notify((0 until 99999).random(Random), builder.build())
        } else if (remoteMessage.data["action"] != null) {
            // If no callback is registered, postNotification does nothing and the data is dropped.
            NotificationCenter.defaultCenter()?.postNotification(remoteMessage.data)
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Node MS"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
