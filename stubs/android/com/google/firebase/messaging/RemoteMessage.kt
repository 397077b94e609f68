// Stand-in for Firebase Cloud Messaging (firebase-messaging, firebase-messaging-ktx), written for running this app without Google Play services; only what the app calls.
package com.google.firebase.messaging

import android.os.Bundle

/**
 * A received message: its data payload and, for notification messages, the notification. Built
 * from the extras FCM delivers (data keys plus gcm.notification.* / gcm.n.* keys), or directly.
 */
class RemoteMessage(bundle: Bundle) {
    val data: Map<String, String>
    val notification: Notification?

    constructor(data: Map<String, String>, notification: Notification? = null) : this(toBundle(data, notification))

    init {
        val payload = LinkedHashMap<String, String>()
        var isNotification = false
        for (key in bundle.keySet()) {
            if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) isNotification = true
            if (key.startsWith("google.") || key.startsWith("gcm.") || key in RESERVED) continue
            @Suppress("DEPRECATION")
            val value = bundle.get(key) as? String ?: continue
            payload[key] = value
        }
        data = payload
        notification = if (isNotification) {
            Notification(
                bundle.getString("gcm.notification.title") ?: bundle.getString("gcm.n.title"),
                bundle.getString("gcm.notification.body") ?: bundle.getString("gcm.n.body"),
            )
        } else null
    }

    class Notification(val title: String?, val body: String?)

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")

        fun toBundle(data: Map<String, String>, notification: Notification?): Bundle = Bundle().apply {
            data.forEach { (key, value) -> putString(key, value) }
            if (notification != null) {
                putString("gcm.n.e", "1")
                notification.title?.let { putString("gcm.notification.title", it) }
                notification.body?.let { putString("gcm.notification.body", it) }
            }
        }
    }
}
