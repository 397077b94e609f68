/*
 * Collects order status names as string constants, each equal to its own identifier, so code
 * comparing statuses shares one spelling. There is no state or logic here.
 */
package com.teldaza.app

object OrderStatus {
    const val ORDERED = "ORDERED"
    const val PROCESSING = "PROCESSING"
    const val SEARCHING = "SEARCHING"

    const val PROVIDEREJECTED = "PROVIDEREJECTED"
    const val PICKEDUP = "PICKEDUP"

    const val STARTED = "STARTED"
    const val REACHED = "REACHED"
    const val DELIVERED = "DELIVERED"
    const val COMPLETED = "COMPLETED"
    const val CANCELLED = "CANCELLED"
    const val STORECANCELLED = "STORECANCELLED"
    const val ARRIVED = "ARRIVED"
    const val RECEIVED = "RECEIVED"

}
