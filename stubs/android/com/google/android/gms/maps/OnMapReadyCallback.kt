// Stand-in for Google Maps SDK for Android (play-services-maps), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.maps

/** Called on the main thread once the map of a [SupportMapFragment] is ready. */
fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
