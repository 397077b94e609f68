// Stand-in for Google Play services fused location (play-services-location), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.location

import android.location.Location

/** One delivery of locations, oldest first. */
class LocationResult private constructor(locations: List<Location>) {
    val locations: List<Location> = locations.toList()

    /** The newest location of this result. */
    val lastLocation: Location get() = locations.last()

    companion object {
        @JvmStatic
        fun create(locations: List<Location>): LocationResult {
            require(locations.isNotEmpty()) { "a LocationResult needs at least one location" }
            return LocationResult(locations)
        }
    }
}
