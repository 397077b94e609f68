// Stand-in for Firebase Cloud Messaging (firebase-messaging, firebase-messaging-ktx), written for running this app without Google Play services; only what the app calls.
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * The registration token is made on the device (a random UUID) and kept in SharedPreferences until
 * the app's data is cleared. A new token is also handed to the app's FirebaseMessagingService
 * (onNewToken) through startService.
 */
class FirebaseMessaging private constructor() {
    @Volatile
    private var autoInit = true

    var isAutoInitEnabled: Boolean
        get() = prefs()?.getBoolean(KEY_AUTO_INIT, autoInit) ?: autoInit
        set(value) {
            autoInit = value
            prefs()?.edit()?.putBoolean(KEY_AUTO_INIT, value)?.apply()
        }

    val token: Task<String>
        get() {
            val context = application()
                ?: return Tasks.forException(IllegalStateException("Default FirebaseApp is not initialized in this process"))
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val token = synchronized(this) {
                prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString(KEY_TOKEN, it).apply()
                    sendNewToken(context, it)
                }
            }
            return Tasks.forResult(token)
        }

    private fun prefs() = application()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun sendNewToken(context: Context, token: String) {
        val query = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.packageName)
        val service = context.packageManager.queryIntentServices(query, 0).firstOrNull()?.serviceInfo ?: return
        val intent = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
            .setClassName(service.packageName, service.name)
            .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token)
        try {
            context.startService(intent)
        } catch (e: RuntimeException) {
            // Not allowed from the background: the token is still returned.
        }
    }

    companion object {
        private const val PREFS = "com.google.firebase.messaging"
        private const val KEY_TOKEN = "token"
        private const val KEY_AUTO_INIT = "auto_init"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        /** The process's Application, as Firebase finds it on a device once its init provider ran. */
        private fun application(): Context? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        } catch (e: ReflectiveOperationException) {
            null
        }
    }
}
