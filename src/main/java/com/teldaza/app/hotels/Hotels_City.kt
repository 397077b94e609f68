/*
 * Serializable city record, so it can travel in fragment argument bundles.
 */
package com.teldaza.app.hotels

import java.io.Serializable

data class Hotels_City(
    val ciudadn: String, val ciudadnAR: String, val id: Int,
    val country: String, val tax: Double?, val photo: String?, val lat: String?, val lon: String?
): Serializable
