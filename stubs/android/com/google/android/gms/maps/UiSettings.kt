// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps

/**
 * The map's UI switches. The app sets some in Kotlin property form and some in setter-call form, as
 * both work on the real (Java) class, so those have both; the property setters carry other JVM names.
 */
class UiSettings internal constructor() {
    var isZoomControlsEnabled: Boolean = true
    var isCompassEnabled: Boolean = true

    var isZoomGesturesEnabled: Boolean = true
        @JvmName("setZoomGesturesEnabledProperty") set

    var isScrollGesturesEnabled: Boolean = true
        @JvmName("setScrollGesturesEnabledProperty") set

    var isScrollGesturesEnabledDuringRotateOrZoom: Boolean = true
        @JvmName("setScrollGesturesEnabledDuringRotateOrZoomProperty") set

    var isMyLocationButtonEnabled: Boolean = true
        @JvmName("setMyLocationButtonEnabledProperty") set

    fun setZoomGesturesEnabled(enabled: Boolean) {
        isZoomGesturesEnabled = enabled
    }

    fun setScrollGesturesEnabled(enabled: Boolean) {
        isScrollGesturesEnabled = enabled
    }

    fun setScrollGesturesEnabledDuringRotateOrZoom(enabled: Boolean) {
        isScrollGesturesEnabledDuringRotateOrZoom = enabled
    }

    fun setMyLocationButtonEnabled(enabled: Boolean) {
        isMyLocationButtonEnabled = enabled
    }
}
