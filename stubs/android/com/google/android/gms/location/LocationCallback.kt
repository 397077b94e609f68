// Stand-in for Google Play services fused location (play-services-location), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.location

/** Receives the locations of FusedLocationProviderClient.requestLocationUpdates. */
abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}
