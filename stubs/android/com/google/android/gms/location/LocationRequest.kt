// Stand-in for Google Play services fused location (play-services-location), written for running this app without Google Play services; only what the app calls.
package com.google.android.gms.location

/** How often and how precisely location is wanted. create() gives the library's defaults. */
class LocationRequest private constructor() {
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY
        private set
    var interval: Long = 60 * 60 * 1000L
        private set
    var fastestInterval: Long = 10 * 60 * 1000L
        private set
    var smallestDisplacement: Float = 0f
        private set

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_LOW_POWER = 104
        const val PRIORITY_NO_POWER = 105

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
