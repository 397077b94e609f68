/*
 * Holds a list of TravelCar values as a single Serializable object.
 */
package com.teldaza.app.travel

import java.io.Serializable

data class CarsList(
    val cars: List<TravelCar>
) : Serializable
