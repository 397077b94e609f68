/*
 * Keeps the ride status names as string constants, so status checks share one spelling.
 */
package com.teldaza.app

object RideStatus {
    const val SEARCHING = "SEARCHING"
    const val ACCEPTED = "ACCEPTED"
    const val ARRIVED = "ARRIVED"
    const val STARTED = "STARTED"
    const val PICKEDUP = "PICKEDUP"
    const val DROPPED = "DROPPED"
    const val COMPLETED = "COMPLETED"
    const val CANCELLED = "CANCELLED"
    const val SCHEDULED = "SCHEDULED"
}
