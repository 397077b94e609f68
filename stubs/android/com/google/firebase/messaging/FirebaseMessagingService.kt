// Stand-in for Firebase Cloud Messaging (firebase-messaging, firebase-messaging-ktx), written for running this app without Google Play services; only what the app calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Base of the app's messaging service. A host hands a message in by calling [onMessageReceived]
 * with a [RemoteMessage], or by starting the service with action com.google.firebase.MESSAGING_EVENT
 * and the message as extras (data keys, gcm.notification.title / gcm.notification.body).
 */
open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_NEW_TOKEN -> intent.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
            ACTION_MESSAGING_EVENT, ACTION_RECEIVE -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        }
        stopSelfResult(startId)
        return START_NOT_STICKY
    }

    internal companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}
