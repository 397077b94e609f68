/*
 * Holds one ride's route endpoints, booking data, distance, travel time and optional payment
 * breakdown, all serializable so the object can be passed whole. The secondary constructor builds
 * it from a JSONObject.
 */
package com.teldaza.app

import java.io.Serializable
import org.json.JSONObject

data class RideDetails(
    val id: Int,
    val s_address: String,
    val s_latitude: Double,
    val s_longitude: Double,
    val d_address: String,
    val d_latitude: Double,
    val d_longitude: Double,
    val route_key: String,
    val booking_id: String,
    val distance: Double,
    val travel_time: String,
    val payment: Payment? = null
): Serializable {
    /**
     * Payment is built only when a "payment" object is present; otherwise it stays null.
     */
    constructor(j: JSONObject): this(
        j.getIntValue("id"),
        j.getStringValue("s_address"),
        j.getDoubleValue("s_latitude"),
        j.getDoubleValue("s_longitude"),
        j.getStringValue("d_address"),
        j.getDoubleValue("d_latitude"),
        j.getDoubleValue("d_longitude"),
        j.getStringValue("route_key"),
        j.getStringValue("booking_id"),
        j.getDoubleValue("distance"),
        j.getStringValue("travel_time"),
        j.getJSONObjectOrNull("payment")?.let { Payment(it) }
    )

    data class Payment(val total: Double, val tax: Double, val discount: Double, val payable: Double): Serializable {
        // JSONObject.getDouble throws JSONException if a key is missing or not numeric.
        constructor(j: JSONObject): this(
            j.getDouble("total"),
            j.getDouble("tax"),
            j.getDouble("discount"),
            j.getDouble("payable")
        )
    }
}
