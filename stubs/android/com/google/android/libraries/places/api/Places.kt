// Stand-in for the Places SDK for Android (com.google.android.libraries.places), written for running this app without Google Play services; only what the app calls.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient
import okhttp3.OkHttpClient

/** Holds the API key; clients ask Google's Places web service (through the JVM's proxy settings). */
object Places {
    @Volatile
    private var apiKey: String? = null

    private val http: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        require(apiKey.isNotEmpty()) { "API Key must not be null or empty." }
        this.apiKey = apiKey
    }

    @JvmStatic
    fun isInitialized(): Boolean = apiKey != null

    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        val key = checkNotNull(apiKey) { "Places must be initialized first." }
        return PlacesClient(key, http)
    }
}
