/*
 * Holds one travel city record; its names and photo may be null.
 */
package com.teldaza.app.travel

import java.io.Serializable

data class TravelCity (
    val ciudadn : String?,
    val ciudadnEN : String?,
    val id : Int,
    val photo : String?,
): Serializable
