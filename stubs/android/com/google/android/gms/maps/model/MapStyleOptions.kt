// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps.model

import android.content.Context

/** A map style, kept as its raw JSON text. */
class MapStyleOptions(val json: String) {
    companion object {
        /** Reads the style JSON from a raw resource; throws Resources.NotFoundException when it is missing. */
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int): MapStyleOptions =
            context.resources.openRawResource(resourceId).bufferedReader().use { MapStyleOptions(it.readText()) }
    }
}
