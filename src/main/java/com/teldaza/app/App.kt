/*
 * Application object that turns on automatic Firebase Messaging initialization and creates one
 * shared OkHttpClient at startup. It can restart the app at MainActivity in a fresh task, and it
 * exposes the interface language as an Arabic/English flag stored through DefaultUtils.
 */
package com.teldaza.app

import android.app.Application

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging

import okhttp3.OkHttpClient

class App : Application() {
    var client: OkHttpClient? = null
    override fun onCreate() {
        super.onCreate()
        Firebase.messaging.isAutoInitEnabled = true
        client = OkHttpClient()
    }
    /** The server no longer knows the stored token: start again at the login screen. */
    fun handleInvalidToken(activity: android.app.Activity) {
        // Clearing the task removes every open activity, so Back cannot return to screens that
        // relied on the old token.
        activity.startActivity(android.content.Intent(activity, MainActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }
    var isArabic: Boolean
        get() =
            try {
                // Any failure while reading the stored language counts as not Arabic.
                DefaultUtils.getLang(this) == "ar"
            } catch (e: Exception) {
                false
            }
        set(value) {
            DefaultUtils.setLang(this, if(value) "ar" else "en")
        }
}
